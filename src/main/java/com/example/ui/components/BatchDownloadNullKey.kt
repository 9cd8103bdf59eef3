/*
 * Ignores its argument and returns null as the key.
 */
package com.example.ui.components

private object BatchDownloadNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
