/*
 * Makes this display item's comment the target of the shared reply state when invoked with an
 * index.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState

import com.example.ui.CommentItem

internal class CommentReplyOpen(
    private val displayItem: CommentDisplayItem,
    private val replyingToComment: MutableState<CommentItem?>
) : (Int) -> Unit {
    override fun invoke(index: Int) {
        replyingToComment.value = displayItem.comment
    }
}
