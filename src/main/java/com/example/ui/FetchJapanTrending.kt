/*
 * Loads trending Japan content from the custom top-posts endpoint, passing 200 as the third
 * argument.
 */
package com.example.ui

import com.example.data.ContentEntity

internal suspend fun fetchJapanTrending(model: AppViewModel): List<ContentEntity> =
    fetchFromCustomEndpoint(
        model,
        "https://content.example/wp-json/custom/v1/top-posts?country=japan&status=completed&limit=25",
        200
    )
