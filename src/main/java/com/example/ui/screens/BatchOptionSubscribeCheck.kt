package com.example.ui.screens

import androidx.compose.runtime.MutableState

import com.example.ui.AppViewModel
import com.example.ui.components.BatchDownloadOption

// Activates the batch download option only after login and subscription are confirmed.
internal class BatchOptionSubscribeCheck(
    private val viewModel: AppViewModel,
    private val opt: BatchDownloadOption,
    private val activeBatchOption: MutableState<BatchDownloadOption?>
) {
    suspend operator fun invoke() {
        // Suspends until verification returns; on false the active option keeps its previous
        // value, even null.
        if (viewModel.verifyLoginAndSubscription()) {
            activeBatchOption.value = opt
        }
    }
}
