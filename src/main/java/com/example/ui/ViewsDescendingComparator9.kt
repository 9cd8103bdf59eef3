package com.example.ui

import com.example.data.ContentEntity

import kotlin.comparisons.compareValues

internal class ViewsDescendingComparator9<T> : java.util.Comparator<T> {
    /**
     * b is compared before a, so higher view counts sort first; non-ContentEntity elements throw.
     */
    override fun compare(a: T, b: T): Int =
        compareValues((b as ContentEntity).views, (a as ContentEntity).views)
}
