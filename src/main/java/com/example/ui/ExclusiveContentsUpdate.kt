/*
 * Replaces the exclusive contents with the given list as-is.
 */
package com.example.ui

import com.example.data.ContentEntity

internal fun AppViewModel.updateExclusiveContents(list: List<ContentEntity>) {
    _exclusiveContents.value = list
}
