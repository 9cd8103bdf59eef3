/*
 * Requests the top 25 completed China posts from a custom endpoint through
 * fetchFromCustomEndpoint, also passing the view model and 100.
 */
package com.example.ui

import com.example.data.ContentEntity

internal class ChinaTrendingFetch(
    private val model: AppViewModel
) {
    suspend fun fetch(): List<ContentEntity> =
        fetchFromCustomEndpoint(model, "https://posts.example/wp-json/custom/v1/top-posts?country=china&status=completed&limit=25", 100)
}
