/*
 * Holds precomputed countdown display texts and flags describing an item's release status.
 */
package com.example.utils

data class CountdownInfo(
    val daysRemaining: Long?,
    val targetDateDisplay: String,
    val badgeText: String,
    val statusText: String,
    val isReleased: Boolean,
    val isToday: Boolean,
    val rawNotification: String
) {
    /**
     * True only when no day count exists and the item is not released, e.g. daysRemaining null
     * with isReleased false.
     */
    val isUnknown: Boolean get() = daysRemaining == null && !isReleased
}
