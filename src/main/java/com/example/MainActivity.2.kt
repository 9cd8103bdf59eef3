package com.example

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Layers
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.BorderStroke
import coil.compose.AsyncImage
import com.example.ui.AppViewModel
import com.example.ui.Screen
import com.example.ui.theme.AppTheme
import com.example.ui.util.dpadFocusable

/**
 * A floating five-tab bar. Each tab's highlight comes only from the type of currentScreen, so a
 * screen type no tab checks leaves every tab unselected.
 */
@Composable
fun FloatingBottomNavigationBar(
    currentScreen: Screen,
    onHomeClick: () -> Unit,
    onSuggestedClick: () -> Unit,
    onSearchClick: () -> Unit,
    onGenreClick: () -> Unit,
    onProfileClick: () -> Unit,
    extra: Boolean
) {
    val colors = AppTheme.colors
    // The system navigation-bar inset is applied before the 18/8 dp margins, so the bar floats
    // above the gesture or button area instead of overlapping it.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .padding(horizontal = 18.dp, vertical = 8.dp)
    ) {
        // The corner radius of 32 dp is half of the 64 dp height, so the ends form full
        // semicircles. Clip, background and border use the same shape so their corners line up.
        // Home is selected for Catalog screens; the extra Player check only matters if a Player
        // screen also counts as Catalog.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(64.dp)
                .clip(RoundedCornerShape(32.dp))
                .background(colors.bottomBarBackground.copy(alpha = 0.95f))
                .border(1.dp, colors.bottomBarBorder, RoundedCornerShape(32.dp))
                .padding(horizontal = 4.dp),
            horizontalArrangement = Arrangement.SpaceAround,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Home
            NavBarItem(
                icon = Icons.Filled.Home,
                label = "خانه",
                selected = currentScreen is Screen.Catalog && currentScreen !is Screen.Player,
                activeColor = colors.primary,
                inactiveColor = colors.textMuted,
                onClick = onHomeClick,
                testTag = "nav_home"
            )

            // Suggested
            NavBarItem(
                icon = Icons.Filled.Star,
                label = "پیشنهادی",
                selected = currentScreen is Screen.Suggested,
                activeColor = colors.primary,
                inactiveColor = colors.textMuted,
                onClick = onSuggestedClick,
                testTag = "nav_suggested"
            )

            // Search
            NavBarItem(
                icon = Icons.Filled.Search,
                label = "جستجو",
                selected = currentScreen is Screen.AdvancedSearch,
                activeColor = colors.primary,
                inactiveColor = colors.textMuted,
                onClick = onSearchClick,
                testTag = "nav_search"
            )

            // Genres
            NavBarItem(
                icon = Icons.Filled.Layers,
                label = "دسته\u200cبندی",
                selected = currentScreen is Screen.Genres,
                activeColor = colors.primary,
                inactiveColor = colors.textMuted,
                onClick = onGenreClick,
                testTag = "nav_genres"
            )

            // Profile
            NavBarItem(
                icon = Icons.Filled.Person,
                label = "حساب من",
                selected = currentScreen is Screen.Profile,
                activeColor = colors.primary,
                inactiveColor = colors.textMuted,
                onClick = onProfileClick,
                testTag = "nav_profile"
            )
        }
    }
}

/**
 * The Column is the touch and focus target. Padding comes after clickable, so the 12/6 dp padding
 * is part of the tappable area.
 */
@Composable
fun NavBarItem(
    icon: ImageVector,
    label: String,
    selected: Boolean,
    activeColor: Color,
    inactiveColor: Color = Color.Gray,
    onClick: () -> Unit,
    testTag: String
) {
    // The shape passed to the focus modifier uses the same 20 dp radius as the clip below, so the
    // focus outline matches the rounded touch area.
    val shape = RoundedCornerShape(20.dp)
    // Clip comes before clickable so the press ripple stays inside the rounded corners.
    Column(
        modifier = Modifier
            .dpadFocusable(shape, activeColor, 1.08f)
            .clip(RoundedCornerShape(20.dp))
            .clickable(onClick = onClick)
            .testTag(testTag)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Icon(
            imageVector = icon,
            contentDescription = label,
            modifier = Modifier.size(24.dp),
            tint = if (selected) activeColor else inactiveColor
        )
        Text(
            text = label,
            color = if (selected) activeColor else inactiveColor,
            fontSize = 10.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal
        )
    }
}

/**
 * Shows nothing while a full player screen is open or when there is no valid current track.
 * Tapping the card opens Screen.OSTPlayer.
 */
