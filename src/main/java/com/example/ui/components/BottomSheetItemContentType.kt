/*
 * Looks up the item at an index and returns its contentType result.
 */
package com.example.ui.components

private class BottomSheetItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
