package com.example.ui.screens

import com.example.data.ContentEntity
import com.example.ui.AppViewModel

internal class SelectContentAction(
    private val viewModel: AppViewModel,
    private val item: ContentEntity
) : () -> Unit {
    /**
     * Only the item's id reaches the view model. Acts on the item held at construction, not on
     * later list contents.
     */
    override fun invoke() = viewModel.selectContent(item.id)
}
