/*
 * Locates the preview player's texture view, stores it in the shared reference and, when found,
 * also in the preview state.
 */
package com.example.ui.components

import android.view.TextureView
import androidx.media3.ui.PlayerView
import kotlin.jvm.internal.Ref

internal suspend fun resolveTextureView(
    resolvedTextureView: Ref.ObjectRef<TextureView>,
    previewPlayerView: androidx.compose.runtime.MutableState<PlayerView?>,
    previewTextureView: androidx.compose.runtime.MutableState<TextureView?>
) {
    resolvedTextureView.element = (previewPlayerView.value?.videoSurfaceView as? TextureView)
        ?: previewPlayerView.value.findTextureView()
    // A null result leaves the previous preview state untouched.
    resolvedTextureView.element?.let { found ->
        previewTextureView.value = found
    }
}
