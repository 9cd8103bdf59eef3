/*
 * Clears the coming-soon loading flag once that load is done.
 */
package com.example.ui

internal fun AppViewModel.finishComingSoonLoading() {
    _isComingSoonLoading.value = false
}
