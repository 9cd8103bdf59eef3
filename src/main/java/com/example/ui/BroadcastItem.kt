/*
 * Holds one broadcast entry's title, links and status text as plain data.
 */
package com.example.ui

data class BroadcastItem(
    val title: String,
    val url: String,
    val coverUrl: String,
    val status: String
)
