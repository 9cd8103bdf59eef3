package com.example.ui.screens

/**
 * Returns null for every input; the argument is never read.
 */
object CatalogScreenFirstDefaultType : (Any?) -> Void? {
    override fun invoke(p1: Any?): Void? = null
}
