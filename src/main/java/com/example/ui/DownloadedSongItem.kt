/*
 * Immutable record describing one audio file stored on the device, with size and modification time
 * as raw longs.
 */
package com.example.ui

/**
 * When omitted, contentId is null and artist and album fall back to fixed default labels.
 */
data class DownloadedSongItem(
    val filePath: String,
    val title: String,
    val artist: String = "هنرمند OST",
    val albumTitle: String = "آهنگ\u200cهای دانلود شده",
    val coverPath: String = "",
    val sizeBytes: Long = 0,
    val lastModified: Long = 0,
    val contentId: Int? = null
)
