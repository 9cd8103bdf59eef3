package com.example.ui.screens

import com.example.data.ContentEntity
import com.example.ui.AppViewModel

internal class ToggleWishlistAction(
    private val viewModel: AppViewModel,
    private val item: ContentEntity
) : () -> Unit {
    /**
     * Passes the id and the whole entity to toggleWishlist. Acts on the item held at construction,
     * not on later list contents.
     */
    override fun invoke() = viewModel.toggleWishlist(item.id, item)
}
