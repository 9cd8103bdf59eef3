package com.example.utils

import com.example.data.ContentEntity

/**
 * Result of PrmzParser.parsePostJson: the content row plus its link lists. episodeLinks are video
 * composites, subtitleLinks subtitle-file composites, ostLinks soundtrack composites "url;;label",
 * trailersLinks (label, url) pairs.
 */
data class PrmzParsedData(
    val content: ContentEntity,
    val episodeLinks: List<String>,
    val subtitleLinks: List<String>,
    val ostLinks: List<String>,
    val trailersLinks: List<Pair<String, String>>
)
