/*
 * Orders content by views from highest to lowest by comparing b before a, so compareValues places
 * null views last.
 */
package com.example.ui

import com.example.data.ContentEntity

import kotlin.comparisons.compareValues

class ViewsDescendingComparator : Comparator<ContentEntity> {
    override fun compare(a: ContentEntity, b: ContentEntity): Int {
        return compareValues(b.views, a.views)
    }
}
