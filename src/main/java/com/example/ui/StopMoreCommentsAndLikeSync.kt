/*
 * Clears both the more-comments loading flag and the like-syncing flag together.
 */
package com.example.ui

internal fun AppViewModel.stopMoreCommentsAndLikeSync() {
    _isLoadingMoreComments.value = false
    _isSyncingLikes.value = false
}
