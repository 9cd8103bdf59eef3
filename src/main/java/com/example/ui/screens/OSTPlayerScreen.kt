/*
 * Shows the soundtrack player for AppViewModel's current album. It reads the album, track index,
 * playing flag, position and duration as state and sends every action back as a view model call.
 * The current track is looked up by index in the album's track list, and each part of the screen
 * falls back to placeholder text or image when the track is missing. The seek bar keeps a local
 * drag fraction while the thumb is held and seeks only on release. The track list hands each row,
 * with the shared index and playing state, to TrackListItem.
 */
package com.example.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.example.R
import com.example.ui.AppViewModel
import com.example.ui.OSTTrack
import com.example.ui.theme.AppTheme
import java.io.File

/** The track's file name, as the downloaded album stores it. */
internal val OSTTrack.fileName: String
    get() = File(audioUrlOrPath).name

/**
 * Full player of the current soundtrack album: cover, title, seek bar, previous / play-pause /
 * next, and the track list with the current track highlighted.
 */
@Composable
fun OSTPlayerScreen(viewModel: AppViewModel) {
    val colors = AppTheme.colors
    val context = LocalContext.current
    val album by viewModel.currentOstAlbum.collectAsState()
    // Kept as State objects rather than delegated values because they are passed on to
    // TrackListItem.
    val currentTrackIndex = viewModel.currentPlayingTrackIndex.collectAsState()
    val isPlaying = viewModel.isOstPlaying.collectAsState()
    val position by viewModel.ostPlaybackPosition.collectAsState()
    val duration by viewModel.ostPlaybackDuration.collectAsState()
    // A null album gives an empty list, and with it the empty-state message below.
    val tracks = album?.tracks.orEmpty()
    // getOrNull gives null for an index outside the list, such as -1, so the title and artist fall
    // back to empty text.
    val track = tracks.getOrNull(currentTrackIndex.value)
    // Non-null only while the slider is dragged. It then overrides the playback position, so
    // incoming position updates do not move the thumb under the finger.
    var dragFraction by remember { mutableStateOf<Float?>(null) }

    Column(modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
            IconButton(onClick = { viewModel.navigateBack() }) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "بازگشت", tint = colors.textPrimary)
            }
            Text(
                text = album?.albumTitle ?: "موسیقی متن",
                color = colors.textPrimary,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }

        if (tracks.isEmpty()) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("آهنگی در حال پخش نیست", color = colors.textSecondary, fontSize = 14.sp)
            }
            // Leaves the Column early, so no cover, controls or list are drawn without tracks.
            return@Column
        }

        // The background shows behind the cover while it loads: black in dark mode, the chip
        // colour otherwise.
        Box(
            modifier = Modifier
                .align(Alignment.CenterHorizontally)
                .size(200.dp)
                .clip(RoundedCornerShape(20.dp))
                .background(if (colors.isDark) Color.Black else colors.chipBackground)
        ) {
            val cover = track?.coverUrlOrPath.orEmpty()
            // An empty path uses the bundled poster instead of loading nothing through Coil. Crop
            // fills the 200 dp square either way.
            if (cover.isNotEmpty()) {
                AsyncImage(model = cover, contentDescription = track?.title, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            } else {
                Image(
                    painter = painterResource(R.drawable.img_poster_k_romance),
                    contentDescription = track?.title,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
            }
        }

        Text(
            text = track?.title ?: "",
            color = colors.textPrimary,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.align(Alignment.CenterHorizontally).padding(top = 12.dp)
        )
        Text(
            text = track?.artist ?: "",
            color = colors.textMuted,
            fontSize = 12.sp,
            modifier = Modifier.align(Alignment.CenterHorizontally)
        )

        // Left-to-right like the mini player's progress bar.
        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
            // The slider, the times and the buttons all share the left-to-right direction, so
            // elapsed time and the previous button are on the left.
            Column {
                // The value is a fraction in the Slider's default 0..1 range. Position 30000 of
                // duration 120000 shows 0.25, and a zero duration shows 0 with the slider
                // disabled. On release a fraction of 0.5 of 120000 seeks to 60000, and
                // dragFraction is cleared so the thumb follows playback again.
                Slider(
                    value = dragFraction ?: if (duration > 0) position.toFloat() / duration.toFloat() else 0f,
                    onValueChange = { dragFraction = it },
                    onValueChangeFinished = {
                        dragFraction?.let { viewModel.seekOstTo((it * duration).toLong()) }
                        dragFraction = null
                    },
                    enabled = duration > 0
                )
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    // Elapsed time on the left and total time on the right, both passed to
                    // formatPlaybackTime as Long.
                    Text(formatPlaybackTime(position.toLong()), color = colors.textMuted, fontSize = 11.sp)
                    Text(formatPlaybackTime(duration.toLong()), color = colors.textMuted, fontSize = 11.sp)
                }
                // Each button only calls the view model. The new track index and playing state
                // come back through the collected flows.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(24.dp, Alignment.CenterHorizontally),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    IconButton(onClick = { viewModel.playPreviousOstTrack() }) {
                        Icon(Icons.Filled.SkipPrevious, contentDescription = "آهنگ قبلی", tint = colors.textPrimary)
                    }
                    IconButton(
                        onClick = { viewModel.toggleOstPlayPause() },
                        modifier = Modifier.size(56.dp).background(colors.primary, CircleShape)
                    ) {
                        // The icon follows the collected playing flag, so it switches only after
                        // the view model reports the change.
                        Icon(
                            imageVector = if (isPlaying.value) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                            contentDescription = "پخش یا توقف",
                            tint = Color.White
                        )
                    }
                    IconButton(onClick = { viewModel.playNextOstTrack() }) {
                        Icon(Icons.Filled.SkipNext, contentDescription = "آهنگ بعدی", tint = colors.textPrimary)
                    }
                }
            }
        }

        // The bottom padding keeps the last rows clear of the floating navigation bar.
        LazyColumn(
            modifier = Modifier.weight(1f).padding(top = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            contentPadding = PaddingValues(bottom = 96.dp)
        ) {
            // The key joins index and path, for example "0:/music/a.mp3", so the same file listed
            // twice still gets distinct keys. The lambda casts the item to OSTTrack to read its
            // path.
            items(
                count = tracks.size,
                key = OstItemKey({ i, item -> "$i:${(item as OSTTrack).audioUrlOrPath}" }, tracks),
                contentType = OstItemContentType(tracks)
            ) { i ->
                TrackListItem(i, tracks, colors, viewModel, currentTrackIndex, isPlaying, context)
            }
        }
    }
}
