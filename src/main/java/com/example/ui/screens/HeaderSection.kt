/*
 * Draws the top bar from the current user, a loading flag and the theme mode, and hands avatar and
 * theme taps back through callbacks. With no user it falls back to a person icon and a guest
 * greeting.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BrightnessAuto
import androidx.compose.material.icons.filled.DarkMode
import androidx.compose.material.icons.filled.LightMode
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.UserEntity
import com.example.ui.theme.AppTheme
import com.example.ui.theme.ThemeMode

/**
 * Top bar of the feeds: greeting, a small spinner while [isSuggestedLoading], the theme toggle
 * (icon of the current mode) and the avatar that opens the profile.
 */
@Composable
fun HeaderSection(
    currentUser: UserEntity?,
    isSuggestedLoading: Boolean,
    themeMode: ThemeMode,
    onToggleTheme: () -> Unit,
    onAvatarClick: () -> Unit
) {
    val colors = AppTheme.colors
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // Clipping before clickable keeps the tap ripple inside the avatar circle.
        Box(
            modifier = Modifier
                .size(44.dp)
                .clip(CircleShape)
                .background(colors.primary.copy(alpha = 0.15f))
                .border(1.5.dp, colors.primary, CircleShape)
                .clickable { onAvatarClick() }
                .testTag("header_avatar"),
            contentAlignment = Alignment.Center
        ) {
            // The first character of the username, upper-cased as a String: "abc" gives "A". A
            // null user or an empty username gives null, which shows the person icon.
            val initial = currentUser?.username?.firstOrNull()?.uppercase()
            if (initial != null) {
                Text(initial, color = colors.primary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            } else {
                Icon(Icons.Filled.Person, contentDescription = "Profile", tint = colors.primary)
            }
        }
        // The weighted column takes the free width, so the spinner and the theme button sit at the
        // end of the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = if (currentUser != null) "سلام، ${currentUser.username}" else "سلام، مهمان",
                color = colors.textPrimary,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold
            )
            // The == true check treats a null user as not subscribed. It also lets the compiler
            // smart-cast currentUser to non-null inside the true branch.
            Text(
                text = if (currentUser?.isSubscribed == true) "اشتراک فعال: ${currentUser.subscriptionDaysRemaining} روز" else "امروز چه می\u200cبینید؟",
                color = colors.textMuted,
                fontSize = 11.sp
            )
        }
        // The spinner takes no space when not loading, and the weighted column widens to fill the
        // gap.
        if (isSuggestedLoading) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp).testTag("header_loading"),
                color = colors.primary,
                strokeWidth = 2.dp
            )
        }
        IconButton(onClick = onToggleTheme, modifier = Modifier.testTag("header_theme_toggle")) {
            Icon(
                imageVector = when (themeMode) {
                    ThemeMode.LIGHT -> Icons.Filled.LightMode
                    ThemeMode.DARK -> Icons.Filled.DarkMode
                    ThemeMode.SYSTEM -> Icons.Filled.BrightnessAuto
                },
                contentDescription = themeMode.title,
                tint = colors.textSecondary
            )
        }
    }
}
