/*
 * Turns a per-item key function into an index-based one through items[i].
 */
package com.example.ui.screens

class ItemKeyMapper(
    private val key: Function1<Any?, Any?>,
    private val items: List<*>
) : Function1<Int, Any?> {
    override fun invoke(i: Int): Any? {
        return key.invoke(items[i])
    }
}
