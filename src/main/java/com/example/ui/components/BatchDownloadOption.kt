package com.example.ui.components

import com.example.utils.BatchDownloadItem

/**
 * One downloadable version of a title (soft-sub or original): its qualities and, per quality,
 * the episodes to download.
 */
data class BatchDownloadOption(
    val qualities: List<String>,
    val episodesMap: Map<String, List<BatchDownloadItem>>,
    val isSoftSub: Boolean
)
