/*
 * Pauses the player, then sets its volume to zero when muted and full otherwise.
 */
package com.example.ui.components

import androidx.media3.exoplayer.ExoPlayer

internal suspend fun applyMuteState(
    exoPlayer: ExoPlayer,
    isMuted: androidx.compose.runtime.MutableState<Boolean>
) {
    exoPlayer.pause()
    exoPlayer.volume = if (isMuted.value) 0f else 1f
}
