/*
 * Clears the comment being replied to by setting the shared reply state to null.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState

import com.example.ui.CommentItem

internal class CommentReplyClose(
    private val replyingToComment: MutableState<CommentItem?>
) : () -> Unit {
    override fun invoke() {
        replyingToComment.value = null
    }
}
