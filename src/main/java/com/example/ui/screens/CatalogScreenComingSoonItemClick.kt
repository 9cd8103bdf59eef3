/*
 * Binds one item to an item-click callback, so the pair can be passed as a no-argument action.
 */
package com.example.ui.screens

import com.example.data.ContentEntity

internal class CatalogScreenComingSoonItemClick(
    private val onItemClick: (ContentEntity) -> Unit,
    private val item: ContentEntity,
) : () -> Unit {
    override fun invoke() {
        onItemClick(item)
    }
}
