/*
 * Moves the player to the given position in milliseconds.
 */
package com.example.ui.components

import androidx.media3.exoplayer.ExoPlayer

internal suspend fun seekToTarget(exoPlayer: ExoPlayer, targetPos: Long) {
    exoPlayer.seekTo(targetPos)
}
