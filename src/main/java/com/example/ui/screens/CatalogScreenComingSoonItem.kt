/*
 * Renders one coming-soon row. It passes ComingSoonCard the item at the index, whether favoriteIds
 * holds that item's id, and click and wishlist actions that are each bound to that item.
 */
package com.example.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.example.data.ContentEntity

class CatalogScreenComingSoonItem(
    private val items: List<ContentEntity>,
    private val onItemClick: (ContentEntity) -> Unit,
    private val onWishlistClick: (ContentEntity) -> Unit,
    private val favoriteIds: State<Set<Int>>,
) {
    @Composable
    fun invoke(
        scope: LazyItemScope,
        index: Int,
    ): Unit {
        // An index outside items throws.
        val item = items[index]
        val isFavorite = comingSoonFavorites(favoriteIds).contains(item.id)
        // Keyed on the callback and the item, so the bound action survives recompositions and is
        // rebuilt only when either of them changes.
        val itemClick = remember(onItemClick, item) {
                CatalogScreenComingSoonItemClick(onItemClick, item)
            }
        val wishlistClick = remember(onWishlistClick, item) {
                CatalogScreenComingSoonWishlistClick(onWishlistClick, item)
            }
        ComingSoonCard(item, isFavorite, itemClick, wishlistClick)
    }
}
