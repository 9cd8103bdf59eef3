/*
 * Replaces the coming-soon list wholesale; the caller supplies the ordering.
 */
package com.example.ui

import com.example.data.ContentEntity

internal fun AppViewModel.publishComingSoon(sortedList: List<ContentEntity>) {
    _comingSoonContents.value = sortedList
}
