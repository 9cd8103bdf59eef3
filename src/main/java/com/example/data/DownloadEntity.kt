/*
 * Holds one download record with what was requested, where it is saved, and progress counters
 * under a status string that starts as PENDING.
 */
package com.example.data

/**
 * The createdAt default reads the clock only when omitted, so copy() keeps the original time.
 */
data class DownloadEntity(
    val id: Int = 0,
    val userId: Int = 1,
    val contentId: Int = 0,
    val contentTitle: String,
    val posterPath: String = "",
    val episodeTitle: String,
    val isSoftSub: Boolean = false,
    val quality: String,
    val url: String,
    val localFilePath: String = "",
    val status: String = "PENDING",
    val downloadedBytes: Long = 0L,
    val totalBytes: Long = 0L,
    val speedBytesPerSec: Long = 0L,
    val errorMessage: String? = null,
    val createdAt: Long = System.currentTimeMillis()
)
