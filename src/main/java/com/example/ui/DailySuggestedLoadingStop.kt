/*
 * Marks daily suggested loading finished by setting its flag false.
 */
package com.example.ui

internal fun AppViewModel.stopDailySuggestedLoading() {
    _isDailySuggestedLoading.value = false
}
