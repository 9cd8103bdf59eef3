/*
 * Turns subtitle sources into UTF-8 text files in the app cache and returns file URIs for a
 * player. A picked local file or a downloaded URL is read whole into memory. If its name or first
 * two bytes mark it as a ZIP, the archive is walked recursively for subtitle entries. For
 * downloads, one entry is then chosen by episode-number scoring, with a preference for Persian
 * names. Every kept text goes through decodeToUtf8String before it is written. Downloads follow
 * redirects by hand so that an Authorization header can be dropped once a redirect leaves the
 * origin. Remote failures fall back to the raw URL only when its path ends in a subtitle
 * extension.
 */
package com.example.utils

import android.content.Context
import android.net.Uri
import android.util.Base64
import android.util.Log
import com.example.data.AppDatabase
import com.example.data.UserEntity
import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction
import java.nio.charset.StandardCharsets
import java.util.zip.ZipInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * Holds no state besides TAG; everything persistent lives as files under context.cacheDir, in
 * "manual_subtitles" and "subtitles".
 */
object SubtitleManager {

    private const val TAG = "SubtitleManager"

    /**
     * name is the entry path inside the archive. Entries from nested archives are prefixed with
     * the outer entry path, e.g. "season1.zip/ep02.srt", which the episode scoring reads as a
     * parent folder.
     */
    data class ZipSubEntry(val name: String, val bytes: ByteArray)

    /**
     * name is the entry's base file name or the picked file's display name. uri is a file URI of
     * the UTF-8 copy written to the cache.
     */
    data class ExtractedSubtitle(val name: String, val uri: Uri)

    /**
     * Maps Persian and Arabic-Indic digits to ASCII so the [0-9] classes in the episode regexes
     * match them; e.g. "قسمت ۰۵" becomes "قسمت 05". Other characters pass through unchanged.
     */
    private fun normalizeDigits(input: String): String {
        var result = input
        val persianDigits = charArrayOf('۰', '۱', '۲', '۳', '۴', '۵', '۶', '۷', '۸', '۹')
        val arabicDigits = charArrayOf('٠', '١', '٢', '٣', '٤', '٥', '٦', '٧', '٨', '٩')
        for (i in 0..9) {
            // i + '0'.code gives the ASCII digit for index i, so index 5 maps both '۵' and '٥' to
            // '5'.
            val charEng = (i + '0'.code).toChar()
            result = result.replace(persianDigits[i], charEng)
            result = result.replace(arabicDigits[i], charEng)
        }
        return result
    }

    /**
     * Reads every entry into memory and keeps those whose names end in a subtitle or .txt
     * extension. Nested archives are unpacked recursively, with maxDepth lowered by one per level,
     * so with the default 5 at most five levels are opened and deeper ones yield nothing. Any
     * exception stops the walk and is logged, but entries already collected are still returned.
     */
    private fun extractAllSubtitlesFromZipBytes(zipBytes: ByteArray, maxDepth: Int = 5): List<ZipSubEntry> {
        if (maxDepth <= 0 || zipBytes.isEmpty()) return emptyList()
        val resultList = mutableListOf<ZipSubEntry>()
        try {
            val zipInputStream = ZipInputStream(ByteArrayInputStream(zipBytes))
            var entry = zipInputStream.nextEntry
            while (entry != null) {
                val filename = entry.name
                val lowerName = filename.lowercase()
                
                if (!entry.isDirectory) {
                    // readBytes reads only the current entry, since ZipInputStream reports end of
                    // stream at each entry boundary. Empty entries are skipped below.
                    val bytes = zipInputStream.readBytes()
                    if (bytes.isNotEmpty()) {
                        val isSub = lowerName.endsWith(".srt") ||
                                lowerName.endsWith(".vtt") ||
                                lowerName.endsWith(".ass") ||
                                lowerName.endsWith(".ssa") ||
                                lowerName.endsWith(".sub") ||
                                lowerName.endsWith(".txt")
                                
                        // An entry counts as an archive by its .zip name or, whatever its name, by
                        // first bytes 0x50 0x4B. Subtitle extensions are checked first, so a .srt
                        // entry is never unpacked; all other files are ignored.
                        val isZip = lowerName.endsWith(".zip") || (bytes.size >= 4 && bytes[0].toInt() == 0x50 && bytes[1].toInt() == 0x4B)

                        if (isSub) {
                            resultList.add(ZipSubEntry(filename, bytes))
                        } else if (isZip) {
                            // Recursively extract from nested ZIP file!
                            val nestedEntries = extractAllSubtitlesFromZipBytes(bytes, maxDepth - 1)
                            for (nestedEntry in nestedEntries) {
                                // Append parent zip path so that we can filter by folder path/episode path
                                val combinedName = "$filename/${nestedEntry.name}"
                                resultList.add(ZipSubEntry(combinedName, nestedEntry.bytes))
                            }
                        }
                    }
                }
                zipInputStream.closeEntry()
                entry = zipInputStream.nextEntry
            }
            zipInputStream.close()
        } catch (e: Exception) {
            Log.e(TAG, "Error extracting zip entries recursively", e)
        }
        return resultList
    }

