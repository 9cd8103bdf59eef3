/*
 * Immutable record of one comment's display data, with value-based equality and copy from the data
 * class.
 */
package com.example.ui

/**
 * Omitted fields default to zero, false or empty strings, so only id, author, date and content are
 * required.
 */
data class CommentItem(
    val id: Int,
    val authorName: String,
    val authorAvatarUrl: String,
    val date: String,
    val content: String,
    val parentId: Int = 0,
    val likesCount: Int = 0,
    val isPending: Boolean = false,
    val link: String = "",
    val parentAuthorName: String = "",
    val parentContent: String = ""
)
