/*
 * Row of a locally held comment for a post; parentId defaults to 0 and createdAt to construction
 * time in epoch milliseconds.
 */
package com.example.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "pending_comments")
data class PendingCommentEntity(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val postId: Int,
    val parentId: Int = 0,
    val authorName: String,
    val authorEmail: String,
    val content: String,
    val createdAt: Long = System.currentTimeMillis()
)
