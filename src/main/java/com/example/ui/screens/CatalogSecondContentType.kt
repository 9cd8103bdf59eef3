/*
 * Looks up the entity at an index and returns the content type the supplied function gives it.
 */
package com.example.ui.screens

import com.example.data.ContentEntity

private class CatalogSecondContentType(
    private val contentType: Function1<ContentEntity, Any?>,
    private val items: List<ContentEntity>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }
}
