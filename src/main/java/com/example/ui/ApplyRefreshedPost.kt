/*
 * Writes a refreshed post's content and episodes into the selected-detail state.
 */
package com.example.ui

import com.example.data.ContentEntity
import com.example.data.EpisodeEntity
import com.example.utils.PrmzParsedData

internal fun AppViewModel.applyRefreshedPost(
    forceUiUpdate: Boolean,
    parsed: PrmzParsedData,
    updatedContent: ContentEntity,
    updatedEpisodes: List<EpisodeEntity>
) {
    if (!forceUiUpdate) {
        val currentDetail = _selectedContentDetails.value
        // Unless forced, only update when this post is already open; a null selection or another
        // post's id leaves both values unchanged.
        if (currentDetail != null && currentDetail.id == parsed.content.id) {
            _selectedContentDetails.value = updatedContent
            _selectedContentEpisodes.value = updatedEpisodes
        }
    } else {
        _selectedContentDetails.value = updatedContent
        _selectedContentEpisodes.value = updatedEpisodes
    }
}
