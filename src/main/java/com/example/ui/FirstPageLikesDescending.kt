/*
 * Orders comments by likesCount, most liked first, by comparing c2 against c1.
 */
package com.example.ui

internal class FirstPageLikesDescending : Comparator<CommentItem> {
    override fun compare(c1: CommentItem, c2: CommentItem): Int = c2.likesCount.compareTo(c1.likesCount)
}
