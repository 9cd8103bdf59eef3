/*
 * Downloads files over HTTP into the public Downloads directory and keeps each download's state in
 * a Room table through downloadDao, running at most one download at a time. enqueueBatchDownloads
 * inserts PENDING rows and calls processQueue. Under a mutex, processQueue picks the next PENDING
 * row and calls startDownload, whose job runs executeMultiThreadDownload and calls processQueue
 * again when it ends. Each attempt fetches either four ranged parts or one resumable stream
 * through openHttpConnection, which adds Basic credentials and follows redirects by hand.
 * activeJobMap holds the running jobs and pauseRequestMap holds per-id pause flags, which the
 * pause, delete and copy loops all read.
 */
package com.example.utils

import android.content.Context
import com.example.data.AppDatabase
import com.example.data.DownloadEntity
import java.io.File
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Built only through getInstance, so every caller shares one coroutine scope, one job map, one
 * pause map and one queue mutex.
 */
class DownloadManagerEngine private constructor(private val context: Context) {

    private val db: AppDatabase = AppDatabase.getDatabase(context)
    internal val downloadDao = db.downloadDao()
    /**
     * Because of the SupervisorJob, one download coroutine that fails does not cancel the scope or
     * the other jobs launched in it. All work runs on the IO dispatcher.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    // Track currently running download jobs and their pause/cancel flags
    private val activeJobMap = ConcurrentHashMap<Int, Job>()
    /**
     * A value of true marks an id as paused. startDownload sets it back to false, startAll clears
     * every entry, and the copy loops, executeMultiThreadDownload and processQueue all check it
     * before going on.
     */
    internal val pauseRequestMap = ConcurrentHashMap<Int, Boolean>()
    // Queue passes run one at a time, so two of them cannot both see no running job and start two.
    private val queueLock = Mutex()

    val allDownloadsFlow = downloadDao.getAllDownloadsFlow()

