/*
 * Clears the suggested-content loading flag by setting it to false.
 */
package com.example.ui

internal fun AppViewModel.stopSuggestedLoading() {
    _isSuggestedLoading.value = false
}
