/*
 * Asks the view model to play one episode of one content item without naming a quality, unlike
 * EpisodeQualitySelected.
 */
package com.example.ui.screens

import com.example.data.ContentEntity
import com.example.data.EpisodeEntity
import com.example.ui.AppViewModel

internal class EpisodeAutoPlay(
    private val viewModel: AppViewModel,
    private val content: ContentEntity,
    private val episode: EpisodeEntity
) : () -> Unit {
    override fun invoke() {
        viewModel.selectEpisodeToPlay(content.id, episode.id)
    }
}