    companion object {
        @Volatile
        private var INSTANCE: DownloadManagerEngine? = null

        // Uses double-checked locking on the volatile INSTANCE. It keeps the application context
        // rather than the one passed in, so the singleton does not hold a shorter-lived context.
        fun getInstance(context: Context): DownloadManagerEngine {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: DownloadManagerEngine(context.applicationContext).also {
                    INSTANCE = it
                }
            }
        }
    }

    /**
     * The directory is created when it is missing, but the result of mkdirs is not checked.
     * enqueueBatchDownloads calls this once for each candidate file path.
     */
    fun getDownloadDir(): File {
        val publicDownloads = android.os.Environment.getExternalStoragePublicDirectory(
            android.os.Environment.DIRECTORY_DOWNLOADS
        )
        if (!publicDownloads.exists()) {
            publicDownloads.mkdirs()
        }
        return publicDownloads
    }

    private fun extractFileNameFromUrl(url: String, fallbackTitle: String, episodeTitle: String, quality: String): String {
        try {
            // Extract pure file name from path/query
            val pathWithoutQuery = url.substringBefore('?').substringBefore('#')
            val trimmedPath = pathWithoutQuery.trim()
            val rawFileName = trimmedPath.substringAfterLast('/').trim()
            
            // URLDecoder throws IllegalArgumentException on a bad escape such as "%zz", which
            // sends control to the catch block below.
            val decodedFileName = java.net.URLDecoder.decode(rawFileName, "UTF-8")
            
            if (decodedFileName.isNotBlank()) {
                // Sanitize filename to remove invalid system characters
                return decodedFileName.replace("[\\\\/:*?\"<>|]".toRegex(), "_")
            }
            
            // The fallback keeps only the characters the pattern allows and then turns spaces into
            // underscores. For example, title "Show", episode "Ep 1" and quality "720p" give
            // "Show_Ep_1_720p.mp4".
            val safeTitle = fallbackTitle.replace("[^a-zA-Z0-9آ-ی\\s_-]".toRegex(), "").trim()
            val safeEp = episodeTitle.replace("[^a-zA-Z0-9آ-ی\\s_-]".toRegex(), "").trim()
            return "${safeTitle}_${safeEp}_${quality}.mp4".replace(" ", "_")
        } catch (e: Exception) {
            // Reached when decoding failed. The raw, undecoded segment is used, with the reserved
            // characters replaced by '_'.
            val pathWithoutQuery = url.substringBefore('?').substringBefore('#')
            val trimmedPath = pathWithoutQuery.trim()
            val rawFileName = trimmedPath.substringAfterLast('/').trim()
            if (rawFileName.isNotBlank()) {
                return rawFileName.replace("[\\\\/:*?\"<>|]".toRegex(), "_")
            }
            return "${fallbackTitle}_${episodeTitle}_${quality}.mp4".replace("[\\\\/:*?\"<>|]".toRegex(), "_") 
        }
    }

    /**
     * Returns how many new rows were inserted. Existing rows that are reset from FAILED or PAUSED
     * to PENDING are not counted, and existing rows in any other status are left unchanged.
     */
    suspend fun enqueueBatchDownloads(
        userId: Int,
        contentId: Int,
        contentTitle: String,
        posterPath: String,
        items: List<BatchDownloadItem>
    ): Int {
        val entitiesToInsert = mutableListOf<DownloadEntity>()
        // Each row keeps a file of its own, even where two URLs end in the same name.
        val usedPaths = downloadDao.getAllDownloadsFlow().first().map { it.localFilePath }.toMutableSet()

        for (item in items) {
            // Check if already in Room
            val existing = downloadDao.getDownloadByUrl(item.url)
            if (existing != null) {
                // If it is failed/paused, reset to PENDING, otherwise skip
                if (existing.status == "FAILED" || existing.status == "PAUSED") {
                    downloadDao.updateStatus(existing.id, "PENDING")
                }
            } else {
                val fileName = extractFileNameFromUrl(item.url, contentTitle, item.episodeTitle, item.quality)
                var targetFile = File(getDownloadDir(), fileName)
                // Suffixes are added before the extension until a path is free: "ep.mp4" becomes
                // "ep_1.mp4", then "ep_2.mp4". A name with no dot keeps the whole name as its
                // stem, so "ep" becomes "ep_1".
                val stem = fileName.substringBeforeLast('.')
                var n = 1
                while (!usedPaths.add(targetFile.absolutePath)) {
                    targetFile = File(getDownloadDir(), "${stem}_${n++}${fileName.removePrefix(stem)}")
                }
                
                val entity = DownloadEntity(
                    userId = userId,
                    contentId = contentId,
                    contentTitle = contentTitle,
                    posterPath = posterPath,
                    episodeTitle = item.episodeTitle,
                    isSoftSub = item.isSoftSub,
                    quality = item.quality,
                    url = item.url,
                    localFilePath = targetFile.absolutePath,
                    status = "PENDING",
                    downloadedBytes = 0L,
                    totalBytes = 0L,
                    speedBytesPerSec = 0L
                )
                entitiesToInsert.add(entity)
            }
        }

        if (entitiesToInsert.isNotEmpty()) {
            // All new rows are written in one insert call.
            downloadDao.insertDownloads(entitiesToInsert)
        }

        // Runs even when nothing was inserted, so rows that were just reset to PENDING can still
        // start.
        processQueue()
        return entitiesToInsert.size
    }

    /**
     * The pause flag is cleared first, so that the new job's loops do not stop at once. If a job
     * for this id is still active, nothing else happens. This method does not check the
     * one-download limit itself; processQueue applies it.
     */
    fun startDownload(id: Int) {
        pauseRequestMap[id] = false
        val existingJob = activeJobMap[id]
        if (existingJob != null && existingJob.isActive) return

        DownloadService.start(context)

        val job = scope.launch {
            try {
                // If the row is missing or already COMPLETED, the job ends here, and the finally
                // block still runs.
                val downloadEntity = downloadDao.getDownloadById(id) ?: return@launch
                if (downloadEntity.status == "COMPLETED") return@launch

                // Update status to DOWNLOADING immediately
                downloadDao.updateStatus(id, "DOWNLOADING")

                // Execute download chunked multi-threaded/resumable
                executeMultiThreadDownload(downloadEntity)
            } finally {
                // The job removes itself (not a newer job of a resumed download) and kicks the queue
                // even after failure or cancellation, so the next PENDING item still starts.
                activeJobMap.remove(id, coroutineContext.job)
                processQueue()
            }
        }
        activeJobMap[id] = job
    }

    /**
     * The flag is set before the cancel, so the copy loops and the catch block in
     * executeMultiThreadDownload treat the stop as a pause. The byte counts saved here are the
     * last ones the progress updates wrote. processQueue then lets another PENDING row start.
     */
    fun pauseDownload(id: Int) {
        pauseRequestMap[id] = true
        val job = activeJobMap.remove(id)
        job?.cancel()
        scope.launch {
            downloadDao.updateStatus(id, "PAUSED")
            val downloaded = getDownloadedBytes(id)
            val total = getTotalBytes(id)
            downloadDao.updateProgress(id, downloaded, total, 0L, "PAUSED")
            processQueue()
        }
    }

    /**
     * Pausing first cancels any running job before its files are removed. The row is deleted even
     * when deleting a file throws.
     */
    fun deleteDownload(id: Int, removeFile: Boolean = true) {
        pauseDownload(id)
        scope.launch {
            val entity = downloadDao.getDownloadById(id)
            if (entity != null && removeFile) {
                try {
                    val file = File(entity.localFilePath)
                    if (file.exists()) file.delete()
                    // Also delete chunk parts if any
                    val localFile = File(entity.localFilePath)
                    // Tries part suffixes 0 to 32. downloadInChunks only creates parts 0 to 3, so
                    // the others are simply absent.
                    for (i in 0..32) {
                        val partFile = File(localFile.parent, "${localFile.name}.part$i")
                        if (partFile.exists()) partFile.delete()
                    }
                } catch (e: Exception) {
                    // Ignore
                }
            }
            downloadDao.deleteDownloadById(id)
        }
    }

    /**
     * Only the rows are removed. The downloaded files stay on disk.
     */
    fun deleteAllDownloads() {
        // First pause all active downloads
        pauseAll()
        scope.launch {
            try {
                // Remove all entries from the db
                downloadDao.deleteAllDownloads()
            } catch (e: Exception) {
                // Ignore
            }
        }
    }

    /**
     * Starts queued downloads sequentially. Since active downloads are limited to 1,
     * this resumes all pending downloads in the FIFO queue.
     */
    fun startAll() {
        // Clearing every pause flag keeps processQueue from skipping rows that were paused
        // earlier. Each row the dao returns as uncompleted, other than DOWNLOADING ones, becomes
        // PENDING, and then one of them is started.
        scope.launch {
            pauseRequestMap.clear()
            val uncomplete = downloadDao.getUncompletedDownloads()
            for (download in uncomplete) {
                if (download.status != "DOWNLOADING") {
                    downloadDao.updateStatus(download.id, "PENDING")
                }
            }
            processQueue()
        }
    }

    /**
     * Stops the foreground service and pauses all downloads regardless of concurrency.
     */
    fun pauseAll() {
        // Takes a snapshot of the running ids, then flags and cancels each one. Because the map is
        // cleared, each job's own remove in its finally block finds nothing to remove. The dao
        // then marks uncompleted rows as paused and the service is stopped.
        scope.launch {
            val keys = activeJobMap.keys.toList()
            for (id in keys) {
                pauseRequestMap[id] = true
                activeJobMap[id]?.cancel()
            }
            activeJobMap.clear()
            downloadDao.pauseAllUncompletedDownloads()
            DownloadService.stop(context)
        }
    }

    /**
     * Reads the stored value, which is 0 when the row is missing.
     */
    private suspend fun getDownloadedBytes(id: Int): Long {
        return downloadDao.getDownloadById(id)?.downloadedBytes ?: 0L
    }

    private suspend fun getTotalBytes(id: Int): Long {
        return downloadDao.getDownloadById(id)?.totalBytes ?: 0L
    }

    private fun processQueue() {
        // The mutex makes two queue passes run one after the other. A job counts toward the limit
        // only while isActive is true.
        scope.launch { queueLock.withLock {
            val activeCount = activeJobMap.values.count { it.isActive }
            if (activeCount < 1) { // Limit to 1 concurrent active download
                // A row paused in this process is not restarted here; the oldest PENDING row goes instead.
                val nextPending = downloadDao.getNextPendingDownloadAsc()?.takeIf { pauseRequestMap[it.id] != true }
                    ?: downloadDao.getAllDownloadsFlow().first().lastOrNull { it.status == "PENDING" }
                if (nextPending != null) {
                    startDownload(nextPending.id)
                } else {
                    // Check if there are any other uncompleted downloads that are not Paused
                    val uncompleted = downloadDao.getUncompletedDownloads()
                    val hasActiveOrPending = uncompleted.any { it.status == "DOWNLOADING" || it.status == "PENDING" }
                    if (!hasActiveOrPending) {
                        // The service stops only when no uncompleted row is DOWNLOADING or
                        // PENDING, so paused and failed rows alone do not keep it running.
                        DownloadService.stop(context)
                    }
                }
            } else {
                // A download is running, so the foreground service is kept started.
                DownloadService.start(context)
            }
        } }
    }

    /**
     * Returns a connection that is already connected and has not been redirected further, or
     * throws IOException after five redirect responses. The caller must disconnect it.
     */
    internal suspend fun openHttpConnection(
        urlStr: String, 
        userId: Int, 
        requestMethod: String = "GET",
        rangeHeader: String? = null
    ): HttpURLConnection {
        // If no user has this id, the first stored user supplies the credentials.
        val user = db.userDao().getUserById(userId) ?: db.userDao().getFirstUser()

        // Clean up custom player parameters from URL
        var originalUrl = urlStr
            .substringBefore("#ss")
            .substringBefore("&ss=1")
            .trim()

        // Extract credentials from URL authority (user:password@domain)
        var basicAuthHeader: String? = null
        val uri = android.net.Uri.parse(originalUrl)
        val userInfo = uri.userInfo
        if (!userInfo.isNullOrEmpty()) {
            basicAuthHeader = userInfo
            // Rebuild the URL without the user info
            val host = uri.host ?: ""
            val scheme = uri.scheme ?: "https"
            val port = if (uri.port != -1) ":${uri.port}" else ""
            originalUrl = "$scheme://$host$port${originalUrl.substringAfter("$host$port")}"
        } else {
            // For a stored user, the password is read from the encrypted prefs under a
            // per-username key, with the database copy as fallback. If both are blank, no
            // Authorization header is sent.
            if (user != null && user.username.isNotBlank()) {
                // Determine password (encrypted if available, fallback to DB local cache)
                val encryptedPrefs = SecurityUtils.getEncryptedPrefs(context)
                var password = encryptedPrefs.getString("secure_password_${user.username}", "") ?: ""
                if (password.isBlank()) {
                    password = user.password
                }
                if (password.isNotBlank()) {
                    basicAuthHeader = "${user.username}:$password"
                }
            }
        }

        var currentUrlStr = originalUrl
        val originUri = android.net.Uri.parse(originalUrl)
        var redirectLimit = 5
        // Because the decrement happens in the test, the loop body runs at most five times.
        while (redirectLimit-- > 0) {
            val conn = URL(currentUrlStr).openConnection() as HttpURLConnection
            conn.requestMethod = requestMethod
            conn.connectTimeout = 15000
            conn.readTimeout = 15000
            // Handling redirects here means the origin check, the Authorization header and the
            // Range header are decided again on every hop.
            conn.instanceFollowRedirects = false // Handle redirects manually
            
            // Add User-Agent
            conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36")
            conn.setRequestProperty("Accept", "*/*")
            
            // Credentials are compared against the original URL's origin, so a redirect to another
            // host gets no Authorization header.
            if (!basicAuthHeader.isNullOrEmpty() && isSameOrigin(originUri, currentUrlStr)) {
                val authStr = android.util.Base64.encodeToString(
                    basicAuthHeader.toByteArray(Charsets.UTF_8),
                    android.util.Base64.NO_WRAP
                )
                conn.setRequestProperty("Authorization", "Basic $authStr")
            }
            
            if (rangeHeader != null) {
                conn.setRequestProperty("Range", rangeHeader)
            }
            
            try {
                conn.connect()
            } catch (e: Exception) {
                // Only a failure on the first attempt is tolerated
                if (redirectLimit < 4) {
                    throw e
                }
            }
            
            // -1 is not a redirect code, so a connection that could not be read is returned to the
            // caller as is.
            val responseCode = try { conn.responseCode } catch (e: Exception) { -1 }
            if (responseCode == HttpURLConnection.HTTP_MOVED_PERM ||
                responseCode == HttpURLConnection.HTTP_MOVED_TEMP ||
                responseCode == HttpURLConnection.HTTP_SEE_OTHER ||
                responseCode == 307 || responseCode == 308
            ) {
                val newUrl = conn.getHeaderField("Location")
                conn.disconnect()
                if (newUrl != null && newUrl.isNotBlank()) {
                    currentUrlStr = if (newUrl.startsWith("http://") || newUrl.startsWith("https://")) {
                        newUrl
                    } else {
                        // Handle relative redirect URL
                        val baseUri = android.net.Uri.parse(currentUrlStr)
                        val scheme = baseUri.scheme
                        val host = baseUri.host
                        val relativePath = if (newUrl.startsWith("/")) newUrl else "/$newUrl"
                        "$scheme://$host$relativePath"
                    }
                    continue
                }
            }
            return conn
        }
        throw java.io.IOException("Too many redirects")
    }

    private fun isSameOrigin(origin: android.net.Uri, urlStr: String): Boolean {
        val target = android.net.Uri.parse(urlStr)
        val sameHost = origin.host != null && origin.host.equals(target.host, ignoreCase = true)
        val sameScheme = origin.scheme.equals(target.scheme, ignoreCase = true) ||
            (origin.scheme.equals("http", ignoreCase = true) && target.scheme.equals("https", ignoreCase = true))
        val samePort = origin.port == target.port || (origin.port == -1 && target.port == -1)
        return sameHost && sameScheme && samePort
    }

    /**
     * Makes up to 10 attempts. Each attempt ends as PAUSED, COMPLETED or FAILED, or it retries
     * after 2 seconds. Only a thrown exception leads to a retry. A normal return with a short file
     * is marked FAILED at once.
     */
    private suspend fun executeMultiThreadDownload(download: DownloadEntity) {
        val targetFile = File(download.localFilePath)
        var totalBytes = download.totalBytes
        var retryCount = 0
        val maxRetries = 10

        while (retryCount < maxRetries) {
            // Checked at the start of every attempt, so a pause made during the 2-second wait
            // stops further retries.
            if (pauseRequestMap[download.id] == true) {
                downloadDao.updateStatus(download.id, "PAUSED")
                return
            }

            // Head Request to get Content-Length if we don't know total bytes yet
            if (totalBytes <= 0) {
                // The HEAD request runs only while the size is unknown. A learned size is kept in
                // the local totalBytes across retries. If the request fails, the size stays 0 and
                // the single-stream path is used.
                try {
                    val headConn = openHttpConnection(download.url, download.userId, requestMethod = "HEAD")
                    val len = headConn.contentLengthLong
                    if (len > 0) {
                        totalBytes = len
                    }
                    headConn.disconnect()
                } catch (e: Exception) {
                    // Ignore head request failure
                }
            }

            try {
                // If total bytes is known and large enough, split into multiple threads (e.g. 4 threads)
                if (totalBytes > 1024 * 1024 && totalBytes > 0) {
                    // The threshold is 1,048,576 bytes. For example, 10,000,000 bytes is split
                    // into four parts of 2,500,000 bytes.
                    downloadInChunks(download, targetFile, totalBytes, numChunks = 4)
                } else {
                    // Single thread resumable download
                    downloadSingleStream(download, targetFile)
                }

                // After completion, check status
                if (pauseRequestMap[download.id] == true) {
                    downloadDao.updateStatus(download.id, "PAUSED")
                    return
                }

                // A download counts as complete when the file exists and either the size was never
                // learned or the file holds all of it. For 10,000,000 expected bytes, 9,999,999 bytes
                // on disk (a connection that ended early) is not enough.
                val isComplete = targetFile.exists() && (totalBytes <= 0 || targetFile.length() >= totalBytes)
                if (isComplete) {
                    // When the size was never learned, the file's own length is stored as the
                    // total.
                    val finalSize = if (totalBytes > 0) totalBytes else targetFile.length()
                    downloadDao.updateProgress(
                        id = download.id,
                        downloadedBytes = targetFile.length(),
                        totalBytes = finalSize,
                        speedBytesPerSec = 0L,
                        status = "COMPLETED"
                    )
                } else {
                    // The file looks incomplete, so it is marked as failed
                    downloadDao.updateProgress(
                        id = download.id,
                        downloadedBytes = targetFile.length(),
                        totalBytes = totalBytes,
                        speedBytesPerSec = 0L,
                        status = "FAILED"
                    )
                }
                return // SUCCESS
            } catch (e: Exception) {
                // Coroutine cancellation, as from pauseDownload or pauseAll, is recorded as PAUSED
                // and is not retried.
                if (e is CancellationException) {
                    downloadDao.updateStatus(download.id, "PAUSED")
                    return
                }
                
                // Handle paused mid-way
                if (pauseRequestMap[download.id] == true) {
                    downloadDao.updateStatus(download.id, "PAUSED")
                    return
                }

                // The tenth failure marks the row FAILED and records the bytes currently on disk.
                retryCount++
                if (retryCount >= maxRetries) {
                    downloadDao.updateProgress(
                        id = download.id,
                        downloadedBytes = if (targetFile.exists()) targetFile.length() else 0L,
                        totalBytes = totalBytes,
                        speedBytesPerSec = 0L,
                        status = "FAILED"
                    )
                    return
                }

                // Wait before retrying
                delay(2000L)
            }
        }
    }

    /**
     * Each part is written to its own ".partN" file next to the target, and the parts are then
     * joined. coroutineScope waits for every child, and a chunk that throws cancels the others and
     * rethrows to the retry loop. For example, with 10,000,001 bytes, chunkSize is 2,500,000: part
     * 0 covers 0 to 2,499,999 and part 3 covers 7,500,000 to 10,000,000, so the last part takes
     * the remainder.
     */
    private suspend fun downloadInChunks(
        download: DownloadEntity,
        targetFile: File,
        totalBytes: Long,
        numChunks: Int
    ): Unit = coroutineScope {
        val chunkSize = totalBytes / numChunks
        val jobs = mutableListOf<Deferred<Unit>>()

        for (i in 0 until numChunks) {
            val startByte = i * chunkSize
            val endByte = if (i == numChunks - 1) totalBytes - 1 else (startByte + chunkSize - 1)
            val chunkFile = File(targetFile.parent, "${targetFile.name}.part$i")

            val deferred = async(Dispatchers.IO) {
                // Resume support for this specific chunk
                val currentChunkDownloaded = if (chunkFile.exists()) chunkFile.length() else 0L
                val resumeStart = startByte + currentChunkDownloaded
                // A part that is already complete makes no request.
                if (resumeStart <= endByte) {
                    val conn = openHttpConnection(
                        download.url,
                        download.userId,
                        requestMethod = "GET",
                        rangeHeader = "bytes=$resumeStart-$endByte"
                    )
                    conn.connect()
                    val responseCode = conn.responseCode
                    // A 200 reply means the server ignored the range and is sending the whole
                    // file.
                    if (responseCode == HttpURLConnection.HTTP_PARTIAL || responseCode == HttpURLConnection.HTTP_OK) {
                        conn.inputStream.use { input ->
                            RandomAccessFile(chunkFile, "rw").use { raf ->
                                if (responseCode == HttpURLConnection.HTTP_PARTIAL) {
                                    raf.seek(currentChunkDownloaded)
                                } else {
                                    raf.seek(0)
                                    // The whole file comes back: skip to this part and keep only its bytes.
                                    input.skipUpTo(startByte)
                                }
                                // Each write is capped at the bytes left in the part, counted from
                                // the start of the part file. For example, with 100 bytes left, a
                                // read of 8192 bytes writes 100 and the loop ends.
                                val partLength = endByte - startByte + 1
                                val buffer = ByteArray(8192)
                                var len: Int
                                while (input.read(buffer).also { len = it } != -1) {
                                    // A cancelled job (maybe already resumed by a new one) writes no more.
                                    ensureActive()
                                    // A pause leaves the part file as it is, so the next attempt
                                    // resumes from its length.
                                    if (pauseRequestMap[download.id] == true) break
                                    raf.write(buffer, 0, minOf(len.toLong(), partLength - raf.filePointer).toInt())
                                    if (raf.filePointer >= partLength) break
                                }
                            }
                        }
                    } else {
                        // An error status fails the chunk, and with it this attempt, so no part is left out.
                        conn.disconnect()
                        // The exception leaves coroutineScope and reaches the retry loop in
                        // executeMultiThreadDownload.
                        throw java.io.IOException("HTTP $responseCode for bytes $resumeStart-$endByte")
                    }
                    conn.disconnect()
                }
                Unit
            }
            jobs.add(deferred)
        }

        // Track and update real-time progress in the DB
        var lastUpdateMs = System.currentTimeMillis()
        // The first speed sample is measured against the downloaded count stored in the row.
        var lastDownloadedBytes = download.downloadedBytes

        // Every 800 ms, this sums the sizes of the part files into a progress update. It stops
        // once no chunk is active or the download is flagged as paused.
        val progressJob = async {
            while (jobs.any { it.isActive }) {
                if (pauseRequestMap[download.id] == true) {
                    break
                }
                
                delay(800)
                
                val nowMs = System.currentTimeMillis()
                val totalDownloaded = (0 until numChunks).sumOf { i ->
                    val part = File(targetFile.parent, "${targetFile.name}.part$i")
                    if (part.exists()) part.length() else 0L
                }
                
                val diffBytes = totalDownloaded - lastDownloadedBytes
                val timeDiffSecs = (nowMs - lastUpdateMs) / 1000.0
                // For example, 1,600,000 new bytes over 0.8 seconds gives 2,000,000 bytes per
                // second. Any negative difference is clamped to 0.
                val speedBps = if (timeDiffSecs > 0) (diffBytes / timeDiffSecs).toLong() else 0L
                
                lastUpdateMs = nowMs
                lastDownloadedBytes = totalDownloaded

                downloadDao.updateProgress(
                    id = download.id,
                    downloadedBytes = totalDownloaded,
                    totalBytes = totalBytes,
                    speedBytesPerSec = speedBps.coerceAtLeast(0L),
                    status = "DOWNLOADING"
                )
            }
        }

        // await rethrows the failure of any chunk. The progress job is cancelled only after all
        // parts have finished.
        jobs.forEach { it.await() }
        progressJob.cancel()

        // Join the finished parts into the target file
        if (pauseRequestMap[download.id] != true) {
            targetFile.outputStream().use { out ->
                for (i in 0 until numChunks) {
                    val part = File(targetFile.parent, "${targetFile.name}.part$i")
                    if (part.exists()) {
                        part.inputStream().use { it.copyTo(out) }
                    }
                }
            }
            for (i in 0 until numChunks) {
                File(targetFile.parent, "${targetFile.name}.part$i").delete()
            }
        }
    }

    /**
     * Resumes from the target file's current length with an open-ended range. For example,
     * 3,000,000 bytes on disk sends "bytes=3000000-".
     */
    private suspend fun downloadSingleStream(download: DownloadEntity, targetFile: File) {
        val currentDownloaded = if (targetFile.exists()) targetFile.length() else 0L
        val rangeHeader = if (currentDownloaded > 0) "bytes=$currentDownloaded-" else null

        val conn = openHttpConnection(
            download.url,
            download.userId,
            requestMethod = "GET",
            rangeHeader = rangeHeader
        )

        val contentLength = conn.contentLengthLong
        // A 206 reply's Content-Length covers only the remaining bytes, so the bytes already on
        // disk are added back. With 3,000,000 on disk and a Content-Length of 7,000,000, the total
        // is 10,000,000. A 200 reply's Content-Length is already the whole file.
        val resumed = if (conn.responseCode == HttpURLConnection.HTTP_PARTIAL) currentDownloaded else 0L
        // contentLengthLong is -1 when the server sends no length, and the row's stored total is
        // used instead. This total appears only in progress updates; the caller keeps its own
        // value.
        val totalBytes = if (contentLength > 0) contentLength + resumed else download.totalBytes
        var downloadedBytes = currentDownloaded
        var lastUpdateMs = System.currentTimeMillis()
        var lastDownloadedBytes = downloadedBytes

        try {
            conn.inputStream.use { input ->
                RandomAccessFile(targetFile, "rw").use { raf ->
                    if (conn.responseCode == HttpURLConnection.HTTP_PARTIAL) {
                        raf.seek(downloadedBytes)
                    } else {
                        // A 200 reply restarts writing at offset 0 and resets the count to match.
                        raf.seek(0)
                        downloadedBytes = 0L
                    }

                    val buffer = ByteArray(8192)
                    var len: Int
                    while (input.read(buffer).also { len = it } != -1) {
                        // A cancelled job (maybe already resumed by a new one) writes no more.
                        currentCoroutineContext().ensureActive()
                        if (pauseRequestMap[download.id] == true) {
                            break
                        }

                        raf.write(buffer, 0, len)
                        downloadedBytes += len.toLong()

                        val nowMs = System.currentTimeMillis()
                        // Progress is written at most once every 800 ms, with the speed measured
                        // since the last write.
                        if (nowMs - lastUpdateMs >= 800) {
                            val diffBytes = downloadedBytes - lastDownloadedBytes
                            val timeDiffSecs = (nowMs - lastUpdateMs) / 1000.0
                            val speedBps = if (timeDiffSecs > 0) (diffBytes / timeDiffSecs).toLong() else 0L
                            lastUpdateMs = nowMs
                            lastDownloadedBytes = downloadedBytes

                            downloadDao.updateProgress(
                                id = download.id,
                                downloadedBytes = downloadedBytes,
                                totalBytes = totalBytes,
                                speedBytesPerSec = speedBps.coerceAtLeast(0L),
                                status = "DOWNLOADING"
                            )
                        }
                    }
                }
            }
        } finally {
            // Runs on every exit, including a pause break, a cancellation or a read error.
            conn.disconnect()
        }
    }
}

/** Skips [count] bytes of a reply that ignored its range, or up to its end when it is shorter. */
internal fun java.io.InputStream.skipUpTo(count: Long) {
    // skip may return fewer bytes than asked, so the loop repeats until count bytes are skipped.
    // It stops early when skip returns 0, such as at the end of a shorter stream.
    var left = count
    while (left > 0) left -= skip(left).takeIf { it > 0 } ?: break
}
