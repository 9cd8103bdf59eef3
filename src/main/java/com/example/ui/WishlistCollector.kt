/*
 * Turns each emitted wishlist into two pieces of view-model state: a set of favorite content ids
 * and a list of content entities. The entities are built from the wishlist fields. Backdrop,
 * actors, blank genres and a blank country are filled in from locally stored content. That content
 * is looked up once per wishlist entry.
 */
package com.example.ui

import com.example.data.ContentEntity
import com.example.data.WishlistEntity
import com.example.data.getCountryName
import kotlinx.coroutines.flow.FlowCollector

class WishlistCollector(
    private val model: AppViewModel
) : FlowCollector<List<WishlistEntity>> {
    override suspend fun emit(value: List<WishlistEntity>) {
        // The set drops duplicate ids, while the content list keeps one entry per wishlist row.
        model._favoriteContentIds.value = value.map { it.contentId }.toSet()
        // Fetch joined content details
        model._favoriteContents.value = value.map { wish ->
            val localContent = model.repository.getContentById(wish.contentId)
            // The country falls back from the wishlist entry to local content, then to
            // getCountryName() when the local country is blank. A null local country or missing
            // content yields an empty string.
            val effectiveCountry = if (wish.country.isNotBlank()) {
                wish.country
            } else if (localContent != null) {
                localContent.country?.let { it.ifBlank { localContent.getCountryName() } } ?: ""
            } else {
                ""
            }
            ContentEntity(
                id = wish.contentId,
                title = wish.title,
                englishTitle = wish.englishTitle,
                synopsis = wish.synopsis,
                posterPath = wish.posterPath,
                backdropPath = localContent?.backdropPath ?: "",
                actors = localContent?.actors ?: "",
                genres = wish.genres.ifBlank { localContent?.genres ?: "" },
                contentType = wish.contentType,
                year = wish.year,
                rating = wish.rating,
                lastUpdatedEpisode = wish.lastUpdatedEpisode,
                lastSubtitleEpisode = wish.lastSubtitleEpisode,
                country = effectiveCountry
            )
        }
    }
}
