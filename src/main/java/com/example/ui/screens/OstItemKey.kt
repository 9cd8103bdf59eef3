/*
 * Maps a list index to a key by calling key with that index and its item.
 */
package com.example.ui.screens

internal class OstItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(i, items[i])
}
