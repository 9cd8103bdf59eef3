/*
 * Draws the broadcast card for one list index; clicking it fetches and selects content by that
 * item's url.
 */
package com.example.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.example.ui.AppViewModel
import com.example.ui.BroadcastItem

internal class BroadcastItemContent(
    private val items: List<BroadcastItem>,
    private val viewModel: AppViewModel,
) {
    @Composable
    fun invoke(lazyItemScope: LazyItemScope, index: Int) {
        val item = items[index]
        // Remembered per view model and item, so recomposition reuses the same click lambda.
        BroadcastItemCard(item, remember(viewModel, item) { { viewModel.fetchAndSelectContentByUrl(item.url) } })
    }
}
