/*
 * Reports whether the player can show media: true in the READY or ENDED state, false while idle or
 * buffering.
 */
package com.example.ui.components

import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CoroutineScope

class IsReadyProvider(private val exoPlayer: ExoPlayer) {
    suspend operator fun invoke(scope: CoroutineScope): Boolean =
        exoPlayer.playbackState == Player.STATE_READY ||
        exoPlayer.playbackState == Player.STATE_ENDED
}
