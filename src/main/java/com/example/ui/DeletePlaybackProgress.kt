/*
 * Deletes one playback progress record through the model's repository by its id.
 */
package com.example.ui

import com.example.data.PlaybackProgressEntity

suspend fun deletePlaybackProgress(
    model: AppViewModel,
    progress: PlaybackProgressEntity
) {
    model.repository.deletePlaybackProgressById(progress.id)
}
