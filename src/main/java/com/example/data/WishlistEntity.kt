package com.example.data

import androidx.room.Entity

/**
 * The user and content pair is the primary key, so inserting the same pair again replaces that row,
 * and each user keeps an entry of their own.
 */
@Entity(tableName = "wishlists", primaryKeys = ["userId", "contentId"])
data class WishlistEntity(
    val userId: Int,
    val contentId: Int,
    val title: String = "",
    val englishTitle: String = "",
    val posterPath: String = "",
    val contentType: String = "SERIES",
    val rating: Float = 0.0f,
    val genres: String = "",
    val synopsis: String = "",
    val year: String = "",
    val lastUpdatedEpisode: String = "",
    val lastSubtitleEpisode: String = "",
    val country: String = "",
    val addedAt: Long = System.currentTimeMillis()
)
