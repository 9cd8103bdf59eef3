/*
 * Room DAO for the contents table. Suspend functions write or fetch single rows, while the Flow
 * queries re-emit whenever the table changes. Observers therefore see inserts, updates and deletes
 * without querying again.
 */
package com.example.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface ContentDao {
    /**
     * REPLACE removes any row with a conflicting key before inserting; the returned Long is the
     * inserted row id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertContent(content: ContentEntity): Long

    @Update
    suspend fun updateContent(content: ContentEntity)

    @Delete
    suspend fun deleteContent(content: ContentEntity)

    @Query("DELETE FROM contents WHERE id = :id")
    suspend fun deleteContentById(id: Int)

    @Query("DELETE FROM contents")
    suspend fun deleteAllContent()

    /**
     * Newest first, by dateAdded.
     */
    @Query("SELECT * FROM contents ORDER BY dateAdded DESC")
    fun getAllContentFlow(): Flow<List<ContentEntity>>

    /**
     * Returns null when no row has this id.
     */
    @Query("SELECT * FROM contents WHERE id = :id")
    suspend fun getContentById(id: Int): ContentEntity?

    @Query("SELECT * FROM contents WHERE title LIKE '%' || :query || '%'")
    fun searchContent(query: String): Flow<List<ContentEntity>>
}
