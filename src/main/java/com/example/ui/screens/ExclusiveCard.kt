/*
 * Draws one fixed-size poster card for the exclusive row and reports taps through onClick. An
 * inner Box stacks the poster, a dark bottom gradient, the label and the title in that order. Each
 * later child is drawn over the earlier ones, so the text always sits on top of the image.
 */
package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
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
import com.example.data.ContentEntity
import com.example.ui.theme.AppTheme
import com.example.ui.util.dpadFocusable

/**
 * Poster card of the exclusive row, with the "exclusive" label and the title over the poster.
 */
@Composable
fun ExclusiveCard(item: ContentEntity, onClick: () -> Unit) {
    val colors = AppTheme.colors
    // 140 by 210 dp keeps a 2:3 poster ratio. The border and the focus glow both use the primary
    // colour. The test tag carries the item id, for example "exclusive_card_42".
    Card(
        modifier = Modifier
            .width(140.dp)
            .height(210.dp)
            .dpadFocusable(shape = RoundedCornerShape(16.dp), glowColor = colors.primary, focusScale = 1.05f)
            .clickable { onClick() }
            .testTag("exclusive_card_${item.id}"),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = colors.cardBackground),
        border = BorderStroke(1.dp, colors.primary.copy(alpha = 0.5f))
    ) {
        Box(modifier = Modifier.fillMaxSize()) {
            // The poster fills the whole card, under every other layer.
            PosterImage(url = item.posterPath, title = item.title, modifier = Modifier.fillMaxSize())
            // The 90 dp gradient runs from clear to 92% black behind the bottom text, so the white
            // title stays readable on light posters.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(90.dp)
                    .align(Alignment.BottomCenter)
                    .background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.92f))))
            )
            // Padding before the clip leaves a 6 dp margin from the card edge. Padding after the
            // background sets the inner space of the pill.
            Text(
                text = "اختصاصی",
                color = Color.White,
                fontSize = 9.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(6.dp)
                    .clip(RoundedCornerShape(6.dp))
                    .background(colors.primary)
                    .padding(horizontal = 6.dp, vertical = 2.dp)
            )
            // Anchored bottom-start over the gradient and cut with an ellipsis after two lines.
            Text(
                text = item.title,
                color = Color.White,
                fontSize = 11.5.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.align(Alignment.BottomStart).padding(8.dp)
            )
        }
    }
}
