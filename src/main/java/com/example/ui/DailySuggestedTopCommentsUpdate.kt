/*
 * Publishes the top comments, then marks comment loading finished.
 */
package com.example.ui

internal fun AppViewModel.updateDailySuggestedTopComments(top3: List<CommentItem>) {
    _dailySuggestedTopComments.value = top3
    _isDailySuggestedCommentsLoading.value = false
}
