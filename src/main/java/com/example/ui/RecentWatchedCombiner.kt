package com.example.ui

import androidx.lifecycle.viewModelScope
import com.example.data.ContentEntity
import com.example.data.PlaybackProgressEntity
import com.example.data.WatchedItemUI
import kotlinx.coroutines.launch

class RecentWatchedCombiner(private val viewModel: AppViewModel) {

    suspend fun combine(progressList: List<PlaybackProgressEntity>, cachedContentList: List<ContentEntity>): List<WatchedItemUI> {
        // Keep one progress entry per content
        val uniqueRecent = progressList.distinctBy { it.contentId }

        val result = mutableListOf<WatchedItemUI>()
        for (progress in uniqueRecent) {
            val cachedContent = viewModel.repository.getContentById(progress.contentId)

            // Prefer the episode the progress points at, otherwise the first episode
            val episodes = viewModel.repository.getEpisodesForContent(progress.contentId)
            val selectedEp = episodes.find { it.id == progress.episodeId }
                ?: episodes.firstOrNull()

            // Teasers and trailers are not shown in the watch history
            val isTeaserOrTrailer = viewModel.isTeaserOrTrailer(cachedContent, selectedEp)
            if (isTeaserOrTrailer) {
                // Remove it from history since it's just teaser content
                viewModel.viewModelScope.launch {
                    try {
                        deletePlaybackProgress(viewModel, progress)
                    } catch (_: Exception) {}
                }
                continue
            }

            if (cachedContent == null) {
                // The item is still shown with null content while a fetch is started.
                viewModel.fetchAndRefreshPost(progress.contentId, false)
            }
            result.add(WatchedItemUI(progress, cachedContent, selectedEp))
            // Capped at 10 items; skipped teasers and trailers do not count toward it.
            if (result.size >= 10) break
        }
        return result
    }
}
