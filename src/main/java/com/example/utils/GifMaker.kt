/*
 * Builds looping animated GIFs from bitmap lists or from a time range of a video, exports trimmed
 * silent MP4 clips, and then shares or saves the resulting files. For video, frames are sampled
 * with MediaMetadataRetriever and passed to createGifFromBitmaps. That function crops each frame
 * with cropBitmap and resizes every frame to one even-sized frame taken from the first. It then
 * grades each frame with applyColorGrading and feeds it to GifEncoder. Decoding and encoding run
 * on Dispatchers.IO, while progress callbacks and Transformer calls are switched to
 * Dispatchers.Main. Outputs land in the cache "gifs" directory, which the share helpers expose
 * through FileProvider and saveGifToGallery copies into shared media storage.
 */
package com.example.utils

import android.content.ClipData
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.graphics.Rect
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.core.content.FileProvider
import androidx.media3.common.MediaItem
import androidx.media3.transformer.Composition
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.ProgressHolder
import androidx.media3.transformer.Transformer
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

object GifMaker {
    /**
     * Width, in pixels, of frames pulled from video in createGifFromVideo. The frame height is
     * derived from it using the video's aspect ratio.
     */
    private const val TARGET_WIDTH = 480

    /**
     * Crops by fractions of the source size. Left and top are clamped to 0..0.95, and width and
     * height to at least 0.05 and at most what remains. Example: on a 1000x500 bitmap with left
     * 0.2 and width 0.9, the width is clamped to 0.8, so cropX is 200 and cropW is 800. It returns
     * src itself when the crop covers the whole bitmap, so callers must compare identity before
     * recycling.
     */
    fun cropBitmap(
        src: Bitmap,
        cropLeftRatio: Float = 0f,
        cropTopRatio: Float = 0f,
        cropWidthRatio: Float = 1f,
        cropHeightRatio: Float = 1f
    ): Bitmap {
        val srcW = src.width
        val srcH = src.height

        val l = cropLeftRatio.coerceIn(0f, 0.95f)
        val t = cropTopRatio.coerceIn(0f, 0.95f)
        val wRatio = cropWidthRatio.coerceIn(0.05f, 1f - l)
        val hRatio = cropHeightRatio.coerceIn(0.05f, 1f - t)

        // Pixel bounds are clamped again after truncation, so the region always stays inside the
        // bitmap and is at least 1x1.
        val cropX = (l * srcW).toInt().coerceIn(0, srcW - 1)
        val cropY = (t * srcH).toInt().coerceIn(0, srcH - 1)
        val cropW = (wRatio * srcW).toInt().coerceIn(1, srcW - cropX)
        val cropH = (hRatio * srcH).toInt().coerceIn(1, srcH - cropY)

        if (cropX == 0 && cropY == 0 && cropW == srcW && cropH == srcH) {
            return src
        }
        return Bitmap.createBitmap(src, cropX, cropY, cropW, cropH)
    }

