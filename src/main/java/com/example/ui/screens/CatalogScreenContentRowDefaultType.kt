/*
 * A function that ignores its argument and always returns null.
 */
package com.example.ui.screens

object CatalogScreenContentRowDefaultType : (Any?) -> Void? {
    override fun invoke(item: Any?): Void? = null
}
