/*
 * Maps an index to contentType of items[index]; out-of-range indices throw.
 */
package com.example.ui.screens

class AdvancedTabItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
