/*
 * Returns the payment gateway URL the model fetches for this plan id.
 */
package com.example.ui

class SubscriptionPaymentUrlFetch(
    private val model: AppViewModel,
    private val planId: Int
) {
  suspend operator fun invoke(): String = model.fetchPaymentGatewayUrl(planId)
}
