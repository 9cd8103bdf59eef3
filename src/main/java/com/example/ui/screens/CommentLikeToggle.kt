/*
 * Passes a comment id to the view model's like toggle.
 */
package com.example.ui.screens

import com.example.ui.AppViewModel

internal class CommentLikeToggle(
    private val viewModel: AppViewModel
) : (Int) -> Unit {
    override fun invoke(commentId: Int) {
        viewModel.toggleLikeComment(commentId)
    }
}
