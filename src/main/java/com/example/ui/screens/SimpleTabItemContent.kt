/*
 * Draws a PostFeedCard for the ContentEntity at an index and marks it saved when its id is in
 * favoriteContentIds. Its select and wishlist-toggle actions are remembered per view model and
 * item.
 */
package com.example.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.example.data.ContentEntity
import com.example.ui.AppViewModel

class SimpleTabItemContent(
    private val items: List<ContentEntity>,
    private val viewModel: AppViewModel,
    private val favoriteContentIds: State<Set<Int>>
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        val onClick = remember(viewModel, item) { SelectContentAction(viewModel, item) }
        PostFeedCard(
            content         = item,
            onClick         = onClick,
            isSaved         = favoriteContentIds.value.contains(item.id),
            onToggleSave    = remember(viewModel, item) { ToggleWishlistAction(viewModel, item) }
        )
    }
}