    /**
     * Applies color grading to a GIF or MP4 frame using color matrices.
     */
    fun applyColorGrading(src: Bitmap, grade: GifColorGrade = GifColorGrade.WARM_CINEMATIC): Bitmap {
        val dst = Bitmap.createBitmap(src.width, src.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(dst)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG or Paint.FILTER_BITMAP_FLAG)

        // NATURAL takes its own path, using a fixed per-channel gain and offset matrix followed by
        // saturation 1.15. It skips the gain/saturation/contrast pipeline below.
        if (grade == GifColorGrade.NATURAL) {
            val matrix = ColorMatrix()
            matrix.set(floatArrayOf(
                1.10f, 0.00f, 0.00f, 0.00f, -12.750003f,
                0.00f, 1.10f, 0.00f, 0.00f, -12.750003f,
                0.00f, 0.00f, 1.10f, 0.00f, -12.750003f,
                0.00f, 0.00f, 0.00f, 1.00f, 0.00f
            ))
            val satMatrix = ColorMatrix()
            satMatrix.setSaturation(1.15f)
            matrix.postConcat(satMatrix)
            paint.colorFilter = ColorMatrixColorFilter(matrix)
            canvas.drawBitmap(src, 0f, 0f, paint)
            return dst
        }

        val rGain: Float
        val gGain: Float
        val bGain: Float
        val rAdd: Float
        val gAdd: Float
        val bAdd: Float
        val sat: Float
        val contrast: Float

        // Only GOLDEN_HOUR has its own values. Every other grade except NATURAL falls to the warm
        // cinematic values.
        when (grade) {
            GifColorGrade.GOLDEN_HOUR -> {
                // Golden hour tone
                rGain = 1.18f
                gGain = 1.08f
                bGain = 0.82f
                rAdd = 10f
                gAdd = 4f
                bAdd = -8f
                sat = 1.25f
                contrast = 1.16f
            }
            else -> {
                // Warm cinematic grade, also used for any other grade
                rGain = 1.14f
                gGain = 1.05f
                bGain = 0.88f
                rAdd = 6f
                gAdd = 2f
                bAdd = -5f
                sat = 1.22f
                contrast = 1.15f
            }
        }

        // Scales each of R, G and B by its gain and then adds its offset on the 0..255 scale.
        // Alpha passes through unchanged.
        val colorGainMatrix = ColorMatrix(floatArrayOf(
            rGain, 0f, 0f, 0f, rAdd,
            0f, gGain, 0f, 0f, gAdd,
            0f, 0f, bGain, 0f, bAdd,
            0f, 0f, 0f, 1f, 0f
        ))

        val satMatrix = ColorMatrix()
        satMatrix.setSaturation(sat)

        val contMatrix = ColorMatrix()
        // The offset keeps mid-grey fixed while contrast stretches around it. With contrast 1.15,
        // t is -19.125, so 127.5 maps to 1.15 × 127.5 − 19.125 = 127.5. Meanwhile 200 maps to
        // 210.875 and 50 maps to 38.375.
        val t = (-0.5f * contrast + 0.5f) * 255f
        contMatrix.set(floatArrayOf(
            contrast, 0f, 0f, 0f, t,
            0f, contrast, 0f, 0f, t,
            0f, 0f, contrast, 0f, t,
            0f, 0f, 0f, 1f, 0f
        ))

        // postConcat appends each matrix after the ones already added. Pixels therefore get the
        // channel gains first, then saturation, then contrast, and changing this order changes the
        // result.
        val combinedMatrix = ColorMatrix()
        combinedMatrix.postConcat(colorGainMatrix)
        combinedMatrix.postConcat(satMatrix)
        combinedMatrix.postConcat(contMatrix)

        paint.colorFilter = ColorMatrixColorFilter(combinedMatrix)
        canvas.drawBitmap(src, 0f, 0f, paint)
        return dst
    }

