/*
 * Entries of a page-number strip: a numbered page or an ellipsis gap.
 */
package com.example.ui.screens

sealed class PageNumberItem {
    data class Page(val number: Int) : PageNumberItem()
    object Ellipsis : PageNumberItem()
}
