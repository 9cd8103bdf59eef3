package com.example.ui.components

import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CoroutineScope

class CurPosProvider(private val exoPlayer: ExoPlayer)
{
    /**
     * Playback position of the player in milliseconds, read fresh on each call.
     */
    suspend operator fun invoke(scope: CoroutineScope): Long
    {
        return exoPlayer.currentPosition
    }
}
