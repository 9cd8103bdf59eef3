/*
 * Maps an index to key of items[index]; out-of-range indices throw.
 */
package com.example.ui.screens

class SimpleTabItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
