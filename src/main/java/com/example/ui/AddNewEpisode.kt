/*
 * Builds an episode from form values, filling blank stream URLs with fixed sample ones and a blank
 * duration with a default, stores it, then reloads that content's episode list into
 * _selectedContentEpisodes.
 */
package com.example.ui

import com.example.data.EpisodeEntity

suspend fun AppViewModel.addNewEpisode(
    contentId: Int,
    episodeNumber: Int,
    title: String,
    url480p: String,
    url720p: String,
    url1080p: String,
    duration: String
) {
    // Each field falls back on its own, so leaving only url720p blank keeps the given 480p and
    // 1080p links.
    val episode = EpisodeEntity(
        contentId = contentId,
        episodeNumber = episodeNumber,
        title = title,
        url480p = if (url480p.isBlank()) "https://commondatastorage.googleapis.com/gtv-videos-bucket/sample/ForBiggerBlazes.mp4" else url480p,
        url720p = if (url720p.isBlank()) "https://commondatastorage.googleapis.com/gtv-videos-bucket/sample/ForBiggerEscapes.mp4" else url720p,
        url1080p = if (url1080p.isBlank()) "https://commondatastorage.googleapis.com/gtv-videos-bucket/sample/Sintel.mp4" else url1080p,
        duration = if (duration.isBlank()) "60 دقیقه" else duration
    )
    repository.insertEpisode(episode)
    // بروزرسانی لیست قسمت‌های محتوای انتخاب شده
    val updated = repository.getEpisodesForContent(contentId)
    // Replaces the whole list rather than appending, so it matches what the repository returns for
    // contentId.
    _selectedContentEpisodes.value = updated
}
