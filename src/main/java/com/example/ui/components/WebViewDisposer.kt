/*
 * Disposal result that stops and destroys the held WebView, then sets the reference to null, so a
 * later dispose finds null and does nothing. Exceptions are only printed.
 */
package com.example.ui.components

import android.webkit.WebView

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class WebViewDisposer(private val webViewRef: MutableState<WebView?>) : DisposableEffectResult {
    override fun dispose() {
        try {
            webViewRef.value?.stopLoading()
            webViewRef.value?.destroy()
            webViewRef.value = null
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
