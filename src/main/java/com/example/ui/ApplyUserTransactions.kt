/*
 * Publishes user transactions into the model's state: the first three become the recent list, and
 * any non-null latestPaid becomes the last purchase.
 */
package com.example.ui

internal fun applyUserTransactions(
    model: AppViewModel,
    transactions: List<AppViewModel.UserTransaction>,
    latestPaid: AppViewModel.UserTransaction?
) {
    model._userRecentTransactions.value = transactions.take(3)
    // A null latestPaid keeps the earlier last-purchased value instead of clearing it.
    if (latestPaid != null) {
        model._lastPurchasedSubscription.value = latestPaid
    }
}
