/*
 * Draws one category tile for the genres grid, coloured by an accent picked from a fixed list by
 * the category id. That accent drives the focus glow, the fading background, the border and the
 * count text.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.WpCategoryItem
import com.example.ui.theme.AppTheme
import com.example.ui.util.dpadFocusable

/**
 * Six accents. Tiles cycle through them by id.
 */
private val genreAccents = listOf(
    Color(0xFFFF2A7A), Color(0xFF00E5FF), Color(0xFFB08CFF), Color(0xFFFFB300), Color(0xFF22C55E), Color(0xFFFF7043)
)

/**
 * Tile of one category: name, its group line and the number of titles. The accent colour follows
 * the category id, so a tile keeps its colour between visits.
 */
@Composable
fun GenreCardItem(item: WpCategoryItem, onClick: () -> Unit) {
    val colors = AppTheme.colors
    // floorMod keeps the index in 0..5 even for a negative id. Id 8 gives 2 and id -1 gives 5,
    // where -1 % 6 would give -1 and throw on the list lookup.
    val accent = genreAccents[Math.floorMod(item.id, genreAccents.size)]
    // The background fades from the accent at 28% alpha into the card colour. The clip and the
    // border share the 16 dp shape, so their corners match.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(84.dp)
            .dpadFocusable(shape = RoundedCornerShape(16.dp), glowColor = accent, focusScale = 1.04f)
            .clip(RoundedCornerShape(16.dp))
            .background(Brush.linearGradient(listOf(accent.copy(alpha = 0.28f), colors.cardBackground)))
            .border(1.dp, accent.copy(alpha = 0.5f), RoundedCornerShape(16.dp))
            .clickable { onClick() }
            .testTag("genre_card_${item.id}"),
        contentAlignment = Alignment.CenterStart
    ) {
        Column(modifier = Modifier.padding(horizontal = 14.dp)) {
            Text(
                text = item.name,
                color = colors.textPrimary,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // The subtitle and count lines are dropped when blank or zero, so a tile may show only
            // its name.
            if (item.subtitle.isNotBlank()) {
                Text(item.subtitle, color = colors.textMuted, fontSize = 10.sp, maxLines = 1)
            }
            if (item.count > 0) {
                Text("${item.count} عنوان", color = accent, fontSize = 10.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}
