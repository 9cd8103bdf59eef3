/*
 * Stores comments locally until they are removed by id, and reads them per post in the order they
 * were created.
 */
package com.example.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface PendingCommentDao {

    /**
     * Oldest first, by the createdAt value set when the entity was constructed.
     */
    @Query("SELECT * FROM pending_comments WHERE postId = :postId ORDER BY createdAt ASC")
    suspend fun getPendingCommentsForPost(postId: Int): List<PendingCommentEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertPendingComment(comment: PendingCommentEntity): Long

    @Query("DELETE FROM pending_comments WHERE id = :id")
    suspend fun deletePendingCommentById(id: Int)

    /**
     * Removes a batch in one statement; ids with no matching row are ignored.
     */
    @Query("DELETE FROM pending_comments WHERE id IN (:ids)")
    suspend fun deletePendingCommentsByIds(ids: List<Int>)
}
