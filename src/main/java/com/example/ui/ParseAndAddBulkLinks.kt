/*
 * Parses pasted episode and OST link text for one content id, inserts each parsed item through the
 * repository, then reloads that content's episodes into view model state.
 */
package com.example.ui

class ParseAndAddBulkLinks(
    private val rawEpisodesText: String,
    private val contentId: Int,
    private val rawOstText: String,
    private val model: AppViewModel
) {
  suspend operator fun invoke() {
    // Each block is skipped independently when blank, so either may be left empty.
    if (rawEpisodesText.isNotBlank()) {
        val parsedEpisodes = com.example.utils.LinkParser.parseEpisodeLinks(contentId, rawEpisodesText)
        parsedEpisodes.forEach { model.repository.insertEpisode(it) }
    }
    if (rawOstText.isNotBlank()) {
        val parsedOst = com.example.utils.LinkParser.parseOstLinks(contentId, rawOstText)
        parsedOst.forEach { model.repository.insertOstPart(it) }
    }
    // Runs even when both inputs are blank; only episodes are reloaded, not OST parts.
    model._selectedContentEpisodes.value = model.repository.getEpisodesForContent(contentId)
  }
}
