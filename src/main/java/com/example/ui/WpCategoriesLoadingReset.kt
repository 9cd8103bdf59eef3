package com.example.ui

/**
 * Sets the view model's Wp categories loading flag to false when invoked.
 */
class WpCategoriesLoadingReset(private val viewModel: AppViewModel) {
    suspend operator fun invoke() { viewModel.isWpCategoriesLoading.value = false }
}
