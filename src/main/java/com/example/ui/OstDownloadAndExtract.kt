/*
 * Turns a zipped album of MP3 files into an OSTAlbum published on AppViewModel, either by
 * rescanning an earlier extraction folder or by downloading, unpacking and scanning the zip. A
 * HEAD request decides between a four-part ranged download, whose parts are stitched in order, and
 * a single streamed download that reports progress. Extraction checks every entry path, writes
 * each MP3's embedded picture to a cover file and collects tracks into foundTracks, which the
 * cache scan fills the same way. Cover gaps are then filled, download-state fields are reset and
 * follow-up work is launched in the view model's scope; cancellation is checked at each stage.
 */
package com.example.ui

import android.app.Application
import android.media.MediaMetadataRetriever
import android.util.Base64
import androidx.lifecycle.viewModelScope
import java.io.File
import java.net.HttpURLConnection
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

suspend fun kotlinx.coroutines.CoroutineScope.downloadAndExtractOst(
    viewModel: AppViewModel,
    contentId: Int,
    zipUrl: String,
    fallbackCoverUrl: String?,
    title: String
) {
    val context = viewModel.getApplication<Application>().applicationContext
    // The folder key combines contentId with the URL's hash, so the same content served from a
    // different zip URL normally gets a separate folder and never reuses stale files.
    val extractDir = File(context.filesDir, "ost_${contentId}_${zipUrl.hashCode()}")
    
    // Shared by the cache scan, the extraction loop and the cover pass below; the catch blocks
    // clear it so that no partial list survives a failure.
    var foundTracks = mutableListOf<OSTTrack>()
    // Holds the last non-cover image seen; which image wins depends on listing or zip order when
    // an album has several.
    var albumCoverPath = ""

    // Rebuilds the track list from files already on disk, producing the same titles and cover
    // files as the extraction loop.
    fun findFilesRecursively(dir: File) {
        val files = dir.listFiles() ?: return
        for (f in files) {
            if (f.isDirectory) {
                findFilesRecursively(f)
            } else {
                val nameStr = f.name.lowercase()
                if (nameStr.endsWith(".mp3")) {
                    var localCoverPath = ""
                    // Per-track covers are kept at the root of extractDir whatever subfolder the
                    // MP3 is in, so a second scan finds the saved cover instead of decoding the
                    // MP3 again.
                    val localCoverFile = File(extractDir, "cover_${f.nameWithoutExtension}.jpg")
                    if (localCoverFile.exists()) {
                        localCoverPath = localCoverFile.absolutePath
                    } else {
                        // A track with no embedded picture, or one that fails to decode, keeps an
                        // empty cover path for the cover pass below to fill.
                        var retriever: MediaMetadataRetriever? = null
                        try {
                            retriever = MediaMetadataRetriever()
                            retriever.setDataSource(f.absolutePath)
                            val artBytes = retriever.embeddedPicture
                            if (artBytes != null) {
                                java.io.FileOutputStream(localCoverFile).use { it.write(artBytes) }
                                localCoverPath = localCoverFile.absolutePath
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        } finally {
                            try {
                                retriever?.release()
                            } catch (ignored: Exception) {}
                        }
                    }
                    
                    // Example: Track_01.mp3 becomes the title "Track 01".
                    val cleanName = f.nameWithoutExtension.replace("_", " ")
                    foundTracks.add(OSTTrack(
                        title = cleanName,
                        artist = "هنرمند OST",
                        audioUrlOrPath = f.absolutePath,
                        coverUrlOrPath = localCoverPath
                    ))
                } else if (nameStr.endsWith(".jpg") || nameStr.endsWith(".jpeg") || nameStr.endsWith(".png")) {
                    // Files named cover_ are the per-track covers written here, so they are kept
                    // out of the album-wide cover.
                    if (!f.name.startsWith("cover_")) {
                        albumCoverPath = f.absolutePath
                    }
                }
            }
        }
    }

    var usedCache = false
    // A non-empty folder counts as cached only if the scan finds at least one MP3; otherwise the
    // zip is fetched again into the same folder.
    if (extractDir.exists() && extractDir.listFiles()?.isNotEmpty() == true) {
        findFilesRecursively(extractDir)
        if (foundTracks.isNotEmpty()) {
            usedCache = true
        }
    }

    if (!usedCache) {
        if (!extractDir.exists()) extractDir.mkdirs()

        // Proceed with download if needed
        if (zipUrl.isNotBlank() && (zipUrl.startsWith("http://") || zipUrl.startsWith("https://"))) {
            try {
                val url = java.net.URL(com.example.utils.UrlUtils.formatAuthenticatedUrl(zipUrl, viewModel._currentUser.value, viewModel.getApplication<Application>()))
                
                // Build Auth (sent over https only, never in the clear)
                var authString: String? = null
                val currentUsr = viewModel._currentUser.value
                // The Basic credential is built only for https URLs with a logged-in user whose
                // password is stored; in any other case both requests go out without an
                // Authorization header.
                if (currentUsr != null && currentUsr.username.isNotBlank() && url.protocol == "https") {
                    val securePass = com.example.utils.SecurityUtils.getEncryptedPrefs(viewModel.getApplication<Application>())
                        .getString("secure_password_${currentUsr.username}", "") ?: ""
                    if (securePass.isNotBlank()) {
                        val rawAuth = "${currentUsr.username}:$securePass"
                        // Example: user "a" with password "b" yields "Basic " plus the Base64 of
                        // "a:b"; NO_WRAP keeps the header value on one line.
                        authString = "Basic " + Base64.encodeToString(rawAuth.toByteArray(), Base64.NO_WRAP)
                    }
                }
                
                // The defaults of -1 and false select the single-stream download whenever the HEAD
                // request fails or reports no size.
                var fileSize = -1L
                var supportsRanges = false
                try {
                    val headConn = url.openConnection() as HttpURLConnection
                    headConn.requestMethod = "HEAD"
                    headConn.connectTimeout = 15000
                    headConn.readTimeout = 15000
                    if (authString != null) {
                        headConn.setRequestProperty("Authorization", authString)
                    }
                    headConn.connect()
                    val respCode = headConn.responseCode
                    if (respCode == HttpURLConnection.HTTP_OK || respCode == HttpURLConnection.HTTP_PARTIAL) {
                        // contentLength is -1 when the server sends no length, which also leads to
                        // the single-stream path.
                        fileSize = headConn.contentLength.toLong()
                        val acceptRanges = headConn.getHeaderField("Accept-Ranges")
                        // Range requests are assumed only when Accept-Ranges names bytes; a
                        // missing header or "none" keeps supportsRanges false.
                        if (acceptRanges != null && acceptRanges.contains("bytes")) {
                            supportsRanges = true
                        }
                    }
                    try { headConn.disconnect() } catch(ignored: Exception) {}
                } catch (e: Exception) {
                    supportsRanges = false
                }

                // createTempFile gives a unique name in cacheDir, so two downloads running at once
                // never write the same zip.
                val cacheZipFile = File.createTempFile("ost_temp", ".zip", context.cacheDir)
                
                val threadCount = 4
                if (supportsRanges && fileSize > 0) {
                    // Multi-threaded logic
                    val partSize = fileSize / threadCount
                    // A one-element array, passed with syncLock to the chunk function, can be
                    // updated in place by that callee.
                    val downloadedTracker = longArrayOf(0)
                    val syncLock = Object()
                    val chunkFiles = Array(threadCount) { File.createTempFile("ost_part_$it", ".tmp", context.cacheDir) }
                    
                    try {
                        // coroutineScope returns only after every coroutine started in it has
                        // finished, and it rethrows a child's failure into the catch below.
                        coroutineScope {
                            downloadChunksConcurrently(this, threadCount, partSize, fileSize, url, authString, chunkFiles, syncLock, downloadedTracker, viewModel)
                        }
                    } catch (e: Exception) {
                        // A failed part removes every chunk and the temporary zip as well
                        chunkFiles.forEach { it.delete() }
                        cacheZipFile.delete()
                        throw e
                    }
                    
                    // If the job was cancelled while parts were loading, the parts and the zip are
                    // discarded before any stitching.
                    if (!isActive) {
                        chunkFiles.forEach { it.delete() }
                        cacheZipFile.delete()
                        return
                    }
                    
                    // Stitch chunks together sequentially
                    java.io.FileOutputStream(cacheZipFile).use { outStream ->
                        for (chunkPart in chunkFiles) {
                            // Parts are appended in index order, so the zip is only intact if part
                            // i holds the i-th byte range.
                            java.io.FileInputStream(chunkPart).use { fis ->
                                fis.copyTo(outStream)
                            }
                            chunkPart.delete() // delete chunk part immediately to free storage
                        }
                    }
                } else {
                    // Fallback to single threaded download
                    val conn = url.openConnection() as HttpURLConnection
                    conn.connectTimeout = 15000
                    conn.readTimeout = 15000
                    if (authString != null) {
                        conn.setRequestProperty("Authorization", authString)
                    }
                    conn.connect()

                    // Any status other than 200 leaves the temporary zip empty, so extraction
                    // finds no entries and no tracks.
                    if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                        val totalSize = conn.contentLength
                        val buffer = ByteArray(8192)
                        var bytesRead: Int
                        var totalDownloaded = 0

                        conn.inputStream.use { input ->
                            cacheZipFile.outputStream().use { output ->
                                while (input.read(buffer).also { bytesRead = it } != -1) {
                                    // Breaking out stops the transfer; the isActive check after
                                    // the download then deletes the partial zip.
                                    if (!isActive) break
                                    output.write(buffer, 0, bytesRead)
                                    totalDownloaded += bytesRead
                                    
                                    if (totalSize > 0) {
                                        // The 100L makes the product a Long, so large byte counts
                                        // do not overflow Int; 512,000 of 2,048,000 bytes gives
                                        // 25.
                                        val progress = (totalDownloaded * 100L / totalSize).toInt()
                                        viewModel._ostDownloadProgress.value = "در حال دانلود: $progress%"
                                    } else {
                                        // Without a known size the text shows kilobytes instead,
                                        // for example 5,120,000 bytes shows as 5000 KB.
                                        viewModel._ostDownloadProgress.value = "در حال دانلود: ${totalDownloaded / 1024} KB"
                                    }
                                }
                            }
                        }
                    }
                }
                
                if (!isActive) {
                    cacheZipFile.delete()
                    return
                }

                viewModel._ostDownloadProgress.value = "در حال استخراج آهنگ‌ها..."

                java.util.zip.ZipInputStream(cacheZipFile.inputStream()).use { zipIn ->
                    var zipEntry = zipIn.nextEntry
                    while (zipEntry != null) {
                        if (!isActive) {
                            // A half-extracted folder must not pass as a cached album later.
                            extractDir.deleteRecursively()
                            break
                        }
                        if (!zipEntry.isDirectory) {
                            // Entry names use "/" separators and may contain folders, which are
                            // recreated under extractDir.
                            val outFile = extractDir.resolve(zipEntry.name)
                            // Skip entries that would be written outside the extraction folder
                            if (!outFile.canonicalPath.startsWith(extractDir.canonicalPath + File.separator)) {
                                // The entry must be closed and the next one fetched before
                                // continuing, or the loop would see the same entry again.
                                zipIn.closeEntry()
                                zipEntry = zipIn.nextEntry
                                continue
                            }
                            outFile.parentFile?.mkdirs()
                            
                            java.io.FileOutputStream(outFile).use { output ->
                                zipIn.copyTo(output)
                            }
                            
                            // The same MP3 and image rules as in the cache scan apply, so a later
                            // rescan rebuilds an equivalent track list.
                            val outFileLower = zipEntry.name.lowercase()
                            if (outFileLower.endsWith(".mp3")) {
                                // Named from the file name without its folder, which matches the
                                // cover file name the cache scan looks for.
                                val localCoverFile = File(extractDir, "cover_${outFile.nameWithoutExtension}.jpg")
                                var coverPath = ""
                                var retriever: MediaMetadataRetriever? = null
                                try {
                                    retriever = MediaMetadataRetriever()
                                    retriever.setDataSource(outFile.absolutePath)
                                    val artBytes = retriever.embeddedPicture
                                    if (artBytes != null) {
                                        java.io.FileOutputStream(localCoverFile).use { it.write(artBytes) }
                                        coverPath = localCoverFile.absolutePath
                                    }
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                } finally {
                                    try {
                                        retriever?.release()
                                    } catch (ignored: Exception) {}
                                }
                                
                                // Example: the entry music/Track_01.mp3 gives the title "Track
                                // 01".
                                val cleanName = zipEntry.name.substringAfterLast("/").substringBeforeLast(".").replace("_", " ")
                                foundTracks.add(OSTTrack(
                                    title = cleanName,
                                    artist = "هنرمند OST",
                                    audioUrlOrPath = outFile.absolutePath,
                                    coverUrlOrPath = coverPath
                                ))
                            } else if (outFileLower.endsWith(".jpg") || outFileLower.endsWith(".jpeg") || outFileLower.endsWith(".png")) {
                                val name = zipEntry.name.substringAfterLast("/")
                                if (!name.startsWith("cover_")) {
                                    albumCoverPath = outFile.absolutePath
                                }
                            }
                        }
                        zipIn.closeEntry()
                        zipEntry = zipIn.nextEntry
                    }
                }
                // The zip is only needed for extraction; the extracted folder becomes the cache
                // for later calls.
                cacheZipFile.delete()
                
            } catch (e: Exception) {
                // A failure drops the tracks and files extracted so far, so no partial album is
                // published, now or from the cache later.
                e.printStackTrace()
                foundTracks.clear()
                extractDir.deleteRecursively()
            }
        }
    }

    // On cancellation the function returns without changing the download-state fields.
    if (!isActive) return

    // No tracks, whether from an empty zip, a failed download or a URL that is not http(s), only
    // resets the three download-state fields.
    if (foundTracks.isEmpty()) {
        viewModel._isDownloadingOst.value = false
        viewModel._currentDownloadingZipUrl.value = ""
        viewModel._ostDownloadProgress.value = ""
        return
    }

    // Assign cover art to tracks that don't have it
    for (i in foundTracks.indices) {
        // Cover precedence: the track's embedded art first, then the album image from the zip,
        // then fallbackCoverUrl; if all three are missing, the path stays empty.
        if (foundTracks[i].coverUrlOrPath.isEmpty()) {
            if (albumCoverPath.isNotEmpty()) {
                foundTracks[i] = foundTracks[i].copy(coverUrlOrPath = albumCoverPath)
            } else if (!fallbackCoverUrl.isNullOrEmpty()) {
                foundTracks[i] = foundTracks[i].copy(coverUrlOrPath = fallbackCoverUrl)
            }
        }
    }

    val album = OSTAlbum(
        contentId = contentId,
        albumTitle = title,
        zipUrl = zipUrl,
        isDownloaded = true,
        tracks = foundTracks
    )

    // Update internal tracking
    viewModel._currentOstAlbum.value = album
    // These three resets match the no-tracks branch above, so every path that publishes or finds
    // nothing leaves the same idle state.
    viewModel._isDownloadingOst.value = false
    viewModel._currentDownloadingZipUrl.value = ""
    viewModel._ostDownloadProgress.value = ""

    // Follow-up work on the main thread in the view model's scope
    viewModel.viewModelScope.launch(kotlinx.coroutines.Dispatchers.Main) {
        // Launched in viewModelScope instead of the calling scope, so it runs on the main thread
        // and is tied to the view model's lifetime, not to this download.
        notifyOstAlbumReady(viewModel)
    }
}
