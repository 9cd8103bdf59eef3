/*
 * Resets the signed-in user, recent transactions and both subscription values on the view model,
 * then navigates to the catalog screen.
 */
package com.example.ui

class LogoutResetState(
    private val model: AppViewModel
) {
  suspend operator fun invoke() {
    model._currentUser.value = null
    model._userRecentTransactions.value = emptyList()
    model._lastPurchasedSubscription.value = null
    model._reservedSubscription.value = null
    model.navigateTo(Screen.Catalog)
  }
}
