/*
 * Renders one genre card of a lazy grid by index and wires its click to the view model.
 */
package com.example.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.example.data.WpCategoryItem
import com.example.ui.AppViewModel

internal class GenresGridItemContent(private val items: List<Any>, private val viewModel: AppViewModel) {
  @Composable
  fun invoke(itemScope: LazyGridItemScope, index: Int) {
    // Every item must be a WpCategoryItem; any other type throws a ClassCastException.
    val item = items.get(index) as WpCategoryItem
    val onClick = remember(viewModel, item) { GenreCardClickAction(viewModel, item) }
    GenreCardItem(item, onClick)
  }
}
