/*
 * Room access to saved playback positions keyed by user, content and episode, with user 0 standing
 * for the guest. Reads come as a live Flow per user, as one exact episode, or as rows for a
 * content with the most recently updated first; writes replace by primary key.
 */
package com.example.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface PlaybackProgressDao {

    @Query("SELECT * FROM playback_progress WHERE userId = :userId")
    fun getUserPlaybackProgressFlow(userId: Int): Flow<List<PlaybackProgressEntity>>

    /**
     * Exact match on all three keys; LIMIT 1 returns one row if several share them.
     */
    @Query("SELECT * FROM playback_progress WHERE userId = :userId AND contentId = :contentId AND episodeId = :episodeId LIMIT 1")
    suspend fun getProgress(userId: Int, contentId: Int, episodeId: Int): PlaybackProgressEntity?

    @Query("SELECT * FROM playback_progress WHERE userId = :userId AND contentId = :contentId ORDER BY lastUpdated DESC LIMIT 1")
    suspend fun getLatestProgressForContent(userId: Int, contentId: Int): PlaybackProgressEntity?

    @Query("SELECT * FROM playback_progress WHERE userId = :userId AND contentId = :contentId ORDER BY lastUpdated DESC")
    suspend fun getAllProgressForContent(userId: Int, contentId: Int): List<PlaybackProgressEntity>

    /**
     * REPLACE conflicts only on the primary key, so pass the id of the existing row to overwrite
     * it; with id 0 a new row is added.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveProgress(progress: PlaybackProgressEntity)

    @Query("DELETE FROM playback_progress WHERE userId = :userId AND contentId = :contentId AND episodeId = :episodeId")
    suspend fun deleteProgress(userId: Int, contentId: Int, episodeId: Int)

    @Query("DELETE FROM playback_progress WHERE id = :id")
    suspend fun deleteProgressById(id: Int)

    @Query("DELETE FROM playback_progress WHERE userId = :userId AND contentId = :contentId")
    suspend fun deleteProgressForContent(userId: Int, contentId: Int)

    /**
     * Moves every guest row to the given user and keeps that user's existing rows, so both can
     * then hold the same content and episode.
     */
    @Query("UPDATE playback_progress SET userId = :newUserId WHERE userId = 0")
    suspend fun transferGuestProgressToUser(newUserId: Int)
}
