/*
 * Shows the pending comments as the whole list: the total is their count, no more pages are
 * offered, and loading ends.
 */
package com.example.ui

internal fun AppViewModel.showPendingComments(
    pendingComments: List<CommentItem>
) {
    _selectedContentComments.value = pendingComments
    _totalCommentsCount.value = pendingComments.size
    _hasMoreComments.value = false
    _isCommentsLoading.value = false
}
