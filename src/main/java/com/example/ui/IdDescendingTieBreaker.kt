/*
 * Wraps a comparator so that ties under it are broken by id, with the larger id first.
 */
package com.example.ui

import com.example.data.ContentEntity

import kotlin.comparisons.compareValues

internal class IdDescendingTieBreaker(private val previous: Comparator<ContentEntity>) : Comparator<ContentEntity> {
    override fun compare(a: ContentEntity, b: ContentEntity): Int {
        val primary = previous.compare(a, b)
        // Arguments are swapped to sort descending: if ids 7 and 3 tie, 7 sorts first.
        return if (primary != 0) primary else compareValues(b.id, a.id)
    }
}
