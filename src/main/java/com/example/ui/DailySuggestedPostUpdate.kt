package com.example.ui

import com.example.data.ContentEntity

/**
 * Publishes the chosen post; null clears the suggestion.
 */
internal fun AppViewModel.updateDailySuggestedPost(chosenPost: ContentEntity?) {
    _dailySuggestedPost.value = chosenPost
}
