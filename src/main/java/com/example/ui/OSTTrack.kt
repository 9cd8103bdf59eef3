package com.example.ui

/**
 * All four strings are required; tracks with identical fields compare equal and hash alike.
 */
data class OSTTrack(
    val title: String,
    val artist: String,
    val audioUrlOrPath: String,
    val coverUrlOrPath: String
)
