/*
 * Gives null for any item, ignoring its argument entirely.
 */
package com.example.ui.components

private object SectionNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
