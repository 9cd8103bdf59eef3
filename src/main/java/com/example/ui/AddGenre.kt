/*
 * Inserts a genre with its name trimmed, ignoring blank or whitespace-only names.
 */
package com.example.ui

import com.example.data.GenreEntity

suspend fun AppViewModel.addGenre(name: String) {
    if (name.isBlank()) return
    repository.insertGenre(GenreEntity(name = name.trim()))
}
