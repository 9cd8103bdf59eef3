/*
 * Replaces the view model's downloaded songs with the given list when invoked.
 */
package com.example.ui

class DownloadedSongsRefresher(private val viewModel: AppViewModel, private val songs: List<DownloadedSongItem>) {
    suspend operator fun invoke() { viewModel._downloadedSongs.value = songs }
}
