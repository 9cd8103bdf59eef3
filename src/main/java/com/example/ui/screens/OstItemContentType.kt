package com.example.ui.screens

/**
 * Returning null gives every item the same content type.
 */
internal class OstItemContentType(
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        // The item is read only for its index check; no content type is given.
        items[i]
        return null
    }
}
