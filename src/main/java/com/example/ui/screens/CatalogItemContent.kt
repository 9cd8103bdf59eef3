/*
 * Draws the catalog card for one list index, marking it saved when its id is in the shared
 * favorite-ids state.
 */
package com.example.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.example.data.ContentEntity
import com.example.ui.AppViewModel

private class CatalogItemContent(
    private val items: List<ContentEntity>,
    private val viewModel: AppViewModel,
    private val favoriteContentIds: State<Set<Int>>,
) {
    @Composable
    fun invoke(lazyItemScope: LazyItemScope, index: Int) {
        val item = items[index]
        // Clicking selects the content by id; the lambda is remembered per view model and item.
        val onClick = remember(viewModel, item) { { viewModel.selectContent(item.id) } }
        // Reading the state's value during composition makes this item recompose when the
        // favorites set changes.
        val isWishlisted = favoriteContentIds.value.contains(item.id)
        PostFeedCard(
            content = item,
            onClick = onClick,
            isSaved = isWishlisted,
            onToggleSave = remember(viewModel, item) { { viewModel.toggleWishlist(item.id, item) } },
        )
    }
}
