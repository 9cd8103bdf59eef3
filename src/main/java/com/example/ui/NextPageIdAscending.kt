/*
 * Orders comments by id, smallest first, so id 3 sorts before id 7.
 */
package com.example.ui

internal class NextPageIdAscending : Comparator<CommentItem> {
    override fun compare(c1: CommentItem, c2: CommentItem): Int = c1.id.compareTo(c2.id)
}
