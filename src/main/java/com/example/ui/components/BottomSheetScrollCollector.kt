/*
 * Copies each emitted pair into the view model: first as the latest comments scroll index, then
 * second as its offset.
 */
package com.example.ui.components

import com.example.ui.AppViewModel
import kotlinx.coroutines.flow.FlowCollector

internal class BottomSheetScrollCollector(
    private val viewModel: AppViewModel,
) : FlowCollector<Pair<Int, Int>> {
    override suspend fun emit(value: Pair<Int, Int>) {
        viewModel.setLatestCommentsScrollIndex(value.first)
        viewModel.setLatestCommentsScrollOffset(value.second)
    }
}
