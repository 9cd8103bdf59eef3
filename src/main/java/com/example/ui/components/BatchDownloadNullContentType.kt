/*
 * Ignores its argument and returns null as the content type.
 */
package com.example.ui.components

private object BatchDownloadNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
