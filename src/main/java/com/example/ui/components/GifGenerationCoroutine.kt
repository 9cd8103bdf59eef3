/*
 * Captures frames from a preview player and turns them into a GIF file, reporting progress and
 * results through Compose state holders. generate seeks the player to the range start, plays it
 * silently while grabbing TextureView bitmaps at a throttled rate, and stops at the range end, a
 * frame count or a timeout. If fewer than four frames arrive, it seeks step by step instead, and
 * failing that it uses one supplied bitmap. Frames go to GifMaker.createGifFromBitmaps, and if no
 * file results, createGifFromVideo works directly from the video. Player calls run inside
 * Dispatchers.Main, and progress spans 0.05–0.5 for capture and 0.5–1 for encoding.
 */
package com.example.ui.components

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.view.TextureView

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView

import com.example.utils.GifColorGrade
import com.example.utils.GifMaker

import java.io.File

import kotlin.math.abs
import kotlin.math.max
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

/**
 * Runs the GIF generation: captures frames from the preview player and encodes them into a GIF.
 */
internal class GifGenerationCoroutine(
    private val currentFrameBitmap: Bitmap?,
    private val context: Context,
    private val cropLeftRatio: Float,
    private val cropTopRatio: Float,
    private val cropWidthRatio: Float,
    private val cropHeightRatio: Float,
    private val videoUri: Uri,
    private val rangeEndMs: MutableLongState,
    private val rangeStartMs: MutableLongState,
    private val previewTextureView: MutableState<TextureView?>,
    private val previewPlayerView: MutableState<PlayerView?>,
    private val exoPlayer: ExoPlayer,
    private val generationProgress: MutableFloatState,
    private val isMuted: MutableState<Boolean>,
    private val selectedColorGrade: MutableState<GifColorGrade>,
    private val generatedGifFile: MutableState<File?>,
    private val errorMessage: MutableState<String?>,
    private val isGenerating: MutableState<Boolean>
) {

    /**
     * Returns nothing; the outcome lands in generatedGifFile or errorMessage. The scope is used
     * only to stop the capture loop once it is no longer active.
     */
    suspend fun generate(scope: CoroutineScope) {
        try {
            // Floored at 500 ms, so the frame-count and progress divisions never divide by zero.
            // For example, a range of 1000–1200 ms, or an end before the start, still yields 500.
            val durationMs = max(rangeEndMs.longValue - rangeStartMs.longValue, 500L)
            
            // Resolve the preview TextureView if the state wasn't set
            var videoTextureView = previewTextureView.value
                ?: (previewPlayerView.value?.videoSurfaceView as? TextureView)
                ?: findTextureView(previewPlayerView.value)
            
            // Repeats the lookup on the main thread without the videoSurfaceView cast. The result
            // may still be null; in that case each capture re-reads the state values.
            if (videoTextureView == null) {
                withContext(Dispatchers.Main) {
                    videoTextureView = previewTextureView.value ?: findTextureView(previewPlayerView.value)
                }
            }

            // Capture frames while the player plays through the selected range
            val capturedFrames = mutableListOf<Bitmap>()
            
            // Seek player to start first on Main
            withContext(Dispatchers.Main) {
                exoPlayer.seekTo(rangeStartMs.longValue)
            }
            
            // Wait for the seek to complete (poll up to 30 times)
            var seekWaitCount = 0
            // Polls for at most 30 × 40 ms, about 1.2 s, and then continues whether or not the
            // player is ready. A position within 700 ms of the start is accepted as a finished
            // seek.
            while (seekWaitCount < 30) {
                delay(40)
                val isReady = withContext(Dispatchers.Main) {
                    exoPlayer.playbackState == Player.STATE_READY
                }
                val currentPos = withContext(Dispatchers.Main) {
                    exoPlayer.currentPosition
                }
                if (isReady && abs(currentPos - rangeStartMs.longValue) < 700) {
                    break
                }
                seekWaitCount++
            }
            
            // Start playing hidden and muted
            withContext(Dispatchers.Main) {
                // Forced silent regardless of isMuted. The user's setting is restored after the
                // loop and again in finally.
                exoPlayer.volume = 0f
                exoPlayer.play()
            }
            
            // Set once the position first reaches the range, and never reset. It gates only the
            // frame-limit and end-boundary exits; frames grabbed earlier still count.
            var hasEnteredTarget = false
            val genStartTime = System.currentTimeMillis()
            // Three times the duration, but at least 8 s: a 5000 ms range gets 15000 ms, and a
            // 1000 ms range gets 8000 ms.
            val timeoutMs = max(durationMs * 3, 8000L)
            val targetFPS = 14f
            // Clamped to 10–50. A 2000 ms range gives 28 frames, 500 ms gives 7, raised to 10, and
            // 10 s gives 140, cut to 50.
            val numFramesSelected = (durationMs / 1000f * targetFPS).toInt().coerceIn(10, 50)
            // 70 ms is about 14 captures per second, matching targetFPS. With the 15 ms loop
            // delay, a grab happens on the first tick at least 70 ms after the previous one.
            val captureIntervalMs = 70L
            // Starting at zero makes the first iteration capture at once.
            var lastCaptureTimeMs = 0L

            while (scope.isActive) {
                val nowMs = System.currentTimeMillis()
                
                // Track player playback on Main thread
                val currentPos = withContext(Dispatchers.Main) {
                    exoPlayer.currentPosition
                }
                
                // The 200 ms slack lets a position just before the start count as inside the
                // range.
                if (!hasEnteredTarget) {
                    // Check if we have reached the start boundary (or close to it)
                    if (currentPos >= rangeStartMs.longValue - 200) {
                        hasEnteredTarget = true
                    }
                }

                // Compute smooth progress based on the player's active position
                val elapsed = max(currentPos - rangeStartMs.longValue, 0L)
                // Example: start 1000 and duration 2000 with the position at 2000 give a ratio of
                // 0.5, so progress is 0.275.
                val playbackRatio = (elapsed.toFloat() / durationMs.toFloat()).coerceIn(0f, 1f)
                generationProgress.floatValue = 0.05f + playbackRatio * 0.45f

                // Throttled Capture in sync with playback
                if (nowMs - lastCaptureTimeMs >= captureIntervalMs) {
                    // TextureView.getBitmap returns a new bitmap or null when the surface is
                    // unavailable; null results are skipped.
                    val bmp = withContext(Dispatchers.Main) {
                        (videoTextureView ?: previewTextureView.value
                            ?: (previewPlayerView.value?.videoSurfaceView as? TextureView))?.bitmap
                    }
                    if (bmp != null) {
                        capturedFrames.add(bmp)
                    }
                    // Updated even when no bitmap came back, so a failed grab waits a full
                    // interval before retrying.
                    lastCaptureTimeMs = nowMs
                }

                // Check terminating conditions
                val reachedTargetFramesLimit = hasEnteredTarget && capturedFrames.size >= numFramesSelected
                val reachedEndBoundary = hasEnteredTarget && currentPos >= rangeEndMs.longValue
                val timedOut = (nowMs - genStartTime) >= timeoutMs

                // The loop also ends when the scope becomes inactive; delay throws
                // CancellationException in that case.
                if (reachedEndBoundary || reachedTargetFramesLimit || timedOut) {
                    break
                }
                
                delay(15)
            }

            // Set mute back to user preference
            withContext(Dispatchers.Main) {
                exoPlayer.volume = if (isMuted.value) 0f else 1f
            }

            // Too few frames captured: seek to evenly spaced positions and capture each one
            if (capturedFrames.size < 4) {
                // The one to three live frames are discarded, so the fallback set is purely the
                // evenly spaced seeks.
                capturedFrames.clear()
                // About 8 frames per second, clamped to 6–20. At 2000 ms this gives 16 frames 125
                // ms apart, the last at start+1875.
                val fallbackTargetFrames = (durationMs / 1000f * 8f).toInt().coerceIn(6, 20)
                val readyStepMs = durationMs / fallbackTargetFrames
                
                val currentSurfaceView = videoTextureView ?: previewTextureView.value ?: 
                    (previewPlayerView.value?.videoSurfaceView as? TextureView)
                
                for (i in 0 until fallbackTargetFrames) {
                    val captureTimeMs = rangeStartMs.longValue + i * readyStepMs
                    
                    withContext(Dispatchers.Main) {
                        exoPlayer.seekTo(captureTimeMs)
                    }
                    // A fixed wait with no readiness check, so a grab may still show the previous
                    // frame.
                    delay(100) // wait for decoders
                    generationProgress.floatValue = 0.05f + (i.toFloat() / fallbackTargetFrames) * 0.45f
                    val bmp = withContext(Dispatchers.Main) {
                        currentSurfaceView?.bitmap
                    }
                    if (bmp != null) {
                        capturedFrames.add(bmp)
                    }
                }
            }

            // Fall back to static screenshot if everything failed
            if (capturedFrames.isEmpty()) {
                // A single-frame GIF from the supplied bitmap is the last capture-based option.
                if (currentFrameBitmap != null) {
                    capturedFrames.add(currentFrameBitmap)
                }
            }

            var gifFile: File? = null
            if (capturedFrames.isNotEmpty()) {
                gifFile = GifMaker.createGifFromBitmaps(
                    context,
                    capturedFrames,
                    80,
                    selectedColorGrade.value,
                    cropLeftRatio,
                    cropTopRatio,
                    cropWidthRatio,
                    cropHeightRatio
                ) { progress ->
                    // Map encoding progress from 50% to 100%
                    generationProgress.floatValue = 0.5f + progress * 0.5f
                }
            }

            // If encoding the captured frames produced no file, build the GIF directly from the video
            if (gifFile == null || !gifFile.exists()) {
                try {
                    gifFile = GifMaker.createGifFromVideo(
                        context,
                        videoUri,
                        rangeStartMs.longValue,
                        rangeEndMs.longValue,
                        12,
                        selectedColorGrade.value,
                        cropLeftRatio,
                        cropTopRatio,
                        cropWidthRatio,
                        cropHeightRatio
                    ) { progress ->
                        generationProgress.floatValue = progress
                    }
                } catch (fallbackEx: Exception) {
                    // Failures are only logged; the missing file then produces the error message
                    // below.
                    fallbackEx.printStackTrace()
                }
            }

            // Success pins progress at 1.0 and publishes the file.
            if (gifFile != null && gifFile.exists()) {
                generationProgress.floatValue = 1.0f
                generatedGifFile.value = gifFile
            } else {
                // A fixed user-facing message asking the user to retry or change the range.
                errorMessage.value = "خطا در استخراج فریم‌ها. لطفاً دوباره دکمه ساخت گیف را بزنید یا بازه را تغییر دهید."
            }

        } catch (e: CancellationException) {
            // Rethrown so cancellation propagates instead of being reported as an error; finally
            // still runs.
            throw e
        } catch (e: Exception) {
            e.printStackTrace()
            // Uses the exception's localized message, or a fixed default when that is null.
            errorMessage.value = "خطا: ${e.localizedMessage ?: "مشکل در تولید گیف"}"
        } finally {
            // Runs on success, failure and cancellation alike, on the caller's main thread.
            exoPlayer.volume = if (isMuted.value) 0f else 1f
            // Cleared in every outcome, including cancellation.
            isGenerating.value = false
        }
    }
}
