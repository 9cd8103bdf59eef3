/*
 * Builds a full content record from edited field values and passes it to the repository as an
 * update. When no poster is given, it fills in a bundled default based on the content type.
 */
package com.example.ui

import com.example.data.ContentEntity

internal suspend fun AppViewModel.updateContentAction(
    id: Int,
    title: String,
    englishTitle: String,
    synopsis: String,
    posterPath: String,
    actors: String,
    genres: String,
    contentType: String,
    year: String,
    rating: Float,
    freeEpisodesCount: Int,
    status: String,
    lastUpdatedEpisode: String,
    lastSubtitleEpisode: String,
    ostZipUrl: String
) {
    // A blank or whitespace-only path picks a default. "MOVIE" gets the romance poster, and any
    // other type gets the thriller one.
    val poster = if (posterPath.isBlank()) {
        if (contentType == "MOVIE") "img_poster_k_romance" else "img_poster_k_thriller"
    } else posterPath

    // The backdrop is always set to the hero banner, whatever value was there before. Every other
    // field is taken directly from the arguments.
    val updatedItem = ContentEntity(
        id = id,
        title = title,
        englishTitle = englishTitle,
        synopsis = synopsis,
        posterPath = poster,
        backdropPath = "img_hero_banner",
        actors = actors,
        genres = genres,
        contentType = contentType,
        year = year,
        rating = rating,
        freeEpisodesCount = freeEpisodesCount,
        status = status,
        lastUpdatedEpisode = lastUpdatedEpisode,
        lastSubtitleEpisode = lastSubtitleEpisode,
        ostZipUrl = ostZipUrl
    )
    repository.updateContent(updatedItem)
}
