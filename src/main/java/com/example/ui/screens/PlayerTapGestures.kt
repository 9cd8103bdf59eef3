package com.example.ui.screens

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.media3.exoplayer.ExoPlayer

/**
 * Handles double clicks for seek forward/backward (rewind and fast-forward ripples)
 * and single click to toggle controls overlay.
 */
suspend fun PointerInputScope.detectPlayerTapGestures(
    exoPlayer: ExoPlayer,
    controlsVisible: MutableState<Boolean>,
    showForwardRipple: MutableState<Boolean>,
    showBackwardRipple: MutableState<Boolean>
) {
    // With onDoubleTap present, onTap fires only after the double-tap timeout, so a double tap
    // never toggles the controls.
    detectTapGestures(
        onDoubleTap = { offset ->
            val width = size.width
            val isRightSide = offset.x > width / 2
            if (isRightSide) {
                // Seeks forward 10000 ms, capped at exoPlayer.duration when it is known; the left side
                // mirrors this with a floor of 0.
                val target = (exoPlayer.currentPosition + 10000L).coerceAtMost(exoPlayer.duration.takeIf { it >= 0 } ?: Long.MAX_VALUE)
                exoPlayer.seekTo(target)
                showForwardRipple.value = true
                controlsVisible.value = true
            } else {
                val target = (exoPlayer.currentPosition - 10000L).coerceAtLeast(0L)
                exoPlayer.seekTo(target)
                showBackwardRipple.value = true
                controlsVisible.value = true
            }
        },
        onTap = {
            controlsVisible.value = !controlsVisible.value
        }
    )
}
