/*
 * Completes a comment submission: clears the submitting flag, shows the new comment if its post is
 * open, then reports success through onResult.
 */
package com.example.ui

class CommentSubmitCompletion(private val viewModel: AppViewModel, private val postId: Int, private val realPostId: Int, private val newComment: CommentItem, private val onResult: (Boolean, String) -> Unit) {
    suspend operator fun invoke() {
        viewModel._isSubmittingComment.value = false

        // Only update list if we are currently looking at THIS post's comments
        if (viewModel.currentCommentsPostId == postId || (viewModel.currentCommentsPostId == realPostId)) {
            // A new list with the comment prepended is assigned, so the comment appears first.
            viewModel._selectedContentComments.value = listOf(newComment) + viewModel._selectedContentComments.value
        }

        onResult(
            true,
            "دیدگاه شما با موفقیت ثبت شد و پس از بررسی منتشر می\u200cشود."
        )
    }
}
