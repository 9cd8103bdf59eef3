/*
 * Hosts the app's single activity: it turns notification intents into content selection, refreshes
 * the subscription and runs a background softsub check on resume, and builds the whole UI from
 * AppViewModel state flows. The composed tree is forced right-to-left. It shows payment,
 * purchase-success and update modals while their states are non-null, and swaps one screen at a
 * time through AnimatedContent keyed on currentScreen. A floating bottom bar and a mini OST player
 * overlay every screen except Player. All navigation and playback callbacks route back into the
 * one view model, which holds the shared state that every screen reads.
 */
package com.example

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.lifecycle.lifecycleScope
import com.example.ui.AppViewModel
import com.example.ui.Screen
import com.example.ui.components.AppUpdateModal
import com.example.ui.components.InAppNotificationBanner
import com.example.ui.components.PaymentWebViewModal
import com.example.ui.components.PurchaseSuccessDialog
import com.example.ui.screens.AdvancedSearchScreen
import com.example.ui.screens.CatalogScreen
import com.example.ui.screens.DetailsScreen
import com.example.ui.screens.GenresScreen
import com.example.ui.screens.OSTPlayerScreen
import com.example.ui.screens.PlayerScreen
import com.example.ui.screens.ProfileScreen
import com.example.ui.screens.SuggestedScreen
import com.example.ui.theme.AppTheme
import com.example.ui.theme.MyApplicationTheme
import com.example.utils.SoftsubChecker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.BorderStroke
import coil.compose.AsyncImage
import com.example.ui.util.dpadFocusable

class MainActivity : ComponentActivity() {
    /**
     * Scoped to this activity by viewModels(), so the same instance survives configuration changes
     * and is handed to every screen composable below, all of which read and mutate this one shared
     * state.
     */
    private val viewModel: AppViewModel by viewModels()

    override fun onResume() {
        super.onResume()
        // Subscription refresh runs on every resume, not just on creation, but only while a user
        // is signed in; with no user, currentUser.value is null and the call is skipped.
        if (viewModel.currentUser.value != null) {
            viewModel.refreshSubscription()
        }

        // Runs on the IO dispatcher inside lifecycleScope, so the check is cancelled with the
        // activity's lifecycle. Any exception it throws is caught and dropped here, so a failing
        // check never propagates out of onResume.
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                SoftsubChecker.checkPage1Softsubs(applicationContext)
            } catch (e: Exception) {
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent replaces the stored intent, so later reads of getIntent see this newest one
        // rather than the intent that first launched the activity.
        setIntent(intent)
        // A notification tapped while the activity is already running arrives here instead of
        // onCreate, and goes through the same handler as a cold launch.
        handleNotificationIntent(intent)
    }

