/*
 * Ends a failed comment submission by clearing the submitting flag, then reporting false with a
 * message embedding code.
 */
package com.example.ui

internal fun AppViewModel.submitCommentFailureWithCode(onResult: (Boolean, String) -> Unit, code: Int) {
    _isSubmittingComment.value = false
    onResult(false, "ارسال دیدگاه با خطا مواجه شد ($code). لطفاً دوباره تلاش کنید.")
}
