/*
 * Forwards a chosen quality label to the view model, so that this content's episode plays at that
 * quality.
 */
package com.example.ui.screens

import com.example.data.ContentEntity
import com.example.data.EpisodeEntity
import com.example.ui.AppViewModel

internal class EpisodeQualitySelected(
    private val viewModel: AppViewModel,
    private val content: ContentEntity,
    private val episode: EpisodeEntity
) : (String) -> Unit {
    override fun invoke(selectedQ: String) {
        viewModel.selectEpisodeToPlay(content.id, episode.id, selectedQ)
    }
}
