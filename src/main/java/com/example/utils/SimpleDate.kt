package com.example.utils

import java.util.Calendar
import java.util.GregorianCalendar
import java.util.TimeZone

/**
 * A Gregorian calendar date without time (java.time needs API 26; minSdk is 24).
 */
class SimpleDate private constructor(val year: Int, val monthValue: Int, val dayOfMonth: Int) {

    // Days since 1970-01-01, counted in UTC so daylight saving never shifts a day.
    private val epochDay: Long
        get() = GregorianCalendar(UTC).apply {
            clear()
            set(year, monthValue - 1, dayOfMonth)
        }.timeInMillis / MILLIS_PER_DAY

    fun plusDays(days: Long): SimpleDate = fromEpochDay(epochDay + days)

    /** Days from this date to [other]; positive when [other] is later. */
    fun daysBetween(other: SimpleDate): Long = other.epochDay - epochDay

    companion object {
        private const val MILLIS_PER_DAY = 86_400_000L
        private val UTC = TimeZone.getTimeZone("UTC")

        fun now(): SimpleDate {
            val c = Calendar.getInstance()
            return SimpleDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH))
        }

        /** Throws IllegalArgumentException for an impossible date such as 2026-02-31. */
        fun of(year: Int, month: Int, day: Int): SimpleDate {
            val c = GregorianCalendar(UTC).apply {
                isLenient = false
                clear()
                set(year, month - 1, day)
            }
            c.timeInMillis // validates the fields
            return SimpleDate(year, month, day)
        }

        private fun fromEpochDay(day: Long): SimpleDate {
            val c = GregorianCalendar(UTC).apply { timeInMillis = day * MILLIS_PER_DAY }
            return SimpleDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH))
        }
    }
}