    /**
     * Accepts two extra formats: integer extras TARGET_POST_ID and TARGET_CONTENT_ID, and string
     * extras post_id and content_id. Integer extras win when present, and -1 is the "absent"
     * marker throughout. A null intent does nothing.
     */
    private fun handleNotificationIntent(intent: Intent?) {
        intent?.let {
            val targetPostId = it.getIntExtra("TARGET_POST_ID", -1)
            val targetScreen = it.getStringExtra("TARGET_SCREEN")
            val type = it.getStringExtra("type")
            val contentIdStr = it.getStringExtra("content_id")
            val postIdStr = it.getStringExtra("post_id")

            // Example: with no TARGET_CONTENT_ID (getIntExtra yields -1) and content_id "42",
            // finalContentId becomes 42; with content_id "abc", toIntOrNull returns null and it
            // falls back to -1.
            val contentId = it.getIntExtra("TARGET_CONTENT_ID", -1)
            val finalContentId = if (contentId != -1) {
                contentId
            } else {
                contentIdStr?.toIntOrNull() ?: -1
            }

            val finalPostId = if (targetPostId != -1) {
                targetPostId
            } else {
                postIdStr?.toIntOrNull() ?: -1
            }

            // A post id, when found, takes precedence over the content id in choosing targetId;
            // the content id is only the fallback.
            val targetId = if (finalPostId != -1) {
                finalPostId
            } else {
                finalContentId
            }

            // Only a positive targetId triggers selection, so missing, unparsable, zero or
            // negative ids leave the current screen untouched.
            if (targetId > 0) {
                // A positive content id is always used when present. Otherwise the post id is
                // shifted by 10000. Example: post_id "7" and no content id gives targetId 7 and
                // selectContent(10007). Example: content_id "42" with post_id "7" gives targetId 7
                // but selectContent(42).
                val actualContentId = if (finalContentId != -1 && finalContentId > 0) {
                    finalContentId
                } else {
                    targetId + 10000
                }
                
                viewModel.selectContent(actualContentId)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // POST_NOTIFICATIONS is a runtime permission only from API 33. Below that no request is
        // made. On 33+ the request, with code 101, repeats on every creation while the permission
        // is still not granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 101)
            }
        }

        // Runs before setContent so a cold launch from a notification selects its content before
        // the first frame is composed; a recreated activity (e.g. after rotation) has handled it already.
        if (savedInstanceState == null) handleNotificationIntent(intent)

        setContent {
            // The theme mode is collected outside MyApplicationTheme, so a change from the view
            // model recomposes the theme and everything beneath it.
            val themeMode by viewModel.themeMode.collectAsState()
            MyApplicationTheme(themeMode = themeMode) {
                val colors = AppTheme.colors

                // Every composable below lays out right-to-left whatever the device locale.
                // MiniOSTPlayer switches its own card back to left-to-right.
                CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
                    val currentScreen by viewModel.currentScreen.collectAsState()
                    val currentUser by viewModel.currentUser.collectAsState()
                    val appUpdateInfo by viewModel.appUpdateInfo.collectAsState()
                    val activePaymentState by viewModel.activePaymentState.collectAsState()
                    val purchaseSuccessResult by viewModel.purchaseSuccessResult.collectAsState()

                    // Each modal is composed only while its flow holds a non-null value. Its
                    // callbacks only call back into the view model.
                    activePaymentState?.let { state ->
                        PaymentWebViewModal(
                            pState = state,
                            onDismiss = { viewModel.closePaymentWebView() },
                            onSuccess = { 
                                viewModel.closePaymentWebView()
                                viewModel.handleSuccessfulPayment() 
                            },
                            viewModel = viewModel
                        )
                    }

                    purchaseSuccessResult?.let { result ->
                        PurchaseSuccessDialog(
                            result = result,
                            onDismiss = { viewModel.dismissPurchaseSuccessDialog() }
                        )
                    }

                    appUpdateInfo?.let { info ->
                        AppUpdateModal(
                            info = info,
                            onDismiss = { viewModel.dismissUpdateDialog() }
                        )
                    }

                    // Disabled on Catalog, so the system back action keeps its default behaviour
                    // there. On every other screen, back is handled by the view model's
                    // navigateBack rather than by the activity.
                    BackHandler(enabled = currentScreen !is Screen.Catalog) {
                        viewModel.navigateBack()
                    }

                    // Children of this Box stack in order: gradient, then Scaffold, then the
                    // notification banner. The banner, added last, draws above all screen content.
                    Box(modifier = Modifier.fillMaxSize().background(colors.background)) {
                        // Background gradient
                        if (colors.isDark) {
                            // In dark mode the gradient blends translucent background and surface
                            // tones over the solid background painted by the outer Box.
                            Box(modifier = Modifier.fillMaxSize().background(
                                Brush.verticalGradient(
                                    listOf(
                                        colors.background.copy(alpha = 0.7f),
                                        colors.surface.copy(alpha = 0.5f),
                                        colors.background.copy(alpha = 0.8f)
                                    )
                                )
                            ))
                        } else {
                            // In light mode the gradient runs from the solid background through a
                            // half-transparent surfaceVariant and back to the background.
                            Box(modifier = Modifier.fillMaxSize().background(
                                Brush.verticalGradient(
                                    listOf(
                                        colors.background,
                                        colors.surfaceVariant.copy(alpha = 0.5f),
                                        colors.background
                                    )
                                )
                            ))
                        }

                        // The transparent container lets the gradient show through. Only
                        // status-bar insets feed innerPadding; the bottom inset is taken by
                        // navigationBarsPadding inside the nav bar. The Player screen drops the
                        // top padding so it can draw under the status bar.
                        Scaffold(
                            modifier = Modifier.fillMaxSize(),
                            containerColor = Color.Transparent,
                            contentWindowInsets = WindowInsets.statusBars
                        ) { innerPadding ->
                            Box(
                                modifier = Modifier
                                    .fillMaxSize()
                                    .background(Color.Transparent)
                                    .padding(
                                        top = if (currentScreen is Screen.Player) 0.dp else innerPadding.calculateTopPadding()
                                    )
                            ) {
                                // The content lambda switches on its own screen parameter, not on
                                // currentScreen. During the fade, the outgoing content keeps
                                // rendering its old screen while the new one fades in. Player
                                // receives content id, episode id and quality from the Screen
                                // value itself. Details receives its initial tab and highlighted
                                // comment the same way.
                                AnimatedContent(
                                    targetState = currentScreen,
                                    transitionSpec = {
                                        fadeIn() togetherWith
                                                fadeOut()
                                    },
                                    label = "ScreenTransition"
                                ) { screen ->
                                    when (screen) {
                                        is Screen.Catalog -> CatalogScreen(viewModel, modifier = Modifier.fillMaxSize())
                                        is Screen.Details -> DetailsScreen(viewModel, initialTabIndex = screen.initialTab, highlightCommentId = screen.highlightCommentId, modifier = Modifier.fillMaxSize())
                                        is Screen.Suggested -> SuggestedScreen(viewModel, modifier = Modifier.fillMaxSize())
                                        is Screen.Player -> PlayerScreen(viewModel, screen.contentId, screen.episodeId, screen.selectedQuality, modifier = Modifier.fillMaxSize())
                                        is Screen.Profile -> ProfileScreen(viewModel, modifier = Modifier.fillMaxSize())
                                        is Screen.OSTPlayer -> OSTPlayerScreen(viewModel)
                                        is Screen.AdvancedSearch -> AdvancedSearchScreen(viewModel, modifier = Modifier.fillMaxSize())
                                        is Screen.Genres -> GenresScreen(viewModel, modifier = Modifier.fillMaxSize())
                                    }
                                }

                                // Aligned to the bottom of the same Box as the screen, so the mini
                                // player and nav bar float over screen content instead of
                                // shrinking it. On Player neither is composed.
                                if (currentScreen !is Screen.Player) {
                                    Column(
                                        modifier = Modifier
                                            .align(Alignment.BottomCenter)
                                            .fillMaxWidth(),
                                        verticalArrangement = Arrangement.Top,
                                        horizontalAlignment = Alignment.CenterHorizontally
                                    ) {
                                        // MiniOSTPlayer may emit nothing at all, in which case
                                        // this column holds only the nav bar.
                                        MiniOSTPlayer(viewModel)
                                        
                                        // Home calls resetHome instead of
                                        // navigateTo(Screen.Catalog); the other four items
                                        // navigate directly to their screen.
                                        FloatingBottomNavigationBar(
                                            currentScreen = currentScreen,
                                            onCatalogClick = { viewModel.resetHome() },
                                            onSuggestedClick = { viewModel.navigateTo(Screen.Suggested) },
                                            onSearchClick = { viewModel.navigateTo(Screen.AdvancedSearch) },
                                            onGenresClick = { viewModel.navigateTo(Screen.Genres) },
                                            onProfileClick = { viewModel.navigateTo(Screen.Profile) },
                                            isAdmin = currentUser?.isAdmin == true
                                        )
                                    }
                                }
                            }
                        }

                        // Offset below the status bar by its insets plus 10dp. A tapped banner
                        // selects content by id through the same selectContent path that
                        // notification intents use.
                        InAppNotificationBanner(
                            modifier = Modifier
                                .align(Alignment.TopCenter)
                                .windowInsetsPadding(WindowInsets.statusBars)
                                .padding(top = 10.dp),
                            onSelectContent = { id ->
                                viewModel.selectContent(id)
                            }
                        )
                    }
                }
            }
        }
    }
}

