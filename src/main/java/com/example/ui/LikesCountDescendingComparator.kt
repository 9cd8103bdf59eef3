/*
 * Orders comments by likesCount, highest first, by comparing o2 before o1.
 */
package com.example.ui

class LikesCountDescendingComparator : Comparator<CommentItem> {
    override fun compare(
        o1: CommentItem,
        o2: CommentItem,
    ): Int = compareValues(o2.likesCount, o1.likesCount)
}
