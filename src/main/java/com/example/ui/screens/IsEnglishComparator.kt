/*
 * Sorts prepared subtitles with non-English first, because isEnglish maps false to 0 and true to
 * 1.
 */
package com.example.ui.screens

import kotlin.comparisons.compareValues

class IsEnglishComparator : Comparator<PreparedSub> {
    override fun compare(o1: PreparedSub, o2: PreparedSub): Int = compareValues(if (o1.isEnglish) 1 else 0, if (o2.isEnglish) 1 else 0)
}
