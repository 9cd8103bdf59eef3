/*
 * Turns remote and keyboard key-down events into player actions and overlay state, reading and
 * writing the shared Compose states passed in. Returning true consumes the key, and returning
 * false passes it on to focus handling or the activity.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.NativeKeyEvent
import androidx.media3.exoplayer.ExoPlayer

/**
 * Key press handler mapping directional pads, OK, back button, and media keys
 * to player functions.
 */
internal class KeyPressHandler(
    private val exoPlayer: ExoPlayer,
    private val showControls: MutableState<Boolean>,
    private val showForwardRipple: MutableState<Boolean>,
    private val showBackwardRipple: MutableState<Boolean>,
    private val isPlaying: MutableState<Boolean>,
    private val totalDuration: MutableState<Long>
) : (KeyEvent) -> Boolean {

    override fun invoke(keyEvent: KeyEvent): Boolean {
        return handleKeyEvent(keyEvent.nativeKeyEvent)
    }

    private fun handleKeyEvent(keyEvent: NativeKeyEvent): Boolean {
        // Only key-down events are acted on, so every key-up returns false. Held keys that
        // auto-repeat send more downs, so each repeat seeks again.
        if (keyEvent.action != NativeKeyEvent.ACTION_DOWN) return false

        when (keyEvent.keyCode) {
            // Back is consumed only when it hides visible controls. With the controls hidden it
            // returns false, so normal back navigation goes ahead.
            NativeKeyEvent.KEYCODE_BACK -> {
                if (showControls.value) {
                    showControls.value = false
                    return true
                }
                return false
            }
            NativeKeyEvent.KEYCODE_DPAD_CENTER,
            NativeKeyEvent.KEYCODE_ENTER,
            NativeKeyEvent.KEYCODE_NUMPAD_ENTER -> {
                // The first press only reveals the controls. Once they are visible, the same key
                // toggles play and pause based on isPlaying.
                if (!showControls.value) {
                    showControls.value = true
                } else {
                    if (isPlaying.value) exoPlayer.pause() else exoPlayer.play()
                }
                return true
            }
            NativeKeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> {
                if (isPlaying.value) exoPlayer.pause() else exoPlayer.play()
                return true
            }
            NativeKeyEvent.KEYCODE_MEDIA_PLAY -> {
                exoPlayer.play()
                return true
            }
            NativeKeyEvent.KEYCODE_MEDIA_PAUSE -> {
                exoPlayer.pause()
                return true
            }
            NativeKeyEvent.KEYCODE_DPAD_UP,
            NativeKeyEvent.KEYCODE_DPAD_DOWN -> {
                // Up and down only wake the overlay. While it is showing they return false and the
                // key passes on.
                if (!showControls.value) {
                    showControls.value = true
                    return true
                }
                return false
            }
            NativeKeyEvent.KEYCODE_DPAD_LEFT,
            NativeKeyEvent.KEYCODE_MEDIA_REWIND -> {
                // Steps back 10000 ms with a floor of 0, so from 4000 ms the seek lands at 0.
                val target = (exoPlayer.currentPosition - 10000L).coerceAtLeast(0L)
                exoPlayer.seekTo(target)
                showBackwardRipple.value = true
                showControls.value = true
                return true
            }
            NativeKeyEvent.KEYCODE_DPAD_RIGHT,
            NativeKeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> {
                // Capped at totalDuration, so at 95000 ms of a 100000 ms item the seek lands at
                // 100000.
                val target = (exoPlayer.currentPosition + 10000L).coerceAtMost(totalDuration.value)
                exoPlayer.seekTo(target)
                showForwardRipple.value = true
                showControls.value = true
                return true
            }
        }
        return false
    }
}
