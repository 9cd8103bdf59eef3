/*
 * Copies player events into Compose state. Visible cues become one text string, text track groups
 * become a list with a selected index, and the playback, playing and error callbacks set the
 * buffering and network flags. For each media item, the first track report with text groups
 * triggers a one-time automatic subtitle choice. A flag records that choice, and the transition
 * callback resets it.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.common.text.Cue
import androidx.media3.exoplayer.ExoPlayer

internal class PlayerListener(
    private val context: Context,
    private val exoPlayer: ExoPlayer,
    private val subtitleTracks: MutableState<List<Tracks.Group>>,
    private val selectedSubtitleGroupIndex: MutableState<Int>,
    private val softSubtitleText: MutableState<String>,
    private val isBuffering: MutableState<Boolean>,
    private val isNetworkError: MutableState<Boolean>,
    private val isNetworkDisconnected: MutableState<Boolean>,
    private val isPlaying: MutableState<Boolean>
) : Player.Listener {
    /**
     * True once the automatic pick has run for the current item, so later track changes only
     * report whatever selection the player holds.
     */
    var autoSelectedForCurrentMediaItem = false

    override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
        autoSelectedForCurrentMediaItem = false
        selectedSubtitleGroupIndex.value = -1
        softSubtitleText.value = ""
    }

    override fun onCues(cues: List<Cue>) {
        // Cues with null text add an empty line, and no cues give an empty string.
        softSubtitleText.value = cues.joinToString("\n") { it.text?.toString() ?: "" }
    }

    override fun onTracksChanged(tracks: Tracks) {
        val textGroups = tracks.groups.filter { it.type == C.TRACK_TYPE_TEXT }
        subtitleTracks.value = textGroups
        // -1 when no text group is currently selected.
        val selectedIndex = textGroups.indexOfFirst { it.isSelected }
        
        if (!autoSelectedForCurrentMediaItem && textGroups.isNotEmpty()) {
            autoSelectedForCurrentMediaItem = true
            // Pick the first Persian or non-English track, falling back to the first track
            var matchedIndex = -1
            for (i in textGroups.indices) {
                val format = textGroups[i].mediaTrackGroup.getFormat(0)
                val lang = format.language?.lowercase()
                val label = format.label?.lowercase() ?: ""
                
                // Only the first format of each group is checked. A group matches if its language
                // code is one of the listed codes or its label contains the first script string.
                // It also matches when neither its label nor its language shows any of the English
                // markers. So the first track not marked English wins, and index 0 is used only
                // when every group is marked English.
                if (lang == "fa" || lang == "per" || lang == "fas" || label.contains("فارسی") ||
                    !(label.contains("انگلیسی") || label.contains("english") || label.contains("eng") || lang == "en")
                ) {
                    matchedIndex = i
                    break
                }
            }
            if (matchedIndex == -1) {
                matchedIndex = 0
            }
            
            // Parameters are rebuilt only when the pick differs from the current selection. The
            // rebuild re-enables text tracks and pins track 0 of the chosen group.
            if (selectedIndex != matchedIndex) {
                exoPlayer.trackSelectionParameters = exoPlayer.trackSelectionParameters
                    .buildUpon()
                    .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                    .setOverrideForType(
                        TrackSelectionOverride(textGroups[matchedIndex].mediaTrackGroup, 0)
                    )
                    .build()
                selectedSubtitleGroupIndex.value = matchedIndex
            } else {
                selectedSubtitleGroupIndex.value = selectedIndex
            }
        } else {
            selectedSubtitleGroupIndex.value = selectedIndex
        }
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        // Any state other than buffering clears the buffering flag.
        isBuffering.value = playbackState == Player.STATE_BUFFERING
        if (playbackState == Player.STATE_READY) {
            isBuffering.value = false
            isNetworkError.value = false
            isNetworkDisconnected.value = false
        }
    }

    override fun onIsPlayingChanged(isPlayingNow: Boolean) {
        isPlaying.value = isPlayingNow
        if (isPlayingNow) {
            isBuffering.value = false
            isNetworkError.value = false
            isNetworkDisconnected.value = false
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        // The disconnected flag follows the connectivity check, while the general error flag is
        // set for every failure.
        val isConnected = checkIsNetworkConnected(context)
        isNetworkDisconnected.value = !isConnected
        isNetworkError.value = true
        isBuffering.value = false
    }
}
