package com.example.ui

/**
 * All four strings are required; tracks with identical fields compare equal and hash alike.
 */
data class OSTTrack(
    val title: String,
    val artist: String,
    val audioUrlOrPath: String,
    val coverUrlOrPath: String
) {
    /** File name of the audio (last path segment), used to find and share a downloaded track. */
    val fileName: String get() = audioUrlOrPath.substringBefore('?').substringAfterLast('/')
}
