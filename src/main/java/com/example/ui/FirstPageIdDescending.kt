/*
 * Orders comments by id, largest first, by comparing c2 against c1.
 */
package com.example.ui

internal class FirstPageIdDescending : Comparator<CommentItem> {
    override fun compare(c1: CommentItem, c2: CommentItem): Int = c2.id.compareTo(c1.id)
}
