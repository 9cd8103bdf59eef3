/*
 * Writes the final Korea, China and Japan trending lists into the view model in one call, and the
 * Korea list also fills the completed-Korea value.
 */
package com.example.ui

import com.example.data.ContentEntity

internal class TrendingResultsUpdate(
    private val model: AppViewModel, private val finalKorea: List<ContentEntity>,
    private val finalChina: List<ContentEntity>, private val finalJapan: List<ContentEntity>
) {
    fun update() {
        model._trendingKorea.value = finalKorea
        model._trendingKoreaCompleted.value = finalKorea
        model._trendingChina.value = finalChina
        model._trendingJapan.value = finalJapan
    }
}
