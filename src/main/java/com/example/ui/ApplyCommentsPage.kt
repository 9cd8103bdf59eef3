/*
 * Publishes a loaded page of comments with its has-more flag, then clears the more-comments
 * loading flag.
 */
package com.example.ui

internal fun AppViewModel.applyCommentsPage(
    updatedList: List<CommentItem>,
    hasMore: Boolean
) {
    _selectedContentComments.value = updatedList
    _hasMoreComments.value = hasMore
    _isLoadingMoreComments.value = false
}
