/*
 * Immutable record grouping an album's tracks with its zip URL and download flag.
 */
package com.example.ui

data class OSTAlbum(
    val contentId: Int,
    val albumTitle: String,
    val zipUrl: String,
    val isDownloaded: Boolean,
    val tracks: List<OSTTrack>
)
