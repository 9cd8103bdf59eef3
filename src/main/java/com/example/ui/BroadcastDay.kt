/*
 * Groups broadcast items under one day's name as plain immutable data.
 */
package com.example.ui

data class BroadcastDay(
    val dayName: String,
    val items: List<BroadcastItem>
)
