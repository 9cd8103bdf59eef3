/*
 * Ends comments loading and sets that no more comment pages remain.
 */
package com.example.ui

internal fun AppViewModel.stopCommentsLoading() {
    _hasMoreComments.value = false
    _isCommentsLoading.value = false
}
