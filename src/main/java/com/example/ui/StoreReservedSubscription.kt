/*
 * Replaces the held reserved subscription; passing null clears it.
 */
package com.example.ui

internal fun AppViewModel.storeReservedSubscription(reserved: AppViewModel.ReservedSubscription?) {
    _reservedSubscription.value = reserved
}
