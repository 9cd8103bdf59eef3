package com.example.ui.components

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import com.example.data.ContentEntity

/**
 * Adds one lazy item per entry without a key, so cards are tracked by position, not id.
 */
fun LazyListScope.trendingCountryRowItem(
    items: List<ContentEntity>,
    favoriteIds: Set<String>,
    onItemClick: (ContentEntity) -> Unit,
    onWishlistClick: (ContentEntity) -> Unit
) = items(items) { item ->
    val isFav = favoriteIds.contains(item.id)
    TrendingPostCard(
        item = item,
        isFavorite = isFav,
        onClick = { onItemClick(item) },
        onWishlistClick = { onWishlistClick(item) }
    )
}