/**
 * Draws a pill-shaped bar of five items in a fixed order. Each item is selected by a type check on
 * currentScreen, so on Details, Player or OSTPlayer no item is highlighted. Clicks are forwarded
 * unchanged to the caller's lambdas.
 */
@Composable
fun FloatingBottomNavigationBar(
    currentScreen: Screen,
    onCatalogClick: () -> Unit,
    onSuggestedClick: () -> Unit,
    onSearchClick: () -> Unit,
    onGenresClick: () -> Unit,
    onProfileClick: () -> Unit,
    isAdmin: Boolean
) {
    val colors = AppTheme.colors
    // navigationBarsPadding lifts the pill above the system navigation area, which the Scaffold
    // does not inset.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .padding(horizontal = 18.dp, vertical = 8.dp)
    ) {
        // Clip, background and border share a 32dp-radius shape. On a 64dp-high row that radius is
        // half the height, giving fully rounded ends. Under the caller's right-to-left direction,
        // the first item, Home, sits at the right edge.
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
                onClick = onCatalogClick,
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
                onClick = onGenresClick,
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
 * Icon tint, text colour and font weight all switch together on selected. The modifier order
 * matters: dpadFocusable comes first with the shape, active colour and 1.08f; clip bounds the
 * click ripple to the rounded shape; and padding comes last, so the clickable and tagged area
 * includes the padding.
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
    // This shape is passed only to dpadFocusable. The clip below builds its own RoundedCornerShape
    // of the same 20dp radius.
    val shape = RoundedCornerShape(20.dp)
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
        // The label doubles as the icon's content description.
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
 * Collects six view model flows and returns early, emitting nothing, when a full player screen is
 * visible or there is no valid current track. Otherwise it shows cover, titles, play/pause and
 * stop controls, plus a progress line. Tapping the card opens the full OST player.
 */
@Composable
fun MiniOSTPlayer(viewModel: AppViewModel) {
    val colors = AppTheme.colors
    val currentAlbum by viewModel.currentOstAlbum.collectAsState()
    val currentIndex by viewModel.currentPlayingTrackIndex.collectAsState()
    val isPlaying by viewModel.isOstPlaying.collectAsState()
    val screen by viewModel.currentScreen.collectAsState()
    val position by viewModel.ostPlaybackPosition.collectAsState()
    val duration by viewModel.ostPlaybackDuration.collectAsState()

    // Hide mini-player while a full player screen is shown
    if (screen is Screen.OSTPlayer || screen is Screen.Player) return

    // Hides the card unless an album is set and the index falls inside its track list.
    // currentAlbum is a delegated property, so Kotlin cannot smart-cast it after the null check;
    // the non-null assertions below rely on this guard.
    if (currentAlbum == null || currentIndex < 0 || currentIndex >= currentAlbum!!.tracks.size) return

    val track = currentAlbum!!.tracks[currentIndex]
    // Ratio of position to duration, for example 30000 / 120000 gives 0.25. When duration is 0 or
    // negative, progress stays 0 instead of dividing by zero.
    val progress = if (duration > 0) position.toFloat() / duration.toFloat() else 0f

    // The whole card is clickable and opens the OST player screen. The two IconButtons inside
    // consume their own clicks, so play/pause and stop do not also navigate.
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
        // Restores left-to-right inside the card, so the cover sits at the left and the controls
        // at the right despite the app-wide right-to-left direction.
        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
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
                        // A non-empty path is handed to Coil's AsyncImage as its model. An empty
                        // one falls back to a bundled drawable, so the cover box is never left
                        // blank.
                        val coverPath = track.coverUrlOrPath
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

                    // weight(1f) lets the titles take the remaining width. The single-line
                    // ellipsis keeps long titles from pushing the buttons off the card.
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
                        // The icon follows isPlaying from the view model. The button only requests
                        // a toggle and does not change the icon itself.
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
                        // Close calls stopOstPlayback on the view model. Whether the card then
                        // disappears depends on how that call changes the album and index flows
                        // read above.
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
