/*
 * Room access to the ost_parts table, where rows are read and deleted by the content id they
 * belong to.
 */
package com.example.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface OSTPartDao {
    /**
     * Emits the list again whenever the table changes, sorted by ascending row id.
     */
    @Query("SELECT * FROM ost_parts WHERE content_id = :contentId ORDER BY id ASC")
    fun getOstPartsForContentFlow(contentId: Int): Flow<List<OSTPartEntity>>

    @Query("SELECT * FROM ost_parts WHERE content_id = :contentId ORDER BY id ASC")
    suspend fun getOstPartsForContent(contentId: Int): List<OSTPartEntity>

    /**
     * REPLACE overwrites a row with the same id; the returned value is the row id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertOstPart(part: OSTPartEntity): Long

    @Delete
    suspend fun deleteOstPart(part: OSTPartEntity)

    /**
     * Clears every part of one content in a single statement.
     */
    @Query("DELETE FROM ost_parts WHERE content_id = :contentId")
    suspend fun deleteOstPartsByContentId(contentId: Int)

    @Query("DELETE FROM ost_parts")
    suspend fun deleteAllOstParts()
}
