/*
 * Adds this item's comment id to the expanded set and clears the reply target; a repeated call
 * leaves the set unchanged.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState

import com.example.ui.CommentItem

internal class CommentExpandAndReplyClose(
    private val displayItem: CommentDisplayItem,
    private val expandedCommentIds: MutableState<Set<Int>>,
    private val replyingToComment: MutableState<CommentItem?>
) : () -> Unit {
    override fun invoke() {
        expandedCommentIds.value = expandedCommentIds.value + displayItem.comment.id
        replyingToComment.value = null
    }
}
