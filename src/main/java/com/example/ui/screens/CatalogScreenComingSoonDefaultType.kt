/*
 * A function that ignores its argument and always returns null.
 */
package com.example.ui.screens

object CatalogScreenComingSoonDefaultType : (Any?) -> Void? {
    override fun invoke(item: Any?): Void? = null
}
