/*
 * Publishes a reserved purchase success result. The last purchase changes only when a transaction
 * is given.
 */
package com.example.ui

internal fun AppViewModel.verifyPaymentPaidReservedAction(
    paidTx: AppViewModel.UserTransaction?,
    currentDays: Int,
    reserved: AppViewModel.ReservedSubscription?
) {
    if (paidTx != null) {
        _lastPurchasedSubscription.value = paidTx
    }
    // The reserved flag is always true here, even when reserved is null.
    _purchaseSuccessResult.value = AppViewModel.PurchaseSuccessResult(
        paidTx,
        currentDays,
        true,
        reserved
    )
}
