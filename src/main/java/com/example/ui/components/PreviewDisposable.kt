/*
 * Undoes a preview when its Compose effect is disposed. It detaches the player from the preview
 * PlayerView, then restores the volume and position given at construction, and resumes playback on
 * the shared ExoPlayer.
 */
package com.example.ui.components

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView

class PreviewDisposable(
    private val exoPlayer: ExoPlayer,
    private val originalVolume: Float,
    private val originalPositionMs: Long,
    private val previewPlayerView: MutableState<PlayerView?>

) : androidx.compose.runtime.DisposableEffectResult
{
    override fun dispose()
    {
        // Any Exception thrown by these steps is swallowed, so dispose does not propagate it.
        try
        {
            previewPlayerView.value?.player = null
            exoPlayer.volume = originalVolume
            exoPlayer.seekTo(originalPositionMs)
            exoPlayer.play()
        } catch (_: Exception)
        {
        }
    }
}
