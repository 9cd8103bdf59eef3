/*
 * Returns the key the supplied function gives the entity at an index, which must be in range.
 */
package com.example.ui.screens

import com.example.data.ContentEntity

private class CatalogSecondItemKey(
    private val key: Function1<ContentEntity, Any>,
    private val items: List<ContentEntity>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return key.invoke(items[index])
    }
}
