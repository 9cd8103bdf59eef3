/*
 * Stores the given year as the view model's current trending year.
 */
package com.example.ui

internal class TrendingYearUpdate(
    private val model: AppViewModel, private val currentYear: Int
) {
    fun update() {
        model._trendingCurrentYear.value = currentYear
    }
}
