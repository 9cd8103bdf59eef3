/*
 * Syncs cookies, then opens the panel subscription page built from this plan id in the payment web
 * view with a fixed title.
 */
package com.example.ui

class SubscriptionPaymentSyncAndOpen(
    private val model: AppViewModel,
    private val planId: Int
) {
  suspend operator fun invoke() {
    model.syncCookiesToCookieManager()
    model.openPaymentWebView(
        "https://app.example/panel/subscription/" + planId,
        planId,
        "\u062e\u0631\u06cc\u062f \u0627\u0634\u062a\u0631\u0627\u06a9"
    )
  }
}
