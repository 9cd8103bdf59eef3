/*
 * One saved position in milliseconds for a user, content and episode; lastUpdated, set at
 * construction, orders the latest-first queries.
 */
package com.example.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "playback_progress")
data class PlaybackProgressEntity(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val userId: Int, // 0 is the guest user
    val contentId: Int,
    val episodeId: Int,
    val positionMs: Long,
    val lastUpdated: Long = System.currentTimeMillis()
)