    /**
     * Returns null on an empty list, on encoder start failure, or on any exception. The input
     * bitmaps are never recycled here, so the caller keeps ownership of them. onProgress is
     * invoked on the main thread after each frame with the value (index + 1) / size; for example,
     * 10 frames report 0.1 through 1.0.
     */
    suspend fun createGifFromBitmaps(
        context: Context,
        bitmaps: List<Bitmap>,
        delayMs: Int = 80,
        colorGrade: GifColorGrade = GifColorGrade.WARM_CINEMATIC,
        cropLeftRatio: Float = 0f,
        cropTopRatio: Float = 0f,
        cropWidthRatio: Float = 1f,
        cropHeightRatio: Float = 1f,
        onProgress: ((Float) -> Unit)? = null
    ): File? = withContext(Dispatchers.IO) {
        if (bitmaps.isEmpty()) return@withContext null
        try {
            val gifsDir = File(context.cacheDir, "gifs")
            if (!gifsDir.exists()) {
                gifsDir.mkdirs()
            }
            val gifFile = File(gifsDir, "clip_${System.currentTimeMillis()}.gif")

            val encoder = GifEncoder()
            encoder.setDelay(delayMs)
            // A repeat count of 0 is what makes the encoder loop the animation infinitely.
            encoder.setRepeat(0) // Loop infinitely
            encoder.setQuality(4) 
            encoder.setDither(true)

            val outStream = FileOutputStream(gifFile)
            // If the encoder refuses the stream, the stream is closed here and the function
            // returns null. The empty file is left in the cache.
            if (!encoder.start(outStream)) {
                outStream.close()
                return@withContext null
            }

            val totalFrames = bitmaps.size

            // Ratios within 0.01 of the full frame count as no crop. For example, a width ratio of
            // 0.995 leaves frames uncropped.
            val isCropActive = cropLeftRatio > 0.01f || cropTopRatio > 0.01f || cropWidthRatio < 0.99f || cropHeightRatio < 0.99f

            // The output frame size is taken from the first frame and used for every frame
            val firstBmp = bitmaps.first()
            val firstCropped = if (isCropActive) {
                cropBitmap(firstBmp, cropLeftRatio, cropTopRatio, cropWidthRatio, cropHeightRatio)
            } else {
                firstBmp
            }
            // Narrow, tall crops (width ratio at most 0.7 and height ratio at least 0.8) target
            // 400 pixels wide, and everything else targets 440.
            val targetW = if (cropWidthRatio <= 0.7f && cropHeightRatio >= 0.8f) 400 else 440
            val preScaled = scaleBitmap(firstCropped, targetWidth = targetW)
            // Width is rounded down and height rounded up to even numbers. Example: a 480x270
            // first frame targeting 440 is scaled to 440x247.5, truncated to 247 and raised to
            // 248, so every frame is drawn at 440x248.
            val baseFrameWidth = (preScaled.width / 2) * 2
            val baseFrameHeight = ((preScaled.height + 1) / 2) * 2
            // Each temporary is recycled only when it is a distinct bitmap, because scaleBitmap
            // and cropBitmap can hand back their input.
            if (preScaled != firstCropped) preScaled.recycle()
            if (firstCropped != firstBmp) firstCropped.recycle()

            for ((index, origBmp) in bitmaps.withIndex()) {
                val cropped = if (isCropActive) {
                    cropBitmap(origBmp, cropLeftRatio, cropTopRatio, cropWidthRatio, cropHeightRatio)
                } else {
                    origBmp
                }

                // Frames whose size differs from the first frame's are stretched to the base size
                // without preserving their own aspect ratio.
                val scaled = if (cropped.width == baseFrameWidth && cropped.height == baseFrameHeight) {
                    cropped
                } else {
                    Bitmap.createScaledBitmap(cropped, baseFrameWidth, baseFrameHeight, true)
                }

                val graded = applyColorGrading(scaled, colorGrade)

                encoder.addFrame(graded)

                // graded always comes from applyColorGrading as a new bitmap. Temporaries are
                // freed from the outermost inward, and origBmp itself is never recycled.
                if (graded != scaled) graded.recycle()
                if (scaled != cropped) scaled.recycle()
                if (cropped != origBmp) cropped.recycle()

                val prog = (index + 1).toFloat() / totalFrames
                withContext(Dispatchers.Main) {
                    onProgress?.invoke(prog)
                }
            }

            // The file is returned only after finish, so the encoder has written everything it was
            // given by that point.
            encoder.finish()
            gifFile
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Exports the startMs..endMs range of the video as an MP4 with audio removed, despite the
     * function's name. It returns the file paired with a null message on success, and a null file
     * paired with an error text on failure.
     */
    suspend fun createMp4AsGif(
        context: Context,
        videoUri: Uri,
        startMs: Long,
        endMs: Long,
        onProgress: ((Float) -> Unit)? = null
    ): Pair<File?, String?> = withContext(Dispatchers.IO) {
        try {
            val gifsDir = File(context.cacheDir, "gifs")
            if (!gifsDir.exists()) {
                gifsDir.mkdirs()
            }
            val mp4Out = File(gifsDir, "clip_${System.currentTimeMillis()}.mp4")

            val clippingConfig = MediaItem.ClippingConfiguration.Builder()
                .setStartPositionMs(startMs)
                .setEndPositionMs(endMs)
                .build()
            val mediaItem = MediaItem.Builder()
                .setUri(videoUri)
                .setClippingConfiguration(clippingConfig)
                .build()
            val editedItem = EditedMediaItem.Builder(mediaItem)
                .setRemoveAudio(true)
                .build()

            // These flags are written by the Transformer listener callbacks and read by the
            // polling loop below. hasFinished is the only signal that ends the wait.
            var hasFinished = false
            var exportedFile: File? = null
            var exportErrorMessage: String? = null

            val transformer = Transformer.Builder(context)
                .addListener(object : Transformer.Listener {
                    override fun onCompleted(composition: Composition, exportResult: ExportResult) {
                        exportedFile = mp4Out
                        hasFinished = true
                    }

                    override fun onError(composition: Composition, exportResult: ExportResult, exportException: ExportException) {
                        exportException.printStackTrace()
                        exportErrorMessage = exportException.message ?: "Unknown Transformer Error"
                        hasFinished = true
                    }
                })
                .build()

            // The Transformer is started and queried on the main thread, while the waiting itself
            // happens on IO.
            withContext(Dispatchers.Main) {
                transformer.start(editedItem, mp4Out.absolutePath)
            }

            val progressHolder = ProgressHolder()
            // Polls every 100 ms until onCompleted or onError sets hasFinished. Progress is
            // reported only when the Transformer says it is available, converted from a percentage
            // to 0..1; for example, 45 becomes 0.45.
            while (!hasFinished) {
                val state = withContext(Dispatchers.Main) {
                    transformer.getProgress(progressHolder)
                }
                if (state == Transformer.PROGRESS_STATE_AVAILABLE) {
                    val prog = progressHolder.progress / 100f
                    withContext(Dispatchers.Main) {
                        onProgress?.invoke(prog)
                    }
                }
                delay(100)
            }
            return@withContext Pair(exportedFile, exportErrorMessage)
        } catch (e: Exception) {
            e.printStackTrace()
            return@withContext Pair(null, e.localizedMessage ?: "Unknown Exception")
        }
    }

    /**
     * Samples evenly spaced frames from the video range and encodes them through
     * createGifFromBitmaps. Extraction reports progress 0..0.5 and encoding reports 0.5..1.
     * Returns null if no frame could be read or on any exception.
     */
    suspend fun createGifFromVideo(
        context: Context,
        videoUri: Uri,
        startMs: Long,
        endMs: Long,
        fps: Int = 12,
        colorGrade: GifColorGrade = GifColorGrade.WARM_CINEMATIC,
        cropLeftRatio: Float = 0f,
        cropTopRatio: Float = 0f,
        cropWidthRatio: Float = 1f,
        cropHeightRatio: Float = 1f,
        onProgress: ((Float) -> Unit)? = null
    ): File? = withContext(Dispatchers.IO) {
        val camStart = Math.max(0L, startMs)
        // The range is forced to start at 0 or later and to last at least one second. For example,
        // start 3000 with end 3200 becomes 3000..4000.
        val camEnd = Math.max(camStart + 1000L, endMs)
        val durationMs = camEnd - camStart

        val retriever = MediaMetadataRetriever()
        try {
            // content and file URIs are opened directly. Any other scheme is first tried as a URL
            // with a User-Agent header and, if that throws, retried through the context resolver.
            if (videoUri.scheme == "content") {
                retriever.setDataSource(context, videoUri)
            } else if (videoUri.scheme == "file") {
                retriever.setDataSource(videoUri.path)
            } else {
                val headers = HashMap<String, String>()
                headers["User-Agent"] = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36"
                try {
                    retriever.setDataSource(videoUri.toString(), headers)
                } catch (e: Exception) {
                    retriever.setDataSource(context, videoUri)
                }
            }

            // When the size metadata is missing or unparsable, 1280x720 is assumed.
            val origVideoW = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toIntOrNull() ?: 1280
            val origVideoH = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toIntOrNull() ?: 720

            // Example: a 1920x1080 video gives 480 × 1080 / 1920 = 270, which is already even and
            // inside 180..800. A 1080x1920 video gives 853, rounded up to 854 and then capped at
            // 800.
            val idealTargetH = (origVideoH * TARGET_WIDTH.toFloat() / origVideoW).toInt()
            val fixedTargetH = ((idealTargetH + 1) / 2) * 2
            val safeTargetH = fixedTargetH.coerceIn(180, 800)

            // Example: 2.5 s at 12 fps gives 30 frames, 83,333 µs apart. A 10 s range would give
            // 120, which is capped at 40 frames 250,000 µs apart, while very short ranges still
            // get at least 6 frames.
            val expectedFrames = ((durationMs / 1000.0) * fps).toInt().coerceIn(6, 40)
            val intervalUs = (durationMs * 1000L) / expectedFrames
            val startUs = camStart * 1000L

            val extractedFrames = ArrayList<Bitmap>()
            for (i in 0 until expectedFrames) {
                val frameTimeUs = startUs + i * intervalUs
                var scaledFrame: Bitmap? = null

                // Scaled extraction needs API 27 or higher and any failure there is swallowed.
                // Otherwise, or when it yields nothing, a full frame is fetched (nearest sync
                // frame, then closest frame) and scaled to 480 wide.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                    try {
                        scaledFrame = retriever.getScaledFrameAtTime(frameTimeUs, MediaMetadataRetriever.OPTION_CLOSEST_SYNC, TARGET_WIDTH, safeTargetH)
                    } catch (ex: Throwable) {
                    }
                }

                if (scaledFrame == null) {
                    val rawFrame = try {
                        retriever.getFrameAtTime(frameTimeUs, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
                            ?: retriever.getFrameAtTime(frameTimeUs, MediaMetadataRetriever.OPTION_CLOSEST)
                    } catch (ex: Throwable) {
                        null
                    }
                    if (rawFrame != null) {
                        scaledFrame = scaleBitmap(rawFrame, TARGET_WIDTH)
                    }
                }

                // Unreadable timestamps are simply skipped. Progress counts only frames actually
                // obtained, so this half may stop short of 0.5.
                if (scaledFrame != null) {
                    extractedFrames.add(scaledFrame)
                    withContext(Dispatchers.Main) {
                        onProgress?.invoke(extractedFrames.size.toFloat() / expectedFrames * 0.5f)
                    }
                }
            }

            if (extractedFrames.isEmpty()) return@withContext null

            // 12 fps gives 83 ms. Delays are kept between 65 and 100 ms, so the playback speed
            // differs from the sampling rate outside roughly 10..15 fps.
            val targetDelayMs = (1000 / fps).coerceIn(65, 100)

            createGifFromBitmaps(
                context = context,
                bitmaps = extractedFrames,
                delayMs = targetDelayMs,
                colorGrade = colorGrade,
                cropLeftRatio = cropLeftRatio,
                cropTopRatio = cropTopRatio,
                cropWidthRatio = cropWidthRatio,
                cropHeightRatio = cropHeightRatio,
                onProgress = { prog ->
                    onProgress?.invoke(0.5f + prog * 0.5f)
                }
            )
        } catch (e: Exception) {
            e.printStackTrace()
            null
        } finally {
            // The retriever is released whether the function returns normally, returns early or
            // throws.
            try { retriever.release() } catch (e: Exception) {}
        }
    }

    /**
     * Shares through a system chooser using a FileProvider content URI under the authority
     * "<packageName>.fileprovider". The MIME type is video/mp4 for names ending in .mp4 (any case)
     * and image/gif otherwise. Failures are only logged.
     */
    fun shareGif(context: Context, gifFile: File) {
        try {
            val uri = FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                gifFile
            )
            val isVideo = gifFile.name.endsWith(".mp4", ignoreCase = true)
            val mimeType = if (isVideo) "video/mp4" else "image/gif"

            val shareIntent = Intent(Intent.ACTION_SEND).apply {
                type = mimeType
                putExtra(Intent.EXTRA_STREAM, uri)
                // Setting ClipData together with FLAG_GRANT_READ_URI_PERMISSION lets the receiving
                // app read the content URI. NEW_TASK allows starting from a non-Activity context.
                clipData = ClipData.newUri(context.contentResolver, "GIF", uri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            val chooser = Intent.createChooser(shareIntent, "ارسال فایل به برنامه‌ها...")
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(chooser)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Tries each listed package in order and returns true at the first one whose activity starts.
     * A package that is missing throws, and the next one is tried. If none accepts, it falls back
     * to shareGif and returns false.
     */
    fun shareToTelegram(context: Context, gifFile: File): Boolean {
        try {
            val uri = FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                gifFile
            )
            val isVideo = gifFile.name.endsWith(".mp4", ignoreCase = true)
            val mimeType = if (isVideo) "video/mp4" else "image/gif"

            val telegramPackages = listOf(
                "org.telegram.messenger",
                "org.telegram.messenger.web",
                "org.telegram.plus",
                "org.thunderdog.challegram"
            )
            for (pkg in telegramPackages) {
                try {
                    val intent = Intent(Intent.ACTION_SEND).apply {
                        type = mimeType
                        setPackage(pkg)
                        putExtra(Intent.EXTRA_STREAM, uri)
                        clipData = ClipData.newUri(context.contentResolver, "GIF Animation", uri)
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    context.startActivity(intent)
                    return true
                } catch (_: Exception) {}
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        shareGif(context, gifFile)
        return false
    }

    /**
     * Copies the file into shared media storage, using Movies/GIFs for .mp4 files and
     * Pictures/GIFs otherwise, under a fresh timestamped name. Returns false if the MediaStore
     * insert yields null or if anything throws.
     */
    suspend fun saveGifToGallery(context: Context, gifFile: File): Boolean = withContext(Dispatchers.IO) {
        try {
            val isVideo = gifFile.name.endsWith(".mp4")
            val mimeType = if (isVideo) "video/mp4" else "image/gif"
            val relativeDirName = if (isVideo) Environment.DIRECTORY_MOVIES else Environment.DIRECTORY_PICTURES
            val relativePath = "$relativeDirName/GIFs"
            val outFileName = "GIF_${System.currentTimeMillis()}${if (isVideo) ".mp4" else ".gif"}"

            // On API 29 and above the entry is inserted with IS_PENDING = 1, filled, and then
            // updated to 0, which keeps other apps from seeing a partly written file.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val values = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, outFileName)
                    put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
                    put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath)
                    put(MediaStore.MediaColumns.IS_PENDING, 1)
                }
                val resolver = context.contentResolver
                val collectionUri = if (isVideo) MediaStore.Video.Media.EXTERNAL_CONTENT_URI else MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                val itemUri = resolver.insert(collectionUri, values) ?: return@withContext false

                resolver.openOutputStream(itemUri)?.use { os ->
                    FileInputStream(gifFile).use { fis ->
                        fis.copyTo(os)
                    }
                }
                values.clear()
                values.put(MediaStore.MediaColumns.IS_PENDING, 0)
                resolver.update(itemUri, values, null, null)
            } else {
                // Below API 29 the file is written directly into the public directory, and a media
                // scanner broadcast makes it appear in galleries.
                val publicDir = Environment.getExternalStoragePublicDirectory(relativeDirName)
                val appDir = File(publicDir, "GIFs")
                if (!appDir.exists()) appDir.mkdirs()
                val destFile = File(appDir, outFileName)
                FileInputStream(gifFile).use { fis ->
                    FileOutputStream(destFile).use { fos ->
                        fis.copyTo(fos)
                    }
                }
                val scanIntent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE).apply {
                    data = Uri.fromFile(destFile)
                }
                context.sendBroadcast(scanIntent)
            }
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    /**
     * Scales to the target width rounded down to even, keeping the aspect ratio with the height
     * rounded up to even and at least 2. Example: 1280x720 at target 480 gives 480x270. It returns
     * src itself when the size already matches, so callers must check identity before recycling.
     */
    private fun scaleBitmap(src: Bitmap, targetWidth: Int): Bitmap {
        val safeWidth = (targetWidth / 2) * 2
        val scaleFactor = src.height.toFloat() / src.width.toFloat()
        val safeHeight = (safeWidth * scaleFactor).toInt().coerceAtLeast(2)
        val fixedH = ((safeHeight + 1) / 2) * 2

        if (src.width == safeWidth && src.height == fixedH) return src

        val dst = Bitmap.createBitmap(safeWidth, fixedH, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(dst)
        val paint = Paint(
            Paint.ANTI_ALIAS_FLAG or
            Paint.DITHER_FLAG or
            Paint.FILTER_BITMAP_FLAG
        )
        canvas.drawBitmap(
            src,

            Rect(0, 0, src.width, src.height),
            Rect(0, 0, safeWidth, fixedH),
            paint
        )
        return dst
    }
}
