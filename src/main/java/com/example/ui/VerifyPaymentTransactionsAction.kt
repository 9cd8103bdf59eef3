/*
 * Publishes up to three recent transactions and always replaces the reserved subscription state.
 */
package com.example.ui

internal fun AppViewModel.verifyPaymentTransactionsAction(
    transactions: List<AppViewModel.UserTransaction>,
    reserved: AppViewModel.ReservedSubscription?
) {
    // An empty list keeps the previous recent transactions. For example, a list of five shows its
    // first three.
    if (transactions.isNotEmpty()) {
        _userRecentTransactions.value = transactions.take(3)
    }
    _reservedSubscription.value = reserved
}
