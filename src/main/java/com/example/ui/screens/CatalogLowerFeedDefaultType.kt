/*
 * A function that ignores its argument and always returns null.
 */
package com.example.ui.screens

object CatalogLowerFeedDefaultType : (Any?) -> Void? {
    override fun invoke(item: Any?): Void? = null
}
