package com.example.ui.components

import androidx.media3.exoplayer.ExoPlayer

internal suspend fun resetToRangeStart(
    exoPlayer: ExoPlayer,
    rangeStartMs: androidx.compose.runtime.MutableLongState
) {
    // حتماً موزیک خاموش و متوقف ماند
    exoPlayer.volume = 0f
    // Muted and paused before seeking, so the range start shows silently.
    exoPlayer.pause()
    
    // بازنشانی موقعیت ویدیو
    exoPlayer.seekTo(rangeStartMs.longValue)
}
