/*
 * Picks a texture view from three sources and copies its current frame into a bitmap, yielding
 * null when none is available or the copy throws.
 */
package com.example.ui.components

import android.graphics.Bitmap
import android.view.TextureView
import androidx.media3.ui.PlayerView
import kotlin.jvm.internal.Ref

internal suspend fun captureFrame(
    resolvedTextureView: Ref.ObjectRef<TextureView>,
    previewTextureView: androidx.compose.runtime.MutableState<TextureView?>,
    previewPlayerView: androidx.compose.runtime.MutableState<PlayerView?>
): Bitmap? {
    // The resolved reference wins, then the stored preview view, then the player view's surface if
    // it is a texture view.
    val activeTextureView = resolvedTextureView.element
        ?: previewTextureView.value
        ?: (previewPlayerView.value?.videoSurfaceView as? TextureView)

    return if (activeTextureView != null && activeTextureView.isAvailable) {
        val width = activeTextureView.width.coerceAtLeast(400)
        val height = activeTextureView.height.coerceAtLeast(240)
        try {
            activeTextureView.getBitmap(width, height)
        } catch (e: Throwable) {
            null
        }
    } else {
        null
    }
}
