/*
 * Downloads a remote file in parallel byte ranges, each fetched by its own IO coroutine into a
 * separate .partN file beside the target, then copies the parts into the target at their offsets.
 * Each part file's length doubles as its resume point, so a later call requests only the missing
 * tail of every range. All coroutines share the last report time and byte baseline, and they sum
 * the part file sizes to push overall progress and speed to the download DAO. A pause flag in the
 * engine stops the read loops and skips the final stitching, leaving the parts on disk.
 */
package com.example.utils

import com.example.data.DownloadEntity
import java.io.File
import java.io.RandomAccessFile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch

internal suspend fun CoroutineScope.downloadInChunks(
    targetFile: File,
    totalBytes: Long,
    numChunks: Int,
    engine: DownloadManagerEngine,
    entity: DownloadEntity
) {
    // 1. Pre-allocate the file size
    val raf = RandomAccessFile(targetFile, "rw")
    // Setting the length up front lets the stitch step seek to any chunk offset, even before
    // earlier parts are written.
    raf.setLength(totalBytes)
    raf.close()

    // Integer division: 1000 bytes in 3 chunks gives 333, so the ranges are 0-332, 333-665 and
    // 666-999, with the last range taking the remainder.
    val chunkSize = totalBytes / numChunks
    var lastReportTime = System.currentTimeMillis()
    // The speed baseline is what the part files already hold (the target file is full length already).
    var lastDownloadedBytes = (0 until numChunks).sumOf { File(targetFile.parent, "${targetFile.name}.part$it").length() }

    // 2. Launch independent coroutines for each chunk
    val downloadJobs = (0 until numChunks).map { i ->
        val startByte = i * chunkSize
        val endByte = if (i == numChunks - 1) totalBytes - 1 else startByte + chunkSize - 1

        launch(Dispatchers.IO) {
            val partFile = File(targetFile.parent, "${targetFile.name}.part$i")
            var downloadedChunkBytes = if (partFile.exists()) partFile.length() else 0L
            // A part holding 100 bytes of the range starting at 333 resumes at 433, while a part
            // already at full length gives a start past endByte.
            val requestStart = startByte + downloadedChunkBytes

            if (requestStart > endByte) return@launch // Chunk already completed

            // The range header is inclusive at both ends, which matches endByte.
            val conn = engine.openHttpConnection(entity.url, entity.userId, "GET", "bytes=$requestStart-$endByte")
            if (conn.responseCode == 206 || conn.responseCode == 200) {
                conn.inputStream.use { input ->
                    RandomAccessFile(partFile, "rw").use { raf ->
                        if (conn.responseCode == 200) {
                            // The range was ignored and the whole file comes back: skip to this part
                            // and write it again from its start.
                            downloadedChunkBytes = 0L
                            input.skipUpTo(startByte)
                        }
                        raf.seek(downloadedChunkBytes)
                        val buffer = ByteArray(8192)
                        var bytesRead: Int
                        while (input.read(buffer).also { bytesRead = it } != -1) {
                            // When paused, the bytes just read are not written, so the part file
                            // stays a clean prefix that the next call resumes from.
                            if (engine.pauseRequestMap[entity.id] == true) break

                            // Only this part's bytes are kept.
                            bytesRead = minOf(bytesRead.toLong(), endByte - startByte + 1 - downloadedChunkBytes).toInt()
                            raf.write(buffer, 0, bytesRead)
                            downloadedChunkBytes += bytesRead

                            // Report overall aggregated progress
                            val now = System.currentTimeMillis()
                            // Reports at most every 800 ms across all chunks, because the
                            // timestamp and baseline are shared; 400,000 new bytes in 0.8 s gives
                            // 500,000 bytes per second.
                            if (now - lastReportTime >= 800) {
                                var totalDownloaded = 0L
                                for (j in 0 until numChunks) {
                                    val pf = File(targetFile.parent, "${targetFile.name}.part$j")
                                    if (pf.exists()) totalDownloaded += pf.length()
                                }

                                val elapsedSec = (now - lastReportTime) / 1000.0
                                val bytesDiff = totalDownloaded - lastDownloadedBytes
                                val speed = if (elapsedSec > 0) (bytesDiff / elapsedSec).toLong() else 0L

                                lastReportTime = now
                                lastDownloadedBytes = totalDownloaded

                                engine.downloadDao.updateProgress(
                                    id = entity.id,
                                    downloadedBytes = totalDownloaded,
                                    totalBytes = totalBytes,
                                    speedBytesPerSec = speed.coerceAtLeast(0L),
                                    status = "DOWNLOADING"
                                )
                            }
                            // Ends this chunk once its range is full, without waiting for the
                            // stream to finish.
                            if (startByte + downloadedChunkBytes > endByte) break
                        }
                    }
                }
            } else {
                // An error status fails this part, so the file is not stitched with a hole.
                conn.disconnect()
                throw java.io.IOException("HTTP ${conn.responseCode} for bytes $requestStart-$endByte")
            }
            conn.disconnect()
        }
    }

    downloadJobs.joinAll()

    // 3. Stitch downloaded chunks together into final file
    if (engine.pauseRequestMap[entity.id] != true) {
        RandomAccessFile(targetFile, "rw").use { finalRaf ->
            for (i in 0 until numChunks) {
                val partFile = File(targetFile.parent, "${targetFile.name}.part$i")
                if (partFile.exists()) {
                    // Writes each part at the offset where its range started, i * chunkSize, so
                    // the target's layout matches the requested ranges.
                    finalRaf.seek(i * chunkSize)
                    partFile.inputStream().use { fis ->
                        val buffer = ByteArray(16384)
                        var n: Int
                        while (fis.read(buffer).also { n = it } != -1) {
                            finalRaf.write(buffer, 0, n)
                        }
                    }
                    partFile.delete()
                }
            }
        }
    }
}
