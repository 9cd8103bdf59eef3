/*
 * Sets the daily suggested post loading flag to true.
 */
package com.example.ui

internal fun AppViewModel.startDailySuggestedLoading() {
    _isDailySuggestedLoading.value = true
}
