package com.example.utils

import java.util.UUID

data class InAppNotificationData(
    val id: String = UUID.randomUUID().toString(),
    val postId: Int,             // Post ID
    val contentId: Int,          // Local DB content ID
    val title: String,           // Headed Title
    val messageText: String,     // Description / Message string
    val posterUrl: String? = null, // Poster image URL
    val timestamp: Long = System.currentTimeMillis()
)
