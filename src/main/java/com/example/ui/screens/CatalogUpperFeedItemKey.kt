/*
 * Returns the key of the item at a list index, via the supplied key function.
 */
package com.example.ui.screens

import com.example.data.ContentEntity

class CatalogUpperFeedItemKey(
    private val key: (ContentEntity) -> Any,
    private val items: List<ContentEntity>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
