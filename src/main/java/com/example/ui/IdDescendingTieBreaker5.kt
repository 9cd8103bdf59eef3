package com.example.ui

import com.example.data.ContentEntity

import kotlin.comparisons.compareValues

internal class IdDescendingTieBreaker5<T>(private val previous: java.util.Comparator<T>) : java.util.Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val primary = previous.compare(a, b)
        // Only when previous reports a tie, the larger id sorts first, giving a fixed order for
        // equal keys.
        return if (primary != 0) primary else compareValues((b as ContentEntity).id, (a as ContentEntity).id)
    }
}
