/*
 * Pairs a playback progress row with optional content and episode.
 */
package com.example.data

data class WatchedItemUI(
    val progress: PlaybackProgressEntity,
    val content: ContentEntity?,
    val episode: EpisodeEntity?
)
