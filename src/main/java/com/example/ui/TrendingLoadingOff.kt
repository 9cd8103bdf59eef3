/*
 * Clears the view model's trending loading flag when update is called.
 */
package com.example.ui

internal class TrendingLoadingOff(
    private val model: AppViewModel
) {
    fun update() {
        model._isTrendingLoading.value = false
    }
}
