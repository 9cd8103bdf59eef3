package com.example.ui.components

import android.graphics.Bitmap
import android.view.TextureView

internal suspend fun captureActiveFrame(
    activeTv: TextureView?
): Bitmap? {
    // Returns null if the view is missing, its surface isn't ready, or getBitmap throws.
    return if (activeTv != null && activeTv.isAvailable) {
        val width = activeTv.width.coerceAtLeast(400)
        val height = activeTv.height.coerceAtLeast(240)
        try {
            activeTv.getBitmap(width, height)
        } catch (e: Throwable) {
            null
        }
    } else {
        null
    }
}
