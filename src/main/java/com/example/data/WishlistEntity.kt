package com.example.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * contentId alone is the primary key, so inserting an existing contentId replaces that row
 * whatever its userId.
 */
@Entity(tableName = "wishlists")
data class WishlistEntity(
    val userId: Int,
    @PrimaryKey val contentId: Int,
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
