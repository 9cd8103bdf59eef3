package com.example.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.example.data.ContentEntity
import com.example.data.EpisodeEntity
import com.example.ui.AppViewModel

class EpisodeItemContent(
    private val items: List<EpisodeEntity>,
    private val isMovie: Boolean,
    private val hasAnyEpisodeWithAllSS: Boolean,
    private val viewModel: AppViewModel,
    private val content: ContentEntity,
    private val selectedVersionKey: MutableState<String?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val epItem = items[index]
        // Reading the state here makes this item recompose when the version key changes.
        val versionKey = selectedVersionKey.value
        // Keyed on viewModel, content and episode, so recompositions reuse the same callback until
        // one of them changes.
        val onSelectEpisodeWithQuality = remember(viewModel, content, epItem) {
            EpisodeQualitySelected(viewModel, content, epItem)
        }
        val onSelectEpisode = remember(viewModel, content, epItem) {
            EpisodeAutoPlay(viewModel, content, epItem)
        }
        EpisodeRowItem(
            epItem,
            isMovie,
            versionKey,
            hasAnyEpisodeWithAllSS,
            onSelectEpisodeWithQuality,
            onSelectEpisode
        )
    }
}
