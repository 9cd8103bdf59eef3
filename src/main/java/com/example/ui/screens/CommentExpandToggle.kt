/*
 * Flips one comment id in the expanded set, removing it if present and adding it otherwise; each
 * call assigns a new set.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState

internal class CommentExpandToggle(
    private val expandedCommentIds: MutableState<Set<Int>>
) : (Int) -> Unit {
    override fun invoke(commentId: Int) {
        val isExpanded = expandedCommentIds.value.contains(commentId)
        expandedCommentIds.value = if (isExpanded) {
            expandedCommentIds.value - commentId
        } else {
            expandedCommentIds.value + commentId
        }
    }
}
