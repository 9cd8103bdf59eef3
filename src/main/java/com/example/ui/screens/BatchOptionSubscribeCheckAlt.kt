package com.example.ui.screens

import androidx.compose.runtime.MutableState

import com.example.ui.AppViewModel
import com.example.ui.components.BatchDownloadOption

// Activates the batch download option only after login and subscription are confirmed.
internal class BatchOptionSubscribeCheckAlt(
    private val viewModel: AppViewModel,
    private val opt: BatchDownloadOption,
    private val activeBatchOption: MutableState<BatchDownloadOption?>
) {
    suspend operator fun invoke() {
        // Same check as the other variant; a failed check leaves the active option untouched.
        if (viewModel.verifyLoginAndSubscription()) {
            activeBatchOption.value = opt
        }
    }
}
