/*
 * Stores the fetched Wp category list as the view model's categories when invoked.
 */
package com.example.ui

import com.example.data.WpCategoryItem

class WpCategoriesRefresher(private val viewModel: AppViewModel, private val fetched: List<WpCategoryItem>) {
    suspend operator fun invoke() { viewModel.wpCategories.value = fetched }
}
