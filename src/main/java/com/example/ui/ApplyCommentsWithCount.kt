/*
 * Publishes the comment list and the has-more flag, then ends the initial comments loading state.
 */
package com.example.ui

internal fun AppViewModel.applyCommentsWithCount(
    updatedList: List<CommentItem>,
    parsedComments: List<CommentItem>,
    hasMore: Boolean
) {
    _selectedContentComments.value = updatedList
    // The total comes from parsedComments, so it can differ from the size of updatedList.
    _totalCommentsCount.value = parsedComments.size
    _hasMoreComments.value = hasMore
    _isCommentsLoading.value = false
}
