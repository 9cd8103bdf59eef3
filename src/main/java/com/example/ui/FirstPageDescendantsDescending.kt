/*
 * Orders comments by descendant count, largest first, using what getDescendantsCount returns for
 * each id from childrenMap.
 */
package com.example.ui

internal class FirstPageDescendantsDescending(
    private val childrenMap: Map<Int, List<CommentItem>>
) : Comparator<CommentItem> {
    /**
     * Comparing c2 before c1 reverses the order, so a comment with 5 descendants comes before one
     * with 2.
     */
    override fun compare(c1: CommentItem, c2: CommentItem): Int =
        getDescendantsCount(childrenMap, c2.id).compareTo(getDescendantsCount(childrenMap, c1.id))
}
