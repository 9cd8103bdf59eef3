/*
 * Marks exclusive loading finished by setting its flag false.
 */
package com.example.ui

internal fun AppViewModel.stopExclusiveLoading() {
    _isExclusiveLoading.value = false
}
