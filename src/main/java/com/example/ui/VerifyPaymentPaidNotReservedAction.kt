/*
 * Publishes a non-reserved purchase success result. A null transaction still produces a result,
 * but the previous last purchase is kept.
 */
package com.example.ui

internal fun AppViewModel.verifyPaymentPaidNotReservedAction(
    paidTx: AppViewModel.UserTransaction?,
    currentDays: Int
) {
    if (paidTx != null) {
        _lastPurchasedSubscription.value = paidTx
    }
    _purchaseSuccessResult.value = AppViewModel.PurchaseSuccessResult(
        paidTx,
        currentDays,
        false,
        null
    )
}
