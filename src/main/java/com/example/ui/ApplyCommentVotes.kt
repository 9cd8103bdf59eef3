/*
 * Stores the server vote count for one comment in the likes cache, then assigns new copies of all
 * three comment lists in which only entries with that id carry the new likesCount.
 */
package com.example.ui

internal fun AppViewModel.applyCommentVotes(commentId: Int, serverVotes: Int) {
    commentLikesCache[commentId] = serverVotes
    _selectedContentComments.value = _selectedContentComments.value.map {
        if (it.id == commentId) it.copy(likesCount = serverVotes) else it
    }
    _dailySuggestedTopComments.value = _dailySuggestedTopComments.value.map {
        if (it.id == commentId) it.copy(likesCount = serverVotes) else it
    }
    _latestSiteComments.value = _latestSiteComments.value.map {
        if (it.id == commentId) it.copy(likesCount = serverVotes) else it
    }
}
