/*
 * Syncs cookies, then opens the given URL and title in the payment web view without a plan id.
 */
package com.example.ui

class OpenUserPanelInApp(
    private val model: AppViewModel,
    private val url: String,
    private val title: String
) {
  operator fun invoke() {
    model.syncCookiesToCookieManager()
    model.openPaymentWebView(url, null, title)
  }
}
