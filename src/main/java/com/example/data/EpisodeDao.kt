/*
 * Declares the Room access contract for the episodes table. It offers single-row insert and
 * update, reads of one content's episodes sorted by episode number (as a one-shot list or as a
 * Flow that re-emits on table changes), and deletes by id, by content or of every row.
 */
package com.example.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface EpisodeDao {
    /**
     * With REPLACE, inserting an episode whose id already exists deletes that row and writes the
     * new one instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertEpisode(episode: EpisodeEntity): Long

    @Update
    suspend fun updateEpisode(episode: EpisodeEntity)

    @Query("SELECT * FROM episodes WHERE contentId = :contentId ORDER BY episodeNumber ASC")
    fun getEpisodesForContentFlow(contentId: Int): Flow<List<EpisodeEntity>>

    @Query("SELECT * FROM episodes WHERE contentId = :contentId ORDER BY episodeNumber ASC")
    suspend fun getEpisodesForContent(contentId: Int): List<EpisodeEntity>

    @Query("DELETE FROM episodes WHERE id = :id")
    suspend fun deleteEpisodeById(id: Int)

    @Query("DELETE FROM episodes WHERE contentId = :contentId")
    suspend fun deleteEpisodesForContent(contentId: Int)

    @Query("DELETE FROM episodes")
    suspend fun deleteAllEpisodes()
}
