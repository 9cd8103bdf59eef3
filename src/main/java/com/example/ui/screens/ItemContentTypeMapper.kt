/*
 * Turns a per-item content-type function into an index-based one through items[i].
 */
package com.example.ui.screens

class ItemContentTypeMapper(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<*>
) : Function1<Int, Any?> {
    override fun invoke(i: Int): Any? {
        return contentType.invoke(items[i])
    }
}
