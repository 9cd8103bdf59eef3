/*
 * Draws the item at a given index as a CompactCommentCard wired to call selectContent for it.
 */
package com.example.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.example.ui.AppViewModel
import com.example.ui.SiteCommentItem

internal class SectionItemContent(
    private val items: List<SiteCommentItem>,
    private val viewModel: AppViewModel,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // The remembered handler passes postId plus 10000, then 2, then item.id.
        CompactCommentCard(item, remember(viewModel, item) { { viewModel.selectContent(item.postId + 10000, 2, item.id) } })
    }
}
