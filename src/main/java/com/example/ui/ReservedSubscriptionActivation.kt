/*
 * Applies a reserved subscription to the view model's state, keeps at most three transactions, and
 * reports success through the optional callback.
 */
package com.example.ui

class ReservedSubscriptionActivation(
    private val model: AppViewModel,
    private val updatedReserved: AppViewModel.ReservedSubscription,
    private val transactions: List<AppViewModel.UserTransaction>,
    private val onComplete: ((Boolean, String) -> Unit)?
) {
    operator fun invoke() {
        model._reservedSubscription.value = updatedReserved
        if (transactions.isNotEmpty()) {
            // take(3) keeps the first three entries; an empty list leaves the previously published
            // recent transactions unchanged.
            model._userRecentTransactions.value = transactions.take(3)
        }
        // The message reflects the current user's remaining days; a null user or 0 days selects
        // the generic message.
        val addedDays = model._currentUser.value?.subscriptionDaysRemaining ?: 0
        val successMessage = if (addedDays > 0) {
            "اشتراک رزرو شده با موفقیت فعال و به اعتبار حساب شما افزوده شد ($addedDays روز)."
        } else {
            "درخواست فعال‌سازی اشتراک رزرو با موفقیت انجام شد."
        }
        onComplete?.invoke(true, successMessage)
    }
}
