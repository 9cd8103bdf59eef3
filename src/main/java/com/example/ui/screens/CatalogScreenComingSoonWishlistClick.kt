/*
 * Binds one item to a wishlist-click callback, so the pair can be passed as a no-argument action.
 */
package com.example.ui.screens

import com.example.data.ContentEntity

internal class CatalogScreenComingSoonWishlistClick(
    private val onWishlistClick: (ContentEntity) -> Unit,
    private val item: ContentEntity,
) : () -> Unit {
    override fun invoke() {
        onWishlistClick(item)
    }
}
