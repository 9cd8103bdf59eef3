/*
 * Copies a texture view's current frame into a bitmap, or returns null when unavailable.
 */
package com.example.ui.components

import android.graphics.Bitmap
import android.view.TextureView

internal suspend fun captureActiveFrame(
    activeTextureView: TextureView?
): Bitmap? {
    return if (activeTextureView != null && activeTextureView.isAvailable) {
        // Sizes below 400×240 are raised, e.g. 300×500 becomes 400×500.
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
