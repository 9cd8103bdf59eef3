/*
 * Pairs a comment with its nesting depth, reply count and expanded state.
 */
package com.example.ui.screens

import com.example.ui.CommentItem

data class CommentDisplayItem(
    val comment: CommentItem,
    val depth: Int,
    val repliesCount: Int,
    val isExpanded: Boolean
)
