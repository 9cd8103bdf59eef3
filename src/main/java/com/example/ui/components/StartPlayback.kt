/*
 * Sets the player to play when ready, then starts playback.
 */
package com.example.ui.components

import androidx.media3.exoplayer.ExoPlayer

internal suspend fun startPlayback(exoPlayer: ExoPlayer) {
    exoPlayer.playWhenReady = true
    exoPlayer.play()
}
