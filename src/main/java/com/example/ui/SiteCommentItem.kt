/*
 * Immutable record of one comment with its post, author, raw and formatted date, and optional
 * parent details.
 */
package com.example.ui

data class SiteCommentItem(
    val id: Int,
    val postId: Int,
    val postTitle: String,
    val postPosterUrl: String,
    val authorName: String,
    val authorAvatarUrl: String,
    val rawDate: String,
    val formattedDate: String,
    val content: String,
    val link: String = "",
    val parentId: Int = 0,
    val parentAuthorName: String = "",
    val parentContent: String = "",
    val likesCount: Int = 0
)
