package com.example.ui.components

import android.graphics.Bitmap
import android.net.Uri
import android.view.TextureView
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeOff
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.media3.common.C
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import coil.compose.AsyncImage
import com.example.ui.theme.AppTheme
import com.example.utils.GifColorGrade
import com.example.utils.GifMaker
import java.io.File
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Crop box size as fractions of the frame (width, height) for [aspect] on a video of
 * [videoAspect] (width / height): the largest box of that shape inside the frame.
 */
internal fun gifCropRatios(aspect: GifAspectRatio, videoAspect: Float): Pair<Float, Float> {
    val ratio = aspect.ratio ?: return 1f to 1f
    return if (ratio < videoAspect) (ratio / videoAspect) to 1f else 1f to (videoAspect / ratio)
}

/**
 * GIF maker over [exoPlayer]'s current video: a range on the timeline, a crop box dragged on a
 * preview, aspect and colour grade, mute; generates with GifMaker, then saves or shares. Leaving
 * restores the player's volume and position (PreviewDisposable).
 */
@Composable
fun GifMakerDialog(
    exoPlayer: ExoPlayer,
    videoUri: Uri,
    currentFrameBitmap: Bitmap?,
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    val colors = AppTheme.colors
    val scope = rememberCoroutineScope()

    val originalVolume = remember { exoPlayer.volume }
    val originalPositionMs = remember { exoPlayer.currentPosition }
    val durationMs = remember {
        exoPlayer.duration.takeIf { it != C.TIME_UNSET && it > 0 } ?: (originalPositionMs + 3000L)
    }
    val rangeStartMs = remember { mutableLongStateOf(originalPositionMs.coerceAtMost((durationMs - 3000L).coerceAtLeast(0L))) }
    val rangeEndMs = remember { mutableLongStateOf((rangeStartMs.longValue + 3000L).coerceAtMost(durationMs)) }
    val previewPlayerView = remember { mutableStateOf<PlayerView?>(null) }
    val previewTextureView = remember { mutableStateOf<TextureView?>(null) }
    val resolvedTextureView = remember { Ref.ObjectRef<TextureView>() }
    val isMuted = remember { mutableStateOf(true) }
    val isPreviewPlaying = remember { mutableStateOf(false) }
    val selectedAspect = remember { mutableStateOf(GifAspectRatio.FULL) }
    val selectedColorGrade = remember { mutableStateOf(GifColorGrade.WARM_CINEMATIC) }
    val cropCenterX = remember { mutableFloatStateOf(0.5f) }
    val cropCenterY = remember { mutableFloatStateOf(0.5f) }
    val generationProgress = remember { mutableFloatStateOf(0f) }
    val generatedGifFile = remember { mutableStateOf<File?>(null) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val isGenerating = remember { mutableStateOf(false) }
    val isSavedToGallery = remember { mutableStateOf(false) }
    var boxSize by remember { mutableStateOf(IntSize.Zero) }

    val videoAspect = exoPlayer.videoSize.let {
        if (it.width > 0 && it.height > 0) it.width * it.pixelWidthHeightRatio / it.height else 16f / 9f
    }
    val (cropWidthRatio, cropHeightRatio) = gifCropRatios(selectedAspect.value, videoAspect)
    val cropLeftRatio = (cropCenterX.floatValue - cropWidthRatio / 2f).coerceIn(0f, 1f - cropWidthRatio)
    val cropTopRatio = (cropCenterY.floatValue - cropHeightRatio / 2f).coerceIn(0f, 1f - cropHeightRatio)

    DisposableEffect(exoPlayer) {
        PreviewDisposable(exoPlayer, originalVolume, originalPositionMs, previewPlayerView)
    }
    LaunchedEffect(Unit) { resetToRangeStart(exoPlayer, rangeStartMs) }
    LaunchedEffect(previewPlayerView.value) {
        if (previewPlayerView.value != null) resolveTextureView(resolvedTextureView, previewPlayerView, previewTextureView)
    }
    LaunchedEffect(selectedAspect.value) {
        cropCenterX.floatValue = 0.5f
        cropCenterY.floatValue = 0.5f
    }
    // Loops the preview over the chosen range while it plays.
    LaunchedEffect(isPreviewPlaying.value) {
        if (!isPreviewPlaying.value) return@LaunchedEffect
        val curPos = CurrentPosProvider(exoPlayer)
        val isReady = IsReadyProvider(exoPlayer)
        withContext(Dispatchers.Main) {
            exoPlayer.volume = if (isMuted.value) 0f else 1f
            startPlayback(exoPlayer)
            while (isActive) {
                if (isReady(this) && curPos(this) >= rangeEndMs.longValue) seekToTarget(exoPlayer, rangeStartMs.longValue)
                delay(100)
            }
        }
    }

    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(
            modifier = Modifier.fillMaxWidth().padding(12.dp),
            shape = RoundedCornerShape(20.dp),
            color = colors.dialogBackground
        ) {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("ساخت گیف از ویدیو", color = colors.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                    IconButton(onClick = onDismiss) {
                        Icon(Icons.Filled.Close, contentDescription = "بستن", tint = colors.textSecondary)
                    }
                }

                Box(
                    modifier = Modifier.fillMaxWidth().aspectRatio(videoAspect).background(Color.Black)
                        .onSizeChanged { boxSize = it }
                ) {
                    AndroidView(
                        factory = { ctx ->
                            createPlayerSurface(ctx, exoPlayer).also { v ->
                                previewPlayerView.value = v as? PlayerView
                                if (v is TextureView) previewTextureView.value = v
                            }
                        },
                        modifier = Modifier.matchParentSize()
                    )
                    val boxW = boxSize.width.toFloat().coerceAtLeast(1f)
                    val boxH = boxSize.height.toFloat().coerceAtLeast(1f)
                    Canvas(
                        modifier = Modifier.matchParentSize().pointerInput(boxW, boxH, cropWidthRatio, cropHeightRatio) {
                            PreviewDragHandler(boxW, boxH, cropWidthRatio, cropHeightRatio, cropCenterX, cropCenterY)(this)
                        }
                    ) {
                        val left = cropLeftRatio * size.width
                        val top = cropTopRatio * size.height
                        val w = cropWidthRatio * size.width
                        val h = cropHeightRatio * size.height
                        val shade = Color.Black.copy(alpha = 0.5f)
                        drawRect(shade, Offset.Zero, Size(size.width, top))
                        drawRect(shade, Offset(0f, top + h), Size(size.width, size.height - top - h))
                        drawRect(shade, Offset(0f, top), Size(left, h))
                        drawRect(shade, Offset(left + w, top), Size(size.width - left - w, h))
                        drawRect(colors.primary, Offset(left, top), Size(w, h), style = Stroke(width = 3f))
                    }
                }

                Row(verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = {
                        if (isPreviewPlaying.value) {
                            isPreviewPlaying.value = false
                            scope.launch(Dispatchers.Main) { applyMuteState(exoPlayer, isMuted) }
                        } else {
                            scope.launch(Dispatchers.Main) { seekToTarget(exoPlayer, rangeStartMs.longValue) }
                            isPreviewPlaying.value = true
                        }
                    }) {
                        Icon(
                            if (isPreviewPlaying.value) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                            contentDescription = "پیش‌نمایش",
                            tint = colors.primary
                        )
                    }
                    IconButton(onClick = {
                        isMuted.value = !isMuted.value
                        scope.launch(Dispatchers.Main) {
                            applyMuteState(exoPlayer, isMuted)
                            if (isPreviewPlaying.value) startPlayback(exoPlayer)
                        }
                    }) {
                        Icon(
                            if (isMuted.value) Icons.AutoMirrored.Filled.VolumeOff else Icons.AutoMirrored.Filled.VolumeUp,
                            contentDescription = if (isMuted.value) "بی‌صدا" else "با صدا",
                            tint = colors.textSecondary
                        )
                    }
                    Text(
                        "${formatGifTime(rangeStartMs.longValue)} تا ${formatGifTime(rangeEndMs.longValue)}",
                        color = colors.textSecondary,
                        fontSize = 12.sp
                    )
                }

                // Start and end of the range, at least half a second apart.
                val onRangeSet: () -> Unit = {
                    isPreviewPlaying.value = false
                    scope.launch(Dispatchers.Main) { resetToRangeStart(exoPlayer, rangeStartMs) }
                }
                Slider(
                    value = rangeStartMs.longValue.toFloat(),
                    onValueChange = { v ->
                        rangeStartMs.longValue = v.toLong().coerceAtMost((durationMs - 500L).coerceAtLeast(0L))
                        if (rangeEndMs.longValue < rangeStartMs.longValue + 500L) {
                            rangeEndMs.longValue = (rangeStartMs.longValue + 500L).coerceAtMost(durationMs)
                        }
                    },
                    valueRange = 0f..durationMs.toFloat(),
                    onValueChangeFinished = onRangeSet
                )
                Slider(
                    value = rangeEndMs.longValue.toFloat(),
                    onValueChange = { v ->
                        rangeEndMs.longValue = v.toLong().coerceAtLeast(rangeStartMs.longValue + 500L).coerceAtMost(durationMs)
                    },
                    valueRange = 0f..durationMs.toFloat(),
                    onValueChangeFinished = onRangeSet
                )

                Text("نسبت تصویر", color = colors.textPrimary, fontSize = 13.sp)
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    GifAspectRatio.entries.forEach { aspect ->
                        FilterChip(
                            selected = selectedAspect.value == aspect,
                            onClick = { selectedAspect.value = aspect },
                            label = { Text(aspect.title, fontSize = 11.sp) }
                        )
                    }
                }
                Text("رنگ‌بندی", color = colors.textPrimary, fontSize = 13.sp)
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    GifColorGrade.entries.forEach { grade ->
                        FilterChip(
                            selected = selectedColorGrade.value == grade,
                            onClick = { selectedColorGrade.value = grade },
                            label = { Text(grade.title, fontSize = 11.sp) }
                        )
                    }
                }

                if (isGenerating.value) {
                    LinearProgressIndicator(
                        progress = { generationProgress.floatValue },
                        modifier = Modifier.fillMaxWidth(),
                        color = colors.primary
                    )
                }
                errorMessage.value?.let { Text(it, color = colors.error, fontSize = 12.sp) }

                Button(
                    onClick = {
                        isPreviewPlaying.value = false
                        isGenerating.value = true
                        errorMessage.value = null
                        generatedGifFile.value = null
                        isSavedToGallery.value = false
                        generationProgress.floatValue = 0f
                        scope.launch(Dispatchers.Main) {
                            val frame = currentFrameBitmap ?: captureFrame(resolvedTextureView, previewTextureView, previewPlayerView)
                            GifGenerationCoroutine(
                                frame, context, cropLeftRatio, cropTopRatio, cropWidthRatio, cropHeightRatio,
                                videoUri, rangeEndMs, rangeStartMs, previewTextureView, previewPlayerView, exoPlayer,
                                generationProgress, isMuted, selectedColorGrade, generatedGifFile, errorMessage, isGenerating
                            ).generate(this)
                            resetToRangeStart(exoPlayer, rangeStartMs)
                        }
                    },
                    enabled = !isGenerating.value,
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = colors.primary)
                ) {
                    Text(if (isGenerating.value) "در حال ساخت گیف..." else "ساخت گیف", color = Color.White)
                }

                generatedGifFile.value?.let { file ->
                    AsyncImage(
                        model = file,
                        contentDescription = "گیف ساخته‌شده",
                        modifier = Modifier.fillMaxWidth().heightIn(max = 240.dp)
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedButton(
                            onClick = { scope.launch(Dispatchers.Main) { notifyGifSaved(context, file, isSavedToGallery) } },
                            enabled = !isSavedToGallery.value
                        ) {
                            Text(if (isSavedToGallery.value) "ذخیره شد" else "ذخیره در گالری", fontSize = 12.sp)
                        }
                        OutlinedButton(onClick = { GifMaker.shareGif(context, file) }) {
                            Text("اشتراک‌گذاری", fontSize = 12.sp)
                        }
                        OutlinedButton(onClick = { GifMaker.shareToTelegram(context, file) }) {
                            Text("تلگرام", fontSize = 12.sp)
                        }
                    }
                }
            }
        }
    }
}

private fun formatGifTime(ms: Long): String {
    val totalSec = ms / 1000
    return "%d:%02d.%d".format(totalSec / 60, totalSec % 60, (ms % 1000) / 100)
}
