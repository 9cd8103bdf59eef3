/*
 * A key function that returns null for every item it gets.
 */
package com.example.ui.screens

object NullItemKey : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
