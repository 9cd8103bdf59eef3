/*
 * Shows a full-screen dialog whose WebView loads pState.url, with a header carrying the title and
 * the live address, a progress bar, a dimmed verifying overlay and a result banner. The composable
 * creates the remembered state holders and hands them to PaymentWebViewClient and
 * PaymentProgressChromeClient. Apart from webViewRef, it never writes them itself, so their
 * changes can only come through those two clients, and the Compose tree just reads them. The
 * WebView reference lets Back walk the page history and lets WebViewDisposer reach the view when
 * the dialog leaves composition. Every close goes through finish, which picks onSuccess or
 * onDismiss at the moment of closing.
 */
package com.example.ui.components

import android.annotation.SuppressLint
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.ui.AppViewModel
import com.example.ui.theme.AppTheme

/**
 * Full-screen in-app browser for the payment panel and the bank gateway. The sign-in cookies the
 * view model put into the CookieManager go with every request; when the gateway sends the user
 * back to the panel, PaymentWebViewClient verifies the payment once and the result banner says
 * how it ended. Only a verified payment leads to onSuccess.
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun PaymentWebViewModal(
    pState: AppViewModel.PaymentWebState,
    onDismiss: () -> Unit,
    onSuccess: () -> Unit,
    viewModel: AppViewModel
) {
    val colors = AppTheme.colors
    val ctx = LocalContext.current
    // The scope belongs to this composition, so coroutines the web client starts with it are
    // cancelled when the dialog leaves composition.
    val coroutineScope = rememberCoroutineScope()

    // Starts at the initial address. The header's second line reads it, so the shown address
    // changes only when the web client writes a new value.
    val currentUrlState = remember { mutableStateOf(pState.url) }
    // True from the start, so the progress bar is visible before the first page callback arrives.
    val isLoadingState = remember { mutableStateOf(true) }
    // This flag and the one below are passed only to the web client; nothing in this composable
    // reads them.
    val hasVisitedGatewayState = remember { mutableStateOf(false) }
    val hasVerifiedThisSessionState = remember { mutableStateOf(false) }
    // Decides which callback finish calls, and also the banner button's colour and label.
    val paymentCompletedState = remember { mutableStateOf(false) }
    // Either this flag or paymentCompletedState being true makes the result banner appear.
    val paymentCancelledOrFailedState = remember { mutableStateOf(false) }
    // While true, a dimmed overlay with a spinner is drawn over the page.
    val isVerifyingPaymentState = remember { mutableStateOf(false) }
    val bannerTitleState = remember { mutableStateOf("") }
    val bannerMessageState = remember { mutableStateOf("") }
    // Read through the progress lambda of LinearProgressIndicator, so progress updates redraw only
    // the bar and do not recompose the dialog.
    val progressState = remember { mutableFloatStateOf(0f) }
    // Stays null until the AndroidView factory builds the WebView. BackHandler checks for null
    // because Back can arrive before that happens.
    val webViewRef = remember { mutableStateOf<WebView?>(null) }

    // Keyed on Unit, so the effect is set up once per dialog and its dispose handler, the result
    // of WebViewDisposer, runs only when the dialog leaves composition. It receives the holder
    // rather than the view, so it sees whichever WebView was stored by then.
    DisposableEffect(Unit) { WebViewDisposer(webViewRef) }

    // The flag is read when finish is invoked, not when the lambda is built. Closing after a
    // completed payment reports onSuccess; a close from the icon, Back or the banner button at any
    // other time reports onDismiss.
    val finish = { if (paymentCompletedState.value) onSuccess() else onDismiss() }

    // Taps outside the content do not close the dialog. Turning off the platform default width
    // lets the Box fill the whole screen instead of a centred window.
    Dialog(
        onDismissRequest = finish,
        properties = DialogProperties(usePlatformDefaultWidth = false, dismissOnClickOutside = false)
    ) {
        // Back walks the web history first, then closes the modal.
        BackHandler {
            val webView = webViewRef.value
            if (webView != null && webView.canGoBack()) webView.goBack() else finish()
        }
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(colors.background)
                .testTag("payment_webview_modal")
        ) {
            Column(modifier = Modifier.fillMaxSize()) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(colors.surface)
                        .statusBarsPadding()
                        .padding(horizontal = 8.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The close icon takes the same path as Back and the banner button, so the
                    // outcome is always decided by finish.
                    IconButton(onClick = finish) {
                        Icon(Icons.Filled.Close, contentDescription = "بستن", tint = colors.textPrimary)
                    }
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            text = pState.title,
                            color = colors.textPrimary,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Bold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                        Text(
                            text = currentUrlState.value,
                            color = colors.textMuted,
                            fontSize = 11.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                }
                // Once loading ends, the bar is removed from the layout rather than left showing a
                // full track, and the WebView grows into its space.
                if (isLoadingState.value) {
                    LinearProgressIndicator(
                        progress = { progressState.floatValue },
                        modifier = Modifier.fillMaxWidth().height(3.dp),
                        color = colors.primary,
                        trackColor = Color.Transparent
                    )
                }
                // The factory runs once per view instance, and there is no update block, so a
                // later pState.url does not reload the page; only the initial loadUrl below loads
                // it.
                AndroidView(
                    modifier = Modifier.fillMaxWidth().weight(1f),
                    factory = { viewCtx ->
                        WebView(viewCtx).apply {
                            // JavaScript and DOM storage stay on because gateway pages rely on
                            // scripts and web storage.
                            settings.javaScriptEnabled = true
                            settings.domStorageEnabled = true
                            // setAcceptCookie applies to the process-wide CookieManager, not only
                            // this WebView. Third-party cookies are allowed for this view, so
                            // cookies already stored go with cross-site gateway requests.
                            CookieManager.getInstance().setAcceptCookie(true)
                            CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)
                            // The client gets the very MutableState objects created above, so each
                            // value it writes recomposes this dialog directly.
                            webViewClient = PaymentWebViewClient(
                                ctx, viewModel, currentUrlState, isLoadingState, hasVisitedGatewayState,
                                coroutineScope, hasVerifiedThisSessionState, paymentCompletedState,
                                paymentCancelledOrFailedState, isVerifyingPaymentState, bannerTitleState,
                                bannerMessageState
                            )
                            webChromeClient = PaymentProgressChromeClient(progressState, isLoadingState)
                            // Stored before loadUrl, so Back and disposal can reach the view as
                            // soon as the first page starts loading.
                            webViewRef.value = this
                            loadUrl(pState.url)
                        }
                    }
                )
            }

            // Declared after the Column inside the same Box, so it is drawn over the web page.
            if (isVerifyingPaymentState.value) {
                Box(
                    modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.6f)),
                    contentAlignment = Alignment.Center
                ) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        CircularProgressIndicator(color = colors.primary)
                        Spacer(modifier = Modifier.height(12.dp))
                        Text(text = "در حال بررسی نتیجه پرداخت...", color = Color.White, fontSize = 14.sp)
                    }
                }
            }

            // Shown for either outcome. If both flags were set, the completed colour and label
            // win, because each choice inside tests paymentCompletedState first.
            if (paymentCompletedState.value || paymentCancelledOrFailedState.value) {
                Card(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .padding(16.dp)
                        .testTag("payment_result_banner"),
                    shape = RoundedCornerShape(20.dp),
                    colors = CardDefaults.cardColors(containerColor = colors.dialogBackground)
                ) {
                    Column(
                        modifier = Modifier.fillMaxWidth().padding(16.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        Text(
                            text = bannerTitleState.value,
                            color = colors.textPrimary,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold
                        )
                        Text(text = bannerMessageState.value, color = colors.textSecondary, fontSize = 13.sp)
                        // Closes through finish, so after success the button leads to onSuccess
                        // and otherwise to onDismiss.
                        Button(
                            onClick = finish,
                            colors = ButtonDefaults.buttonColors(
                                containerColor = if (paymentCompletedState.value) colors.accentGreen else colors.primary
                            )
                        ) {
                            Text(text = if (paymentCompletedState.value) "ادامه" else "بستن", color = Color.White)
                        }
                    }
                }
            }
        }
    }
}
