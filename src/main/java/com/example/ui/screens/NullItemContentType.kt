/*
 * A content-type function that returns null for every item.
 */
package com.example.ui.screens

object NullItemContentType : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
