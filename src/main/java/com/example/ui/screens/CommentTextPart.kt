/*
 * Represents comment text as either plain text or a titled spoiler.
 */
package com.example.ui.screens

/**
 * Being sealed, a `when` over these parts can be exhaustive.
 */
sealed class CommentTextPart {
    data class Normal(val text: String) : CommentTextPart()

    data class Spoiler(
        val title: String,
        val hiddenText: String
    ) : CommentTextPart()
}
