/*
 * Drives a payment WebView through Compose state that it shares with the caller. Links with
 * schemes other than http or https go to other apps, and each page start and finish updates the
 * current URL, the loading flag and the cookie sync. Visits to gateway or bank pages are recorded.
 * When a page on the app's own site later finishes loading, one verification per session runs on
 * the given coroutine scope, and its outcome sets the completed and failed flags and the banner
 * text. On the panel login page, the form is filled and submitted once with the stored
 * credentials.
 */
package com.example.ui.components

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.compose.runtime.MutableState

import com.example.ui.AppViewModel
import com.example.utils.SecurityUtils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.json.JSONObject

internal class PaymentWebViewClient(
    private val ctx: Context,
    private val viewModel: AppViewModel,
    private val currentUrlState: MutableState<String>,
    private val isLoadingState: MutableState<Boolean>,
    private val hasVisitedGatewayState: MutableState<Boolean>,
    private val coroutineScope: CoroutineScope,
    private val hasVerifiedThisSessionState: MutableState<Boolean>,
    private val paymentCompletedState: MutableState<Boolean>,
    private val paymentCancelledOrFailedState: MutableState<Boolean>,
    private val isVerifyingPaymentState: MutableState<Boolean>,
    private val bannerTitleState: MutableState<String>,
    private val bannerMessageState: MutableState<String>
) : WebViewClient() {
    // The stored credentials are submitted once: a login page after that means they were refused.
    private var loginSubmitted = false

    /**
     * Returning true cancels the WebView's own load. Any URL whose scheme is not http or https is
     * handed to the system as an ACTION_VIEW intent. If that intent fails to start, for example
     * because no app handles it, the exception is only printed and the load is still cancelled.
     */
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        val url = request?.url?.toString()
        if (url != null && !url.startsWith("http://") && !url.startsWith("https://")) {
            try {
                val intent = Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url))
                ctx.startActivity(intent)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return true
        }
        return false
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        url?.let { currentUrlState.value = it }
        isLoadingState.value = true
        viewModel.syncCookiesFromCookieManager()
        if (isGatewayOrBankUrl(url)) {
            // This flag is only ever set to true in this class and is never cleared here, so one
            // gateway visit arms verification for every later page finish.
            hasVisitedGatewayState.value = true
        }
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        url?.let { currentUrlState.value = it }
        isLoadingState.value = false
        viewModel.syncCookiesFromCookieManager()

        // A null URL becomes an empty string, and a parse failure gives an empty host. Neither
        // matches the site checks below, so no verification or auto-fill runs for them.
        val safeUrl = url.orEmpty()
        val lowerUrl = safeUrl.lowercase()
        val lowerHost = try {
            android.net.Uri.parse(safeUrl).host?.lowercase().orEmpty()
        } catch (e: Exception) {
            ""
        }

        // Gateway and bank pages only record the visit and return early, so verification and
        // auto-fill never run on them.
        if (isGatewayOrBankUrl(url)) {
            hasVisitedGatewayState.value = true
            return
        }

        // Verify once per session when the gateway redirects back to the app's own site
        if (hasVisitedGatewayState.value) {
            // The full-URL check also matches when the site name appears only in the path or
            // query, not just in the host.
            val isReturningFromGateway = lowerHost.contains("panel-site.example") || lowerUrl.contains("panel-site.example")
            if (isReturningFromGateway && 
                !hasVerifiedThisSessionState.value && 
                !paymentCompletedState.value &&
                !paymentCancelledOrFailedState.value
            ) {
                // This flag is set before the launch, so a second page finish while the async
                // verification is running cannot start another one.
                hasVerifiedThisSessionState.value = true
                isVerifyingPaymentState.value = true
                coroutineScope.launch {
                    val (isSuccess, tx) = viewModel.verifyAndProcessPaymentResult(3)
                    // The verifying flag is cleared before the outcome is applied, whichever way
                    // the verification goes.
                    isVerifyingPaymentState.value = false
                    if (isSuccess && tx != null) {
                        // The result is read only after verification returns. When it reports
                        // isReserved, the reserved-subscription banner replaces the activation
                        // banner.
                        val result = viewModel.purchaseSuccessResult.value
                        paymentCompletedState.value = true
                        paymentCancelledOrFailedState.value = false
                        if (result != null && result.isReserved()) {
                            bannerTitleState.value = "اشتراک رزرو گردید 🎉"
                            bannerMessageState.value = "پرداخت با موفقیت انجام شد و در بخش اشتراک‌های رزرو ذخیره گردید."
                        } else {
                            bannerTitleState.value = "پرداخت تایید شد"
                            bannerMessageState.value = "پرداخت با موفقیت انجام شد و اشتراک شما فعال گردید 🎉"
                        }
                    } else {
                        // Any non-success, including a success flag with a null tx, marks the
                        // payment cancelled or failed. That also blocks later verification through
                        // the condition above.
                        paymentCompletedState.value = false
                        paymentCancelledOrFailedState.value = true
                        bannerTitleState.value = "پرداخت تکمیل نشد"
                        bannerMessageState.value = "تراکنش انجام نشد یا توسط شما لغو گردید."
                    }
                }
            }
        }

        // Auto-fill and submit the panel login form on the app's own site with the stored credentials
        val isPanelHost = lowerHost == "panel-site.example" || lowerHost.endsWith(".panel-site.example")
        if (isPanelHost && safeUrl.lowercase().contains("panel/login")) {
            val currentUser = viewModel.currentUser.value
            val encryptedPrefs = SecurityUtils.getEncryptedPrefs(ctx)
            // The per-user key is tried first. A missing or blank value falls back to the shared
            // saved_password entry, and then to an empty string, which stops the submit below.
            val securePass = encryptedPrefs.getString("secure_password_${currentUser?.username}", "")
            val savedPassword = securePass.takeIf { !it.isNullOrBlank() }
                ?: encryptedPrefs.getString("saved_password", "") ?: ""

            // loginSubmitted is set before the injection, so each client instance submits at most
            // once. A login page shown again afterwards is left for the user.
            if (!loginSubmitted && currentUser != null && savedPassword.isNotBlank() && view != null) {
                loginSubmitted = true
                // JSONObject.quote wraps each value in double quotes and escapes it, so the
                // username and password become valid JavaScript string literals. The script does
                // nothing if either input is absent.
                val js = """
                    (function() {
                        var u = document.querySelector('input[name="username"]');
                        var p = document.querySelector('input[name="password"]');
                        if (u && p) {
                            u.value = ${JSONObject.quote(currentUser.username)};
                            p.value = ${JSONObject.quote(savedPassword)};
                            var f = document.querySelector('form');
                            if (f) f.submit();
                        }
                    })();
                """.trimIndent()
                view.evaluateJavascript(js, null)
            }
        }
    }
}
