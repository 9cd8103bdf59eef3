/*
 * Turns a per-item content-type function into an index-based one over a fixed item list.
 */
package com.example.ui.screens

import com.example.ui.BroadcastItem

private class BroadcastContentType(
    private val contentType: Function1<BroadcastItem, Any?>,
    private val items: List<BroadcastItem>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }
}
