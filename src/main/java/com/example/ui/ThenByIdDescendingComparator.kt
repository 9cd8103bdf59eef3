/*
 * Wraps a comparator and breaks its ties by id, highest first.
 */
package com.example.ui

class ThenByIdDescendingComparator(
    private val previous: Comparator<CommentItem>,
) : Comparator<CommentItem> {
    override fun compare(
        o1: CommentItem,
        o2: CommentItem,
    ): Int {
        val first = previous.compare(o1, o2)
        if (first != 0) return first
        // Swapped arguments make larger ids sort first.
        return compareValues(o2.id, o1.id)
    }
}
