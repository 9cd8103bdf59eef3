/*
 * Renames a genre by id, skipping blank names and trimming surrounding whitespace.
 */
package com.example.ui

import com.example.data.GenreEntity

internal suspend fun AppViewModel.updateGenreAction(name: String, id: Int) {
    if (name.isBlank()) return
    repository.updateGenre(GenreEntity(id, name.trim()))
}
