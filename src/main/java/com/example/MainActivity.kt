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

class MainActivity : ComponentActivity() {
    private val viewModel: AppViewModel by viewModels()

    override fun onResume() {
        super.onResume()
        // Skipped while nobody is signed in, since there is no subscription to refresh.
        if (viewModel.currentUser.value != null) {
            viewModel.refreshSubscription()
        }

        // Runs on every resume, off the main thread. Any exception is swallowed so a failed check
        // never crashes the activity.
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                SoftsubChecker.checkPage1Softsubs(applicationContext)
            } catch (e: Exception) {
            }
        }
    }

    override fun onNewIntent(intent: android.content.Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later reads of `intent` see this delivery, not the one
        // that first launched the activity.
        setIntent(intent)
        handleNotificationIntent(intent)
    }

    /**
     * Resolves a content id from notification extras. Int extras win over their string forms, and
     * a post id wins over a content id as the trigger. An id of zero or below does nothing. With
     * post_id "42" and no content id, this calls selectContent(10042); with content id 7 and post
     * id 42, it calls selectContent(7).
     */
    private fun handleNotificationIntent(intent: android.content.Intent?) {
        intent?.let {
            val targetPostId = it.getIntExtra("TARGET_POST_ID", -1)
            val targetScreen = it.getStringExtra("TARGET_SCREEN")
            val type = it.getStringExtra("type")
            val contentIdStr = it.getStringExtra("content_id")
            val postIdStr = it.getStringExtra("post_id")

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

            val targetId = if (finalPostId != -1) {
                finalPostId
            } else {
                finalContentId
            }

            if (targetId > 0) {
                // A positive content id is used directly. Otherwise the post-derived id is shifted
                // by 10000 before being passed to selectContent.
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

        // The notification permission is a runtime permission only from API 33. Older versions
        // grant it at install, so no request is made there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 101)
            }
        }

        // Runs before setContent so a cold launch from a notification selects its content before
        // the first frame is composed.
        handleNotificationIntent(intent)

        setContent {
            val themeMode by viewModel.themeMode.collectAsState()
            MyApplicationTheme(themeMode = themeMode) {
                val colors = AppTheme.colors

                // Forces right-to-left layout for the whole tree, whatever the device locale.
                CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
                    val currentScreen by viewModel.currentScreen.collectAsState()
                    val currentUser by viewModel.currentUser.collectAsState()
                    val appUpdateInfo by viewModel.appUpdateInfo.collectAsState()
                    val activePaymentState by viewModel.activePaymentState.collectAsState()
                    val purchaseSuccessResult by viewModel.purchaseSuccessResult.collectAsState()

                    // Dialogs are shown while their state is non-null. Clearing that state in the
                    // view model is what dismisses them.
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

                    // Disabled on the catalog so the system back press falls through and leaves
                    // the activity, instead of navigating within the app.
                    BackHandler(enabled = currentScreen !is Screen.Catalog) {
                        viewModel.navigateBack()
                    }

                    Box(modifier = Modifier.fillMaxSize().background(colors.background)) {
                        // 🔥 Beautiful Background Gradient
                        if (colors.isDark) {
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

                        // A transparent container lets the gradient behind it show through. Only
                        // status bar insets are applied, so screens still draw under the
                        // navigation bar.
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
                                // The body uses the `screen` parameter rather than
                                // `currentScreen`, so the outgoing screen keeps its own content
                                // while it fades out.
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

                                // The player screen gets neither the mini player nor the
                                // navigation bar. Together with the zero top padding above, it can
                                // use the full height.
                                if (currentScreen !is Screen.Player) {
                                    Column(
                                        modifier = Modifier
                                            .align(Alignment.BottomCenter)
                                            .fillMaxWidth(),
                                        verticalArrangement = Arrangement.Top,
                                        horizontalAlignment = Alignment.CenterHorizontally
                                    ) {
                                        // Placed above the navigation bar in the same column, so
                                        // the mini player sits just over it.
                                        MiniOSTPlayer(viewModel)
                                        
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

                        // Declared last in the Box so it draws above every screen. The status bar
                        // inset plus 10dp keeps it clear of the system bar.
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
