/*
 * Content-type function that returns null for every item, whatever its value.
 */
package com.example.ui.screens

object AdvancedTabNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
