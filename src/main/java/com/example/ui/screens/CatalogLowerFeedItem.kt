package com.example.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.example.data.ContentEntity
import com.example.ui.AppViewModel

class CatalogLowerFeedItem(
    private val items: List<ContentEntity>,
    private val viewModel: AppViewModel,
    private val favoriteContentIds: State<Set<Int>>,
) {
    @Composable
    fun invoke(
        scope: LazyItemScope,
        index: Int,
    ): Unit {
        // An index outside items throws here.
        val item = items[index]
        // Cached per viewModel and item, so this row keeps the same click object until one of them
        // changes.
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
