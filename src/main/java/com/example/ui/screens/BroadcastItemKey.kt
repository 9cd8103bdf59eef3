/*
 * Turns a per-item key function into an index-based one; an out-of-range index throws.
 */
package com.example.ui.screens

import com.example.ui.BroadcastItem

private class BroadcastItemKey(
    private val key: Function1<BroadcastItem, Any>,
    private val items: List<BroadcastItem>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return key.invoke(items[index])
    }
}
