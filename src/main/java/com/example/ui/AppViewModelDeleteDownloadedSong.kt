package com.example.ui

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun AppViewModel.deleteDownloadedSong(song: DownloadedSongItem, onDeleted: (() -> Unit)? = null) {
    val file = File(song.filePath)
    if (file.exists()) file.delete()
    // Only cover files whose path contains "cover_" are deleted; other cover paths are left alone.
    if (song.coverPath.isNotBlank() && song.coverPath.contains("cover_")) {
        val coverFile = File(song.coverPath)
        if (coverFile.exists()) coverFile.delete()
    }
    
    // Remove the OST folder once it is empty or unreadable
    val parentDir = file.parentFile
    if (parentDir != null && parentDir.name.startsWith("ost_")) {
        val remainingFiles = parentDir.listFiles()
        if (remainingFiles == null || remainingFiles.isEmpty()) {
            parentDir.delete()
        }
    }
    
    // Clear active player if deleted song is playing
    _currentOstAlbum.value?.let { album ->
        val trackInd = _currentPlayingTrackIndex.value
        // Guards against an index outside the track list, such as -1.
        if (trackInd in album.tracks.indices) {
            // Stops playback only when the track now playing is this deleted file.
            if (album.tracks[trackInd].audioUrlOrPath == song.filePath) {
                stopOstPlayback()
            }
        }
    }
    
    // Refresh the downloaded songs list
    refreshDownloadedSongs()
    
    // Notify the caller on the main thread
    withContext(Dispatchers.Main) {
        // A null callback is skipped.
        onDeleted?.invoke()
    }
}