@Composable
fun MiniOSTPlayer(viewModel: AppViewModel) {
    val colors = AppTheme.colors
    // All state is collected before the early returns. This keeps the composable recomposing when
    // the screen changes or a track starts, so the card can reappear.
    val currentAlbum by viewModel.currentOstAlbum.collectAsState()
    val currentIndex by viewModel.currentPlayingTrackIndex.collectAsState()
    val isPlaying by viewModel.isOstPlaying.collectAsState()
    val screen by viewModel.currentScreen.collectAsState()
    val position by viewModel.ostPlaybackPosition.collectAsState()
    val duration by viewModel.ostPlaybackDuration.collectAsState()

    // Hide mini-player while a full player screen is shown
    if (screen is Screen.OSTPlayer || screen is Screen.Player) return

    // Covers three cases: no album, a negative index such as "nothing playing", and an index left
    // over from a longer track list. The !! is needed because smart casts do not work on delegated
    // properties.
    if (currentAlbum == null || currentIndex < 0 || currentIndex >= currentAlbum!!.tracks.size) return

    val track = currentAlbum!!.tracks[currentIndex]
    // A zero duration gives 0f instead of a division by zero. Example: position 30 of duration 120
    // gives 0.25.
    val progress = if (duration > 0) position.toFloat() / duration.toFloat() else 0f

    // The IconButtons below handle their own clicks, so play/pause and close do not also open the
    // full player.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp, vertical = 0.dp)
            .clickable { viewModel.navigateTo(Screen.OSTPlayer) },
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(
            containerColor = colors.cardBackground.copy(alpha = 0.95f)
        ),
        border = BorderStroke(1.dp, colors.primary.copy(alpha = 0.3f))
    ) {
        // Forces left-to-right layout inside the card even under a right-to-left locale. The cover
        // stays at the start, the buttons stay at the end, and the progress bar fills from left to
        // right.
        androidx.compose.runtime.CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Row(
                    modifier = Modifier
                        .padding(horizontal = 12.dp, vertical = 8.dp)
                        .fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Track Cover Bubble
                    Box(
                        modifier = Modifier
                            .size(42.dp)
                            .clip(RoundedCornerShape(10.dp))
                            .background(if (colors.isDark) Color.Black else colors.chipBackground),
                        contentAlignment = Alignment.Center
                    ) {
                        val coverPath = track.coverUrlOrPath
                        // An empty path falls back to the bundled poster drawable instead of
                        // giving AsyncImage an empty model.
                        if (coverPath.isNotEmpty()) {
                            AsyncImage(
                                model = coverPath,
                                contentDescription = track.title,
                                modifier = Modifier.fillMaxSize(),
                                contentScale = ContentScale.Crop
                            )
                        } else {
                            Image(
                                painter = painterResource(R.drawable.img_poster_k_romance),
                                contentDescription = track.title,
                                modifier = Modifier.fillMaxSize(),
                                contentScale = ContentScale.Crop
                            )
                        }
                    }

                    Spacer(modifier = Modifier.width(10.dp))

                    // The weight lets the two titles take only the width left over and ellipsize,
                    // so the 36 dp buttons are never pushed off the card.
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        Text(
                            text = track.title,
                            color = colors.textPrimary,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Bold,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1
                        )
                        Text(
                            text = currentAlbum!!.albumTitle,
                            color = colors.textSecondary,
                            fontSize = 11.sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1
                        )
                    }

                    Spacer(modifier = Modifier.width(6.dp))

                    // Control Play/Pause
                    IconButton(
                        onClick = { viewModel.toggleOstPlayPause() },
                        modifier = Modifier.size(36.dp)
                    ) {
                        Icon(
                            imageVector = if (isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                            contentDescription = "پخش یا توقف",
                            tint = colors.primary
                        )
                    }

                    // Close / Stop
                    IconButton(
                        onClick = { viewModel.stopOstPlayback() },
                        modifier = Modifier.size(36.dp)
                    ) {
                        Icon(
                            imageVector = Icons.Filled.Close,
                            contentDescription = "بستن",
                            tint = colors.textMuted
                        )
                    }
                }

                // Minimal progress indicator at bottom
                LinearProgressIndicator(
                    progress = progress,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(3.dp),
                    color = colors.primary,
                    trackColor = if (colors.isDark) Color.White.copy(alpha = 0.12f) else Color.Black.copy(alpha = 0.08f)
                )
            }
        }
    }
}
