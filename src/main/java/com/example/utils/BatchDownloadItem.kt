/*
 * Immutable record of one downloadable episode link, its quality and subtitle type.
 */
package com.example.utils

data class BatchDownloadItem(
    val episodeTitle: String,
    val quality: String,
    val url: String,
    val isSoftSub: Boolean
)
