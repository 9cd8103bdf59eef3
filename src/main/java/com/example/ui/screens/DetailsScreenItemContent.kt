/*
 * Renders one row of a lazy comment list: the comment card at the given index and, when that
 * comment is the current reply target, an indented reply form below it. The reply target and
 * expanded ids are owned by the caller and changed only through the callbacks passed down here, so
 * all rows share them.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.example.data.ContentEntity
import com.example.ui.AppViewModel
import com.example.ui.CommentItem

@Composable
fun LazyItemScope.DetailsScreenItemContent(
    index: Int,
    items: List<CommentDisplayItem>,
    highlightCommentId: Int?,
    viewModel: AppViewModel,
    contentDetails: State<ContentEntity?>,
    likedCommentIds: State<Set<Int>>,
    replyingToComment: MutableState<CommentItem?>,
    expandedCommentIds: MutableState<Set<Int>>
) {
    // The index must be within items; an out-of-range index throws.
    val item = items[index]
    
    Column {
        // The content id falls back to 0 while details are null. Tapping reply on the selected
        // comment clears the target, and tapping it on any other comment switches to that one, so
        // at most one form is open.
        CommentCardItem(
            item = item,
            currentContentId = contentDetails.value?.id ?: 0,
            isLiked = likedCommentIds.value.contains(item.comment.id),
            isHighlighted = highlightCommentId != null && item.comment.id == highlightCommentId,
            handleLikeToggle = { commentId -> viewModel.toggleLikeComment(commentId) },
            onReplyToggle = { _ ->
                replyingToComment.value =
                    if (replyingToComment.value?.id == item.comment.id) null else item.comment
            },
            onExpandToggle = CommentExpandToggle(expandedCommentIds)
        )
        
        // Depth 1 gives 16 + 16 = 32dp of start padding, and depth 5 is capped to 3, giving 64dp.
        if (replyingToComment.value?.id == item.comment.id) {
            // Reply form is indented with the comment, capped at three levels
            Box(
                modifier = Modifier.padding(start = (16 + (minOf(item.depth, 3) * 16)).dp)
            ) {
                // Cancel and submit receive the same shared states the card uses, so closing the
                // form here updates every row.
                CommentInputForm(
                    currentContentId = contentDetails.value?.id ?: 0,
                    viewModel = viewModel,
                    replyingToCommentId = item.comment.id,
                    replyingToAuthor = item.comment.authorName,
                    onCancel = CommentReplyClose(replyingToComment),
                    onSubmit = CommentExpandAndReplyClose(item, expandedCommentIds, replyingToComment)
                )
            }
        }
    }
}
