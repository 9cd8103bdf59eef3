/*
 * Converts WebView load progress (0 to 100) into a 0f to 1f value in shared Compose state, for
 * example 45 becomes 0.45f, and clears the shared loading flag once progress reaches 100.
 */
package com.example.ui.components

import android.webkit.WebChromeClient
import android.webkit.WebView

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

internal class PaymentProgressChromeClient(
    private val progressState: MutableFloatState,
    private val isLoadingState: MutableState<Boolean>
) : WebChromeClient() {
    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        progressState.floatValue = newProgress / 100f
        if (newProgress >= 100) {
            isLoadingState.value = false
        }
    }
}
