/*
 * Downloads one resource in numThreads parallel HTTP range requests, writing chunk i into
 * tempFiles[i]. Each chunk runs as its own coroutine on the IO dispatcher inside the given scope.
 * Bytes read go into the shared counter totalDownloadedBytes[0] under progressLock, and a
 * percentage is published through the view model's progress flow. awaitAll returns once every
 * chunk finishes and rethrows the first failure, so the caller merges tempFiles only after a
 * normal return.
 */
package com.example.ui

import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL

import kotlin.io.use
import com.example.utils.skipUpTo

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.isActive

internal suspend fun downloadChunksConcurrently(
    scope: CoroutineScope,
    numThreads: Int,
    chunkSize: Long,
    totalBytes: Long,
    url: URL,
    authHeaderStr: String?,
    tempFiles: Array<File>,
    progressLock: Any,
    totalDownloadedBytes: LongArray,
    viewModel: AppViewModel
): List<Unit> {
    val deferreds = (0 until numThreads).map { index ->
        scope.async(Dispatchers.IO) {
            // The last chunk runs to the end of the file
            val startByte = index * chunkSize
            // With totalBytes 1000, numThreads 3 and chunkSize 333, the ranges are 0-332, 333-665
            // and 666-999, so the last chunk also takes the remainder.
            val endByte = if (index == numThreads - 1) totalBytes - 1 else (index + 1) * chunkSize - 1
            
            val conChunk = url.openConnection() as HttpURLConnection
            // Both timeouts are 15 seconds, in milliseconds.
            conChunk.connectTimeout = 15000
            conChunk.readTimeout = 15000
            if (authHeaderStr != null) {
                conChunk.setRequestProperty("Authorization", authHeaderStr)
            }
            conChunk.setRequestProperty("Range", "bytes=$startByte-$endByte")
            conChunk.connect()
            
            // Any other status fails the download.
            if (conChunk.responseCode == HttpURLConnection.HTTP_PARTIAL || conChunk.responseCode == HttpURLConnection.HTTP_OK) {
                conChunk.inputStream.use { input ->
                    FileOutputStream(tempFiles[index]).use { output ->
                        // A 200 reply ignored the range and sends the whole file: skip to this chunk
                        // and keep only its bytes.
                        if (conChunk.responseCode == HttpURLConnection.HTTP_OK) input.skipUpTo(startByte)
                        // The Range bounds are inclusive, hence the +1.
                        var left = endByte - startByte + 1
                        val buffer = ByteArray(8192)
                        var bytesRead = 0
                        // Stops at the chunk's end, end of stream or on cancellation, which leaves a
                        // partial temp file.
                        while (left > 0 && input.read(buffer).also { bytesRead = it } != -1 && isActive) {
                            // Trims the final read so bytes past endByte are never written, which
                            // matters when a 200 reply streams beyond this chunk.
                            bytesRead = minOf(bytesRead.toLong(), left).toInt()
                            left -= bytesRead
                            output.write(buffer, 0, bytesRead)
                            synchronized(progressLock) {
                                totalDownloadedBytes[0] += bytesRead
                                // For example, 250 of 1000 bytes gives 25.
                                val progressPct = (totalDownloadedBytes[0] * 100 / totalBytes).toInt()
                                viewModel._ostDownloadProgress.value = "در حال دانلود (چند اتصاله): $progressPct%"
                            }
                        }
                    }
                }
            } else {
                conChunk.disconnect()
                // This exception fails this deferred, and awaitAll then fails too.
                throw java.io.IOException("HTTP ${conChunk.responseCode} for bytes $startByte-$endByte")
            }
            conChunk.disconnect()
        }
    }
    return deferreds.awaitAll()
}
