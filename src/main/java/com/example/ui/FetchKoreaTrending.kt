/*
 * Loads trending Korea content from the same top-posts endpoint with the Korea filter, passing 0
 * as the third argument.
 */
package com.example.ui

import com.example.data.ContentEntity

internal suspend fun fetchKoreaTrending(model: AppViewModel): List<ContentEntity> =
    fetchFromCustomEndpoint(
        model,
        "https://content.example/wp-json/custom/v1/top-posts?country=korea&status=completed&limit=25",
        0
    )
