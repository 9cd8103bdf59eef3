package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material.icons.outlined.NotificationsNone
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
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
import com.example.utils.ComingSoonUtils

/**
 * Card of the coming-soon row. The countdown badge comes from the release text of the post
 * (lastUpdatedEpisode, else lastSubtitleEpisode) read with the post's year as default year; a
 * teaser badge marks posts with a trailer. The bell adds or removes the post from the wishlist.
 */
@Composable
fun ComingSoonCard(
    item: ContentEntity,
    isFavorite: Boolean,
    onClick: () -> Unit,
    onWishlistClick: () -> Unit
) {
    val colors = AppTheme.colors
    val countdown = remember(item) {
        ComingSoonUtils.calculateCountdown(item.lastUpdatedEpisode.ifBlank { item.lastSubtitleEpisode }, item.year)
    }
    val badgeColor = when {
        countdown.isReleased || countdown.isToday -> Color(0xFF16A34A)
        countdown.isUnknown -> Color(0xFF6B7280)
        else -> colors.primary
    }
    Card(
        modifier = Modifier
            .width(150.dp)
            .height(250.dp)
            .dpadFocusable(shape = RoundedCornerShape(16.dp), glowColor = colors.primary, focusScale = 1.05f)
            .clickable { onClick() }
            .testTag("coming_soon_card_${item.id}"),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = colors.cardBackground),
        border = BorderStroke(1.dp, colors.cardBorder)
    ) {
        Box(modifier = Modifier.fillMaxSize()) {
            PosterImage(url = item.posterPath, title = item.title, modifier = Modifier.fillMaxSize())
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(120.dp)
                    .align(Alignment.BottomCenter)
                    .background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.92f))))
            )
            Column(modifier = Modifier.align(Alignment.TopStart).padding(6.dp)) {
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(6.dp))
                        .background(badgeColor)
                        .padding(horizontal = 6.dp, vertical = 2.dp)
                        .testTag("coming_soon_countdown_${item.id}")
                ) {
                    Text(countdown.badgeText, color = Color.White, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                }
                if (item.trailerUrl.isNotBlank()) {
                    Box(
                        modifier = Modifier
                            .padding(top = 4.dp)
                            .clip(RoundedCornerShape(6.dp))
                            .background(Color.Black.copy(alpha = 0.6f))
                    ) {
                        teaserBadge()
                    }
                }
            }
            Surface(
                onClick = onWishlistClick,
                modifier = Modifier.align(Alignment.TopEnd).padding(6.dp).size(28.dp).testTag("coming_soon_wishlist_${item.id}"),
                shape = CircleShape,
                color = Color.Black.copy(alpha = 0.55f)
            ) {
                Box(contentAlignment = Alignment.Center) {
                    Icon(
                        imageVector = if (isFavorite) Icons.Filled.NotificationsActive else Icons.Outlined.NotificationsNone,
                        contentDescription = "Wishlist",
                        modifier = Modifier.size(15.dp),
                        tint = if (isFavorite) Color(0xFFFFB300) else Color.White
                    )
                }
            }
            Column(modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(8.dp)) {
                Text(
                    text = item.title,
                    color = Color.White,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
                Text(
                    text = countdown.statusText,
                    color = Color.White.copy(alpha = 0.75f),
                    fontSize = 10.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
    }
}
