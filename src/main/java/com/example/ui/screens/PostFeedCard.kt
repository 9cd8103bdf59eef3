/*
 * Draws one feed entry as a card that can be clicked and focused with a D-pad, with the poster on
 * the left and a text column on the right. The poster comes from PosterImage, which turns
 * content.posterPath into a bundled drawable, a title placeholder or a network image. The English
 * title, genres, latest-episode chip and synopsis appear only when their string is not blank, so
 * sparse entries give a shorter card. Test tags built from content.id let UI tests find a given
 * card and its bookmark.
 */
package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.outlined.BookmarkBorder
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.ContentEntity
import com.example.data.getCountryName
import com.example.data.getDisplayGenres
import com.example.data.getFormattedEpisodeCount
import com.example.ui.theme.AppTheme
import com.example.ui.util.dpadFocusable

/**
 * One post of a feed: poster, titles, year/country/episodes line, genres and a bookmark button.
 * The bookmark only calls [onToggleSave]; [isSaved] decides its icon.
 */
@Composable
fun PostFeedCard(
    content: ContentEntity,
    onClick: () -> Unit,
    isSaved: Boolean,
    onToggleSave: () -> Unit,
    modifier: Modifier = Modifier
) {
    val colors = AppTheme.colors
    // The padding comes before dpadFocusable and clickable, so the 16.dp side margin is outside
    // the click area. The 18.dp shape given to dpadFocusable matches the card shape, so change the
    // two together.
    Card(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .dpadFocusable(shape = RoundedCornerShape(18.dp), glowColor = colors.primary, focusScale = 1.02f)
            .clickable { onClick() }
            .testTag("post_card_${content.id}"),
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = colors.cardBackground),
        border = BorderStroke(1.dp, colors.cardBorder)
    ) {
        Row(modifier = Modifier.padding(10.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // The size and the 12.dp clip go in the modifier passed down, so every branch of
            // PosterImage is cut to the same 96 by 140 dp rounded box.
            PosterImage(
                url = content.posterPath,
                title = content.title,
                modifier = Modifier.width(96.dp).height(140.dp).clip(RoundedCornerShape(12.dp))
            )
            // weight(1f) gives the text column all the width left after the poster and the 12.dp
            // gap.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Row(verticalAlignment = Alignment.Top) {
                    // The inner weight leaves the 36.dp bookmark button its room, so a long title
                    // wraps to two lines and then ends in an ellipsis rather than pushing the
                    // button out of the row.
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            text = content.title,
                            color = colors.textPrimary,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Bold,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis
                        )
                        if (content.englishTitle.isNotBlank()) {
                            Text(
                                text = content.englishTitle,
                                color = colors.textMuted,
                                fontSize = 11.sp,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                        }
                    }
                    // The button handles its own clicks, so a tap on the bookmark calls
                    // onToggleSave and does not also open the post through the card's onClick.
                    IconButton(
                        onClick = onToggleSave,
                        modifier = Modifier.size(36.dp).testTag("post_bookmark_${content.id}")
                    ) {
                        // When the post is saved the tint is a fixed color that ignores the theme;
                        // otherwise it uses the theme's textSecondary.
                        Icon(
                            imageVector = if (isSaved) Icons.Filled.Bookmark else Icons.Outlined.BookmarkBorder,
                            contentDescription = if (isSaved) "Saved" else "Save",
                            tint = if (isSaved) Color(0xFFFFB300) else colors.textSecondary
                        )
                    }
                }
                // Blank parts are dropped before joining, so no separator is left hanging. For
                // example, year "2023", a blank country and episode text "E16" give "2023 • E16".
                // If all three are blank, the Text below still appears with empty text.
                val meta = listOf(content.year, content.getCountryName(), content.getFormattedEpisodeCount())
                    .filter { it.isNotBlank() }
                    .joinToString(" • ")
                Text(text = meta, color = colors.textSecondary, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                val genres = content.getDisplayGenres()
                if (genres.isNotBlank()) {
                    Text(text = genres, color = colors.textMuted, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                // lastUpdatedEpisode is used only when lastSubtitleEpisode is blank, and the chip
                // is left out when both are blank.
                val latest = content.lastSubtitleEpisode.ifBlank { content.lastUpdatedEpisode }
                if (latest.isNotBlank()) {
                    // clip comes before background so the tint follows the 8.dp corners, and
                    // padding comes after background so the tint also covers the padding.
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(8.dp))
                            .background(colors.primary.copy(alpha = 0.12f))
                            .padding(horizontal = 8.dp, vertical = 3.dp)
                    ) {
                        Text(text = latest, color = colors.primary, fontSize = 10.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                    }
                }
                if (content.synopsis.isNotBlank()) {
                    Text(
                        text = content.synopsis,
                        color = colors.textMuted,
                        fontSize = 11.sp,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                        lineHeight = 16.sp
                    )
                }
            }
        }
    }
}