    /**
     * Copies a user-picked file or archive into the cache as UTF-8 and returns one entry per
     * subtitle found. It returns an empty list on a missing stream, empty content or any
     * exception. Archives yield every subtitle entry rather than an episode pick, sorted by base
     * name.
     */
    suspend fun processLocalSubtitleUri(
        context: Context,
        uri: Uri,
        targetEpisodeNumber: Int? = null
    ): List<ExtractedSubtitle> = withContext(Dispatchers.IO) {
        try {
            val fileName = getFileNameFromUri(context, uri)
            val inputStream = context.contentResolver.openInputStream(uri) ?: return@withContext emptyList()
            val bytes = inputStream.use { it.readBytes() }
            if (bytes.isEmpty()) return@withContext emptyList()

            // Same ZIP test as the recursive walker: a name ending in .zip, or first bytes 0x50
            // 0x4B.
            val isZip = fileName.endsWith(".zip", ignoreCase = true) || 
                    (bytes.size >= 4 && bytes[0].toInt() == 0x50 && bytes[1].toInt() == 0x4B)

            val cacheDir = File(context.cacheDir, "manual_subtitles")
            cacheDir.mkdirs()

            // One timestamp is shared by all files of this call; the per-entry index keeps names
            // distinct when an archive holds two entries with the same base name.
            val timestamp = System.currentTimeMillis()
            if (isZip) {
                val zipSubtitles = extractAllSubtitlesFromZipBytes(bytes)
                val extractedList = mutableListOf<ExtractedSubtitle>()
                zipSubtitles.forEachIndexed { index, zipSub ->
                    val filenameInZip = zipSub.name
                    val lower = filenameInZip.lowercase()
                    val subBytes = zipSub.bytes
                    val content = decodeToUtf8String(subBytes)

                    // Only .vtt and .ass/.ssa keep their type; .sub, .txt and anything else are
                    // saved as .srt.
                    val ext = when {
                        lower.endsWith(".vtt") -> ".vtt"
                        lower.endsWith(".ass") || lower.endsWith(".ssa") -> ".ass"
                        else -> ".srt"
                    }
                    val baseName = File(filenameInZip).name
                    // The sanitized base name keeps its own extension, so entry "Ep 1.srt" at
                    // index 0 becomes "zip_<timestamp>_0_Ep_1.srt.srt". Characters other than
                    // letters, digits, dot, underscore and hyphen become underscores.
                    val subFilename = "zip_${timestamp}_${index}_${baseName.replace(Regex("[^a-zA-Z0-9._-]"), "_")}$ext"
                    val outputFile = File(cacheDir, subFilename)
                    outputFile.writeText(content, Charsets.UTF_8)
                    extractedList.add(ExtractedSubtitle(baseName, android.net.Uri.fromFile(outputFile)))
                }
                return@withContext extractedList.sortedBy { it.name }
            } else {
                // Plain file
                val content = decodeToUtf8String(bytes)
                val ext = when {
                    fileName.endsWith(".vtt", true) -> ".vtt"
                    fileName.endsWith(".ass", true) || fileName.endsWith(".ssa", true) -> ".ass"
                    else -> ".srt"
                }
                // Same renaming for a single file: "my sub.ass" is stored as
                // "manual_<timestamp>_my_sub.ass.ass", while the returned name stays the unchanged
                // display name.
                val safeName = fileName.replace(Regex("[^a-zA-Z0-9._-]"), "_")
                val subFilename = "manual_${timestamp}_$safeName$ext"
                val outputFile = File(cacheDir, subFilename)
                outputFile.writeText(content, Charsets.UTF_8)
                return@withContext listOf(ExtractedSubtitle(fileName, android.net.Uri.fromFile(outputFile)))
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error processing local subtitle URI $uri", e)
            emptyList()
        }
    }

    /**
     * For content URIs, uses the provider's DISPLAY_NAME and ignores query failures. Otherwise, or
     * when no name is found, takes the text after the last slash of the URI path. The
     * "subtitle.srt" default makes later extension checks pick .srt.
     */
    private fun getFileNameFromUri(context: Context, uri: Uri): String {
        var result: String? = null
        if (uri.scheme == "content") {
            try {
                context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                    if (cursor.moveToFirst()) {
                        val index = cursor.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)
                        if (index >= 0) {
                            result = cursor.getString(index)
                        }
                    }
                }
            } catch (e: Exception) {}
        }
        if (result == null) {
            result = uri.path
            if (result != null) {
                val cut = result!!.lastIndexOf('/')
                if (cut != -1) {
                    result = result!!.substring(cut + 1)
                }
            }
        }
        return result ?: "subtitle.srt"
    }

    /**
     * Builds a Basic Authorization value from the given user or, when none is given, the first
     * stored user. That user is loaded with runBlocking, so the caller's thread waits on the
     * database. The password comes from encrypted preferences under a username-based key, else
     * from the entity. Returns null if there is no user, the username or both passwords are blank,
     * or anything throws.
     */
    fun getAuthHeader(context: Context, user: UserEntity? = null): String? {
        try {
            val activeUser = user ?: AppDatabase.getDatabase(context).userDao().let {
                runBlocking { it.getFirstUser() }
            }
            if (activeUser != null && activeUser.username.isNotBlank()) {
                val encryptedPrefs = SecurityUtils.getEncryptedPrefs(context)
                val securePassKey = "secure_password_${activeUser.username}"
                var pass = encryptedPrefs.getString(securePassKey, "") ?: ""
                if (pass.isBlank()) {
                    pass = activeUser.password
                }
                if (pass.isNotBlank()) {
                    // NO_WRAP keeps the Base64 text on one line so it is usable as a header value.
                    return "Basic " + Base64.encodeToString("${activeUser.username}:$pass".toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error getting auth header for subtitle download", e)
        }
        return null
    }

    /**
     * Returns a file URI for one subtitle, or null when nothing usable is found. It normalizes the
     * URL, rejects certain hosts, short-cuts local paths and reuses a cached file. Otherwise it
     * downloads with redirects, picks an entry from archives, rejects HTML pages, decodes to UTF-8
     * and writes the cache file. After a failed download or an exception it may instead return the
     * remote URL through fallbackUri.
     */
    suspend fun prepareSubtitleFile(
        context: Context,
        rawSubtitleUrl: String,
        episodeNumber: Int? = null,
        customAuthHeader: String? = null
    ): Uri? = withContext(Dispatchers.IO) {
        val subtitleUrl = PrmzParser.normalizeSubtitleUrl(rawSubtitleUrl)
        if (subtitleUrl.isBlank()) return@withContext null
        val lower = subtitleUrl.lowercase()
        // URLs containing any of these host-name fragments, or a "/subtitles/" path segment, get
        // null without any network request.
        if (lower.contains("subf2m.") ||
            lower.contains("subscene.") ||
            lower.contains("subsource.") ||
            lower.contains("subdl.") ||
            lower.contains("farsisubtitle.") ||
            lower.contains("worldsubtitle.") ||
            lower.contains("subkade.") ||
            lower.contains("subpack.") ||
            lower.contains("/subtitles/")
        ) {
            return@withContext null
        }

        try {
            // Check if it's already a local file
            if (subtitleUrl.startsWith("file://") || java.io.File(subtitleUrl).exists()) {
                val path = subtitleUrl.removePrefix("file://")
                return@withContext Uri.fromFile(java.io.File(path))
            }

            val subtitlesDir = File(context.cacheDir, "subtitles")
            if (!subtitlesDir.exists()) {
                subtitlesDir.mkdirs()
            }

            // Any ".vtt" in the URL picks .vtt; archives, .ass and everything else are cached as
            // .srt. The episode suffix gives each episode its own cache file for the same archive
            // URL; e.g. hash 123 with episode 4 gives "sub_123_ep4.srt".
            val ext = if (subtitleUrl.contains(".vtt", ignoreCase = true)) ".vtt" else ".srt"
            val urlHash = Math.abs(subtitleUrl.hashCode()).toString()
            val targetEpSuffix = if (episodeNumber != null) "_ep$episodeNumber" else ""
            val filename = "sub_$urlHash$targetEpSuffix$ext"
            val cacheFile = File(subtitlesDir, filename)

            // If cache file exists and size > 50 bytes, return it immediately
            if (cacheFile.exists() && cacheFile.length() > 50) {
                // Reached only for a cache file longer than 50 bytes; shorter files are
                // overwritten by a fresh download below.
                return@withContext Uri.fromFile(cacheFile)
            }

            // Strip the URL fragment
            val urlWithoutFragment = subtitleUrl.substringBefore("#")

            // Download the URL directly (with Custom/Basic Auth and manual redirects)
            val urlStr = sanitizeUrl(urlWithoutFragment)
            // The stored credentials go only to the app's own host, never to a third-party one
            val ownHost = Uri.parse(urlStr).host?.lowercase()?.let { it == "prdl.ir" || it.endsWith(".prdl.ir") } == true
            // An explicit header always wins, even for other hosts. Stored credentials are looked
            // up only for the app's own host and its subdomains. Either way, downloadWithRedirects
            // drops the header after a cross-origin redirect.
            val authHeader = customAuthHeader ?: if (ownHost) getAuthHeader(context) else null
            // A non-2xx final status, a missing Location or too many redirects give null here.
            // That leads to the remote URL when it names a subtitle file.
            val rawBytes = downloadWithRedirects(urlStr, authHeader = authHeader) ?: return@withContext fallbackUri(urlWithoutFragment)

            if (rawBytes.isEmpty()) {
                return@withContext fallbackUri(urlWithoutFragment)
            }

            // Detect if it's a ZIP file
            val isZip = urlWithoutFragment.endsWith(".zip", ignoreCase = true) ||
                        urlWithoutFragment.contains(".zip?", ignoreCase = true) ||
                        (rawBytes.size >= 4 && rawBytes[0].toInt() == 0x50 && rawBytes[1].toInt() == 0x4B)

            // Stays null for plain files, so finalBytes below falls back to the downloaded bytes.
            var unzippedBytes: ByteArray? = null
            if (isZip) {
                // Extract the subtitle from the zip
                unzippedBytes = extractSubtitleFromZip(rawBytes, episodeNumber)
                if (unzippedBytes == null) {
                    // Archives never fall back to the remote URL; an archive without any subtitle
                    // entry yields null.
                    return@withContext null // No subtitle found inside the archive
                }
            } else {
                // The first 200 bytes are decoded with the platform default charset only to sniff
                // for an HTML page. A match returns null rather than caching the page.
                val htmlPrefix = String(rawBytes.take(200).toByteArray())
                val lowerHtml = htmlPrefix.lowercase()
                // If server returned an HTML 404 page instead of actual subtitle text, treat it as no subtitle!
                if (lowerHtml.contains("<!doctype html") ||
                    lowerHtml.contains("<html") ||
                    lowerHtml.contains("<head") ||
                    lowerHtml.contains("<body") ||
                    lowerHtml.contains("<script") ||
                    lowerHtml.contains("404 not found")
                ) {
                    return@withContext null
                }
            }

            val finalBytes = unzippedBytes ?: rawBytes

            // Write to cached subtitles file with clean UTF-8 conversion
            val subtitleText = decodeToUtf8String(finalBytes)
            // Text that is blank or shorter than five characters after decoding is neither cached
            // nor returned.
            if (subtitleText.isBlank() || subtitleText.length < 5) {
                return@withContext null
            }

            // Write the cleaned UTF-8 text to cache file
            cacheFile.writeText(subtitleText, Charsets.UTF_8)

            return@withContext Uri.fromFile(cacheFile)
        } catch (e: Exception) {
            Log.e(TAG, "Error preparing subtitle for $subtitleUrl", e)
            // This passes the URL with its fragment; fallbackUri strips fragment and query only
            // for its extension check.
            return@withContext fallbackUri(subtitleUrl)
        }
    }

    /**
     * Makes a URL string acceptable to java.net.URL by percent-encoding spaces, the characters [ ]
     * ` | ^ and any non-ASCII character. Existing %XX escapes are left untouched, so input is not
     * double-encoded. Example: "a b[1]é.srt" becomes "a%20b%5B1%5D%C3%A9.srt". Other reserved
     * characters such as ? # & pass through.
     */
    fun sanitizeUrl(urlStr: String): String {
        val urlTrimmed = urlStr.trim()
        val result = StringBuilder()
        var i = 0
        while (i < urlTrimmed.length) {
            val c = urlTrimmed[i]
            // A '%' followed by two hex digits is copied as a unit. A lone '%', or one followed by
            // non-hex characters, falls to the branch below and is copied as is.
            if (c == '%' && i + 2 < urlTrimmed.length &&
                (urlTrimmed[i + 1].isDigit() || urlTrimmed[i + 1] in 'a'..'f' || urlTrimmed[i + 1] in 'A'..'F') &&
                (urlTrimmed[i + 2].isDigit() || urlTrimmed[i + 2] in 'a'..'f' || urlTrimmed[i + 2] in 'A'..'F')
            ) {
                // Keep existing percent-escapes as they are
                result.append(urlTrimmed.substring(i, i + 3))
                i += 3
            } else {
                when {
                    c == ' ' -> result.append("%20")
                    c == '[' -> result.append("%5B")
                    c == ']' -> result.append("%5D")
                    c == '`' -> result.append("%60")
                    c == '|' -> result.append("%7C")
                    c == '^' -> result.append("%5E")
                    c.code > 127 -> {
                        // Each UTF-16 char above 127 is encoded to UTF-8 on its own, and each byte
                        // is written as %XX in uppercase hex.
                        val bytes = c.toString().toByteArray(Charsets.UTF_8)
                        for (b in bytes) {
                            result.append(String.format("%%%02X", b))
                        }
                    }
                    else -> {
                        result.append(c)
                    }
                }
                i++
            }
        }
        return result.toString()
    }

    /**
     * Lets a player stream the remote file directly when caching failed. It does so only if the
     * path, with fragment and query removed, ends in .srt, .vtt, .ass, .ssa or .sub; "x.srt?t=1"
     * qualifies, "x.zip" gives null. The returned URI keeps the query and fragment.
     */
    private fun fallbackUri(rawUrl: String): Uri? {
        val urlWithoutFragment = rawUrl.substringBefore("#")
        val cleanUrl = urlWithoutFragment.substringBefore("?")
        val lower = cleanUrl.lowercase()
        if (!lower.endsWith(".srt") &&
            !lower.endsWith(".vtt") &&
            !lower.endsWith(".ass") &&
            !lower.endsWith(".ssa") &&
            !lower.endsWith(".sub")
        ) return null
        return try {
            Uri.parse(sanitizeUrl(rawUrl))
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Fetches a URL and returns the whole body, following redirects by hand. The loop makes at
     * most maxRedirects requests, so with 5 a chain must reach a 2xx within four hops. Longer
     * chains, other status codes, a failed status read or a redirect without Location return null.
     * Errors from URL parsing, connecting or reading the body propagate as exceptions.
     */
    @Throws(IOException::class)
    private fun downloadWithRedirects(
        initialUrl: String,
        maxRedirects: Int = 5,
        authHeader: String? = null
    ): ByteArray? {
        var currentUrl = initialUrl
        var redirectsCount = 0
        var forwardedAuth = authHeader

        while (redirectsCount < maxRedirects) {
            // Support credentials embedded directly in subtitle URL (user:pass@host)
            val parsed = try {
                Uri.parse(currentUrl)
            } catch (e: Exception) { null }
            // User info in the URL overrides the forwarded header for this request only. It is
            // turned into Basic auth and removed from the URL before connecting.
            val urlUserInfo = parsed?.userInfo
            val resolvedAuth: String?
            if (parsed != null && !urlUserInfo.isNullOrBlank()) {
                val encodedUserInfo = Base64.encodeToString(
                    urlUserInfo.toByteArray(Charsets.UTF_8),
                    Base64.NO_WRAP
                )
                resolvedAuth = "Basic $encodedUserInfo"

                val scheme = parsed.scheme ?: "https"
                // Rebuilds the URL from the text after "user:pass@", defaulting the scheme to
                // https when none was parsed.
                currentUrl = "$scheme://${currentUrl.substringAfter("${parsed.encodedUserInfo}@")}"
            } else {
                resolvedAuth = forwardedAuth
            }

            val url = URL(currentUrl)
            val connection = url.openConnection() as HttpURLConnection
            connection.connectTimeout = 15000
            connection.readTimeout = 15000
            // Redirects are followed in this loop rather than by HttpURLConnection, so each new
            // Location is checked against the origin before the header is sent again.
            connection.instanceFollowRedirects = false // Disable built-in redirects!
            connection.setRequestProperty(
                "User-Agent",
                "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36"
            )
            connection.setRequestProperty("Accept", "*/*")
            // Attach the Authorization header when available
            if (!resolvedAuth.isNullOrBlank()) {
                connection.setRequestProperty("Authorization", resolvedAuth)
            }

            // Any exception while reading the status becomes -1, which falls into the last branch
            // and returns null.
            val responseCode = try { connection.responseCode } catch (e: Exception) { -1 }
            if (responseCode in 300..399) {
                val newLoc = connection.getHeaderField("Location")
                connection.disconnect()
                if (!newLoc.isNullOrBlank()) {
                    // Resolving against the current URL handles relative Location values such as
                    // "/files/a.srt".
                    val newUrl = java.net.URL(url, newLoc)
                    // Once cleared, forwardedAuth stays null for the rest of the chain, even if a
                    // later hop returns to the first origin.
                    if (!isSameOrigin(url, newUrl)) {
                        // Stored credentials only go to the origin they were meant for
                        forwardedAuth = null
                    }
                    currentUrl = sanitizeUrl(newUrl.toString())
                    redirectsCount++
                } else {
                    return null
                }
            } else if (responseCode in 200..299) {
                // use closes the stream; the whole body is held in memory.
                return connection.inputStream.use { it.readBytes() }
            } else {
                connection.disconnect()
                return null
            }
        }
        return null
    }

    private fun isSameOrigin(a: URL, b: URL): Boolean {
        val portA = if (a.port != -1) a.port else a.defaultPort
        val portB = if (b.port != -1) b.port else b.defaultPort
        return a.protocol.equals(b.protocol, ignoreCase = true) &&
                a.host.equals(b.host, ignoreCase = true) &&
                portA == portB
    }

    /**
     * Picks one subtitle's bytes from an archive. Without an episode, it returns the first entry
     * isPersianSub accepts, or else the first entry. With an episode, each entry is scored by
     * where the number appears, plus 50 for Persian, and the highest score wins. If no entry
     * matches the episode, the no-episode rule applies. Returns null only when the archive has no
     * subtitle entries.
     */
    private fun extractSubtitleFromZip(zipBytes: ByteArray, targetEp: Int?): ByteArray? {
        val allSubs = extractAllSubtitlesFromZipBytes(zipBytes)
        if (allSubs.isEmpty()) return null

        if (targetEp == null) {
            // Prefer Persian subtitles
            val persianSub = allSubs.sortedByDescending { if (isPersianSub(it.name)) 10 else 0 }.firstOrNull()
            return persianSub?.bytes
        }

        data class ScoredEntry(val entry: ZipSubEntry, val score: Int)
        val scoredList = mutableListOf<ScoredEntry>()

        for (entry in allSubs) {
            val filenameInZip = entry.name
            /**
             * Digits are normalized and case is lowered first, so the same string feeds every
             * regex and the language test.
             */
            val lower = normalizeDigits(filenameInZip).lowercase()
            val baseName = lower.substringAfterLast('/')
            val parentDir = if (lower.contains('/')) lower.substringBeforeLast('/') else ""

            var epScore = 0
            /**
             * The marker alternative "e" matches any e directly before digits, and only the first
             * match in the name is used. The season/episode regex compares only its episode group.
             */
            val epMarkerRegex = Regex("(?i)(?:e|ep|episode|قسمت|part|پارت)[\\s._-]*([0-9]+)")
            val seSuffixRegex = Regex("(?i)s([0-9]+)\\s*e([0-9]+)")
            val numRegex = Regex("(?i)(?:^|[\\s._\\-\\(\\[\\/])([0-9]{1,3})(?:$|[\\s._\\-\\)\\]\\/]|\\.srt|\\.vtt|\\.ass)")

            // Priority 1: Check base filename first
            val matchInName = epMarkerRegex.find(baseName)
            val seMatchInName = seSuffixRegex.find(baseName)
            /**
             * Collects standalone numbers of one to three digits, dropping values in the fixed
             * list before comparing.
             */
            val matchesInName = numRegex.findAll(baseName).mapNotNull { it.groupValues[1].toIntOrNull() }
                .filter { it !in listOf(360, 480, 540, 576, 720, 108, 264, 265) && it !in (1900 until 2100) }.toList()

            /**
             * For episode 3, "show.s01e03.fa.srt" matches s01e03 and scores 200, plus 50 for
             * ".fa.", giving 250. "show - 03.srt" has no marker but a standalone 03, scoring 180,
             * plus 50 because it has no English marker.
             */
            if (matchInName?.groupValues?.get(1)?.toIntOrNull() == targetEp ||
                seMatchInName?.groupValues?.get(2)?.toIntOrNull() == targetEp) {
                epScore = 200
            } else if (matchesInName.contains(targetEp)) {
                epScore = 180
            } else if (parentDir.isNotBlank()) {
                // Priority 2: Check parent folder name
                val parentBaseName = parentDir.substringAfterLast('/')
                val folderNumRegex = Regex("(?i)(?:^|[\\s._\\-\\(\\[\\/])([0-9]{1,3})(?:$|[\\s._\\-\\)\\]\\/]|\\.zip|\\.rar|\\.srt)")
                val matchInFolder = epMarkerRegex.find(parentBaseName)
                val seMatchInFolder = seSuffixRegex.find(parentBaseName)
                val matchesInFolder = folderNumRegex.findAll(parentBaseName).mapNotNull { it.groupValues[1].toIntOrNull() }
                    .filter { it !in listOf(360, 480, 540, 576, 720, 108, 264, 265) && it !in (1900 until 2100) }.toList()

                if (matchInFolder?.groupValues?.get(1)?.toIntOrNull() == targetEp ||
                    seMatchInFolder?.groupValues?.get(2)?.toIntOrNull() == targetEp) {
                    // A match only in the innermost folder or nested archive name scores 150 for a
                    // marker and 130 for a bare number. For episode 5, "ep05/fa.srt" scores 150
                    // plus 50.
                    epScore = 150
                } else if (matchesInFolder.contains(targetEp)) {
                    epScore = 130
                } else {
                    // Fallback check if number matches exactly anywhere inside the entire path
                    val pathNumRegex = Regex("(?i)(?:^|[\\s._\\-\\(\\[\\/])([0-9]{1,3})(?:$|[\\s._\\-\\)\\]\\/])")
                    val matchesInPath = pathNumRegex.findAll(lower).mapNotNull { it.groupValues[1].toIntOrNull() }
                        .filter { it !in listOf(360, 480, 540, 576, 720, 108, 264, 265) && it !in (1900 until 2100) }.toList()
                    if (matchesInPath.contains(targetEp)) {
                        // Last resort: a standalone number anywhere in the full path scores 100.
                        epScore = 100
                    }
                }
            }

            if (epScore > 0) {
                val langScore = if (isPersianSub(lower)) 50 else 0
                val totalScore = epScore + langScore
                scoredList.add(ScoredEntry(entry, totalScore))
            }
        }

        if (scoredList.isNotEmpty()) {
            // Every kept entry has at least 100, so any scored entry beats the fallback. Ties go
            // to the earliest entry, since maxByOrNull returns the first maximum.
            val best = scoredList.maxByOrNull { it.score }
            if (best != null && best.score >= 100) {
                return best.entry.bytes
            }
        }

        val fallbackSub = allSubs.sortedByDescending { if (isPersianSub(it.name)) 10 else 0 }.firstOrNull()
        return fallbackSub?.bytes
    }

    /**
     * A name counts as Persian when it has a standalone fa or per token, or contains farsi,
     * persian, persub or فارسی. A name with no English marker also counts, so "ep01.srt" is
     * Persian while "ep01.eng.srt" is not. Because "eng" is searched anywhere, any word containing
     * it counts as English.
     */
    private fun isPersianSub(filename: String): Boolean {
        val lower = filename.lowercase()
        val hasPersian = Regex("(?<![a-z])(?:fa|per)(?![a-z])").containsMatchIn(lower) || lower.contains("farsi") || 
                         lower.contains("persian") || lower.contains("persub") || lower.contains("فارسی")
        val hasEnglish = lower.contains("eng") || lower.contains("english") || lower.contains(".en.") || 
                         lower.contains("-en-") || lower.contains("_en_") || lower.contains("engsub")
        return hasPersian || !hasEnglish
    }

    /**
     * Strips a UTF-8 byte order mark, then decodes bytes as strict UTF-8 when valid. Malformed
     * input falls back to windows-1256. String construction replaces bad input instead of
     * throwing, so the last lenient UTF-8 decode runs only if Charset.forName fails.
     */
    private fun decodeToUtf8String(bytes: ByteArray): String {
        // Strip Byte Order Mark (BOM) if present
        val bomUtf8 = byteArrayOf(0xEF.toByte(), 0xBB.toByte(), 0xBF.toByte())
        var offset = 0
        if (bytes.size >= 3 && bytes[0] == bomUtf8[0] && bytes[1] == bomUtf8[1] && bytes[2] == bomUtf8[2]) {
            offset = 3
        }
        val cleanBytes = if (offset > 0) bytes.copyOfRange(offset, bytes.size) else bytes

        return try {
            val decoder = StandardCharsets.UTF_8.newDecoder()
            // REPORT makes bad sequences throw instead of becoming replacement characters, which
            // is what triggers the windows-1256 fallback.
            decoder.onMalformedInput(CodingErrorAction.REPORT)
            decoder.onUnmappableCharacter(CodingErrorAction.REPORT)
            decoder.decode(ByteBuffer.wrap(cleanBytes)).toString()
        } catch (e: Exception) {
            try {
                String(cleanBytes, Charset.forName("windows-1256"))
            } catch (e2: Exception) {
                String(cleanBytes, StandardCharsets.UTF_8)
            }
        }
    }
}
