/*
 * Renders one catalog row for a lazy list. It takes the item at the given index and builds click
 * and favorite-toggle actions bound to the view model and that item. It then checks the item's id
 * against the favorite ids and hands all four values to PostFeedCard.
 */
package com.example.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.example.data.ContentEntity
import com.example.ui.AppViewModel

class CatalogFeedItem(
    private val items: List<ContentEntity>,
    private val viewModel: AppViewModel,
    private val favoriteContentIds: State<Set<Int>>,
) {
    @Composable
    fun invoke(
        scope: LazyItemScope,
        index: Int,
    ): Unit {
        // The row index must be within items, or this lookup throws.
        val item = items[index]
        // Because remember is keyed on viewModel and item, the same action is reused across
        // recompositions and rebuilt only when either key changes.
        val onClick =
            remember(viewModel, item) {
                SelectContentAction(
                    viewModel,
                    item,
                )
            }
        val isFavorite = catalogFavorites(favoriteContentIds).contains(item.id)
        val onFavoriteToggle =
            remember(viewModel, item) {
                ToggleWishlistAction(
                    viewModel,
                    item,
                )
            }
        PostFeedCard(item, onClick, isFavorite, onFavoriteToggle)
    }
}
