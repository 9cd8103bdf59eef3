/*
 * Stores the latest transaction as the last purchase. Then publishes a success result holding it
 * with the day count and reservation details.
 */
package com.example.ui

internal fun AppViewModel.verifyPaymentLatestPurchaseAction(
    latestTx: AppViewModel.UserTransaction,
    currentDays: Int,
    isReserved: Boolean,
    reserved: AppViewModel.ReservedSubscription?
) {
    _lastPurchasedSubscription.value = latestTx
    _purchaseSuccessResult.value = AppViewModel.PurchaseSuccessResult(
        latestTx,
        currentDays,
        isReserved,
        reserved
    )
}
