/*
 * Replaces the suggested contents value wholesale with the given list.
 */
package com.example.ui

internal fun AppViewModel.publishSuggestedContents(contents: List<com.example.data.ContentEntity>) {
    _suggestedContents.value = contents
}
