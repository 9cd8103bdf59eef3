package com.example.ui.screens

import com.example.data.ContentEntity
import com.example.ui.AppViewModel

internal class SelectContentAction(
    private val viewModel: AppViewModel,
    private val item: ContentEntity
) : () -> Unit {
    /**
     * Only the item's id reaches the view model.
     */
    override fun invoke() = viewModel.selectContent(item.id)
}
