/*
 * Returns the content type of the item at a list index; an index outside items throws.
 */
package com.example.ui.screens

import com.example.data.ContentEntity

class CatalogScreenComingSoonItemContentType(
    private val contentType: (ContentEntity) -> Any?,
    private val items: List<ContentEntity>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
