package com.example.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.example.ui.theme.AppTheme
import com.example.utils.SoftsubNotificationManager

/**
 * Shows SoftsubNotificationManager's current in-app notification (new soft-sub or episode) over
 * the screens. Tapping it opens the content and dismisses it; the close button only dismisses.
 * The id passed on follows the notification intent rule: the content id when known, otherwise
 * the post id shifted by 10000; with no id above 0 the tap only dismisses.
 */
@Composable
fun InAppNotificationBanner(modifier: Modifier = Modifier, onSelectContent: (Int) -> Unit) {
    val colors = AppTheme.colors
    val notification by SoftsubNotificationManager.currentInAppNotification.collectAsState()
    val data = notification ?: return

    Card(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .testTag("in_app_banner")
            .clickable {
                SoftsubNotificationManager.dismissInAppNotification()
                if (data.contentId > 0) onSelectContent(data.contentId) else if (data.postId > 0) onSelectContent(data.postId + 10000)
            },
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = colors.cardBackground),
        border = BorderStroke(1.dp, colors.primary.copy(alpha = 0.4f))
    ) {
        Row(
            modifier = Modifier.padding(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                modifier = Modifier
                    .size(48.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(colors.chipBackground),
                contentAlignment = Alignment.Center
            ) {
                if (!data.posterUrl.isNullOrBlank()) {
                    AsyncImage(
                        model = data.posterUrl,
                        contentDescription = data.title,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop
                    )
                } else {
                    Icon(Icons.Filled.Notifications, contentDescription = null, tint = colors.primary)
                }
            }
            Spacer(modifier = Modifier.width(10.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = data.title,
                    color = colors.textPrimary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Text(
                    text = data.messageText,
                    color = colors.textSecondary,
                    fontSize = 12.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
            }
            IconButton(
                onClick = { SoftsubNotificationManager.dismissInAppNotification() },
                modifier = Modifier.size(36.dp)
            ) {
                Icon(Icons.Filled.Close, contentDescription = "بستن", tint = colors.textMuted)
            }
        }
    }
}
