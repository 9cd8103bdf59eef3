/*
 * Draws one track row, picked by index from items, and compares that index with currentTrackIndex
 * to choose highlight colours, the leading icon and a trailing label. Tapping the row sends the
 * index to viewModel.playOstTrack. The share button sends the context and the track's fileName and
 * title to viewModel.shareTrack. The row reads both State values during composition, so it redraws
 * when the current track or the playing flag changes.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ui.AppViewModel
import com.example.ui.OSTTrack
import com.example.ui.theme.AppColors

/** One row of the OST track list; highlights the track that is currently selected. */
@Composable
internal fun LazyItemScope.TrackListItem(
    index: Int,
    items: List<OSTTrack>,
    colors: AppColors,
    viewModel: AppViewModel,
    currentTrackIndex: State<Int>,
    isPlaying: State<Boolean>,
    context: Context
) {
    // The index must lie in 0 until items.size, or this lookup throws.
    val track = items[index]
    // With index 3 and current index 3 the row is highlighted; when current becomes 4, this row
    // redraws unhighlighted.
    val isCurrentTrack = index == currentTrackIndex.value
    // Clip comes before background so the fill takes the rounded shape, and clickable comes before
    // padding so the padded 12dp margin is also tappable.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(if (isCurrentTrack) colors.primary.copy(alpha = 0.15f) else colors.cardBackground)
            .border(
                width = 1.dp,
                color = if (isCurrentTrack) colors.primary.copy(alpha = 0.4f) else colors.cardBorder,
                shape = RoundedCornerShape(12.dp)
            )
            .clickable { viewModel.playOstTrack(index) }
            .padding(12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The speaker icon needs both conditions, so a current but paused track shows the same
        // play icon as every other row.
        Icon(
            imageVector = if (isCurrentTrack && isPlaying.value) Icons.Default.VolumeUp else Icons.Default.PlayArrow,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = if (isCurrentTrack) colors.primary else colors.textMuted
        )

        Spacer(modifier = Modifier.width(12.dp))

        // Weight 1f gives the text column all width left over, keeping the trailing actions
        // visible while a long title ellipsizes on one line.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = track.title,
                color = if (isCurrentTrack) colors.primary else colors.textPrimary,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // The artist line is hidden only when the artist equals this exact fixed string.
            if (track.artist != "موسیقی متن کامل") {
                Text(
                    text = track.artist,
                    color = colors.textMuted,
                    fontSize = 11.sp
                )
            }
        }

        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The label shows on the current row whether or not playback is running.
            if (isCurrentTrack) {
                Text(
                    text = "در حال پخش",
                    color = colors.primary,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold
                )
            }

            // The button handles its own tap, so sharing does not also trigger the row's
            // playOstTrack.
            IconButton(
                onClick = {
                    viewModel.shareTrack(
                        context = context,
                        fileName = track.fileName,
                        title = track.title
                    )
                },
                modifier = Modifier
                    .size(32.dp)
                    .background(colors.primary.copy(alpha = 0.15f), CircleShape)
            ) {
                Icon(
                    imageVector = Icons.Default.Share,
                    contentDescription = null,
                    tint = colors.primary
                )
            }
        }
    }
}
