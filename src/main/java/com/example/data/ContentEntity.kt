/*
 * Room entity for the "contents" table, where each row is one title with its display text, image
 * paths, episode progress and counters. An id of 0 lets Room assign the key on insert. Episode
 * counts and the year are stored as strings, not numbers.
 */
package com.example.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "contents")
data class ContentEntity(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val orderIndex: Int = 0,
    val title: String,
    val englishTitle: String,
    val synopsis: String,
    val posterPath: String,
    val backdropPath: String,
    val actors: String,
    val genres: String,
    val contentType: String,
    val year: String,
    val rating: Float,
    val freeEpisodesCount: Int = 2, // first episodes free for all
    val status: String = "COMPLETED",
    val lastUpdatedEpisode: String = "",
    val lastSubtitleEpisode: String = "",
    val ostZipUrl: String? = null,
    val country: String = "",
    val totalEpisodes: String = "",
    val trailerUrl: String = "",
    val likes: Int = 0, // number of likes
    val views: Int = 0 // number of views
)
