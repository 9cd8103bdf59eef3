/*
 * Publishes the updated user as the view model's current user when invoked.
 */
package com.example.ui

import com.example.data.UserEntity

class SubscriptionRefresher(private val viewModel: AppViewModel, private val updatedUser: UserEntity) {
    suspend operator fun invoke() { viewModel._currentUser.value = updatedUser }
}
