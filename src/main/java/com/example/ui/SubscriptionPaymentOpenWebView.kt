/*
 * Looks up the plan by id to choose a title, then opens the given payment URL with that plan id in
 * the web view.
 */
package com.example.ui

import com.example.ui.components.SUBSCRIPTION_PLANS

class SubscriptionPaymentOpenWebView(
    private val model: AppViewModel,
    private val targetUrl: String,
    private val planId: Int
) {
  suspend operator fun invoke() {
    // No matching plan gives null rather than an exception.
    val plan = SUBSCRIPTION_PLANS.firstOrNull { it.id == planId }
    // A missing plan or blank label gives an empty string, which selects the second, label-free
    // title.
    val durationLabel = plan?.durationLabel ?: ""
    // Title shows the plan duration when it is known
    model.openPaymentWebView(
        targetUrl,
        planId,
        if (durationLabel.isNotBlank())
            "\u062e\u0631\u06cc\u062f \u0627\u0634\u062a\u0631\u0627\u06a9 (" + durationLabel + ")"
        else
            "\u062e\u0631\u06cc\u062f \u0648 \u0641\u0639\u0627\u0644\u200c\u0633\u0627\u0632\u06cc \u0627\u0634\u062a\u0631\u0627\u06a9"
    )
  }
}
