/*
 * Ends a comment submission that failed to connect: clears the submitting flag, then reports false
 * with a message.
 */
package com.example.ui

internal fun AppViewModel.submitCommentNetworkFailure(onResult: (Boolean, String) -> Unit) {
    _isSubmittingComment.value = false
    onResult(false, "خطا در برقراری ارتباط. لطفاً اتصال اینترنت خود را بررسی کنید.")
}
