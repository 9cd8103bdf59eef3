/*
 * Turns an episode's stored links into quality chips and draws its row in the details list.
 * episodeQualityLinks reads either the packed link string or the three quality columns into an
 * ordered label-to-URL map. linkVersion sorts each link into SS, TV or WEB. EpisodeRowItem uses
 * both: it filters the map by the chosen version, drops the row when nothing is left, and picks
 * the badges. A row tap and a chip tap go to separate callbacks, and the chip one carries only the
 * quality label.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.EpisodeEntity
import com.example.ui.theme.AppTheme

/** An "SS" token between separators in a file URL marks a soft-subbed file. */
internal val SoftSubUrlRegex = Regex("""[._\-\s/\[(]SS[._\-\s/\])]""")

/**
 * The episode's links by quality label: the packed "label|url;;label|url" form in url1080p, or
 * the three plain columns (1080p, 720p, 480p) when they hold single URLs.
 */
internal fun episodeQualityLinks(ep: EpisodeEntity): LinkedHashMap<String, String> {
    // Insertion order is the chip order: the packed order, or 1080p, 720p, 480p. A label repeated
    // in the packed form keeps its first position but takes the later URL.
    val links = LinkedHashMap<String, String>()
    // Any "|" in url1080p switches to the packed form, and then url720p and url480p are not read.
    // Example: "1080p|a.mkv;;720p|b.mkv" gives {1080p=a.mkv, 720p=b.mkv}.
    if (ep.url1080p.contains("|")) {
        ep.url1080p.split(";;").forEach { part ->
            val label = part.substringBefore("|").trim()
            val url = part.substringAfter("|").trim()
            // Parts with a blank side are skipped, such as the empty part after a trailing ";;".
            if (label.isNotBlank() && url.isNotBlank()) links[label] = url
        }
    } else {
        if (ep.url1080p.isNotBlank()) links["1080p"] = ep.url1080p
        if (ep.url720p.isNotBlank()) links["720p"] = ep.url720p
        if (ep.url480p.isNotBlank()) links["480p"] = ep.url480p
    }
    return links
}

/** "SS" (soft-sub), "TV" (HDTV rip) or "WEB" (everything else), by the same marks the player's filter uses. */
internal fun linkVersion(label: String, url: String): String {
    val labelLower = label.lowercase()
    val urlLower = url.lowercase()
    // The regex runs on the URL as given, so only an upper-case SS token matches, and it needs a
    // separator on both sides: ".SS." in "Show.SS.1080p.mkv" matches, while "ASSET" does not. The
    // other checks compare in lower case.
    val isSS = url.contains(SoftSubUrlRegex) || labelLower.contains("سافت") || labelLower.contains("چسبیده") ||
        urlLower.contains("softsub") || urlLower.contains("hardsub")
    // Soft-sub is tested first, so a soft-subbed HDTV file counts as SS, not TV.
    if (isSS) return "SS"
    // Example: a URL with a "/tv/" segment and a plain label gives TV, and a link with none of
    // these marks gives WEB.
    val isTV = labelLower.contains("hdtv") || labelLower.contains("tv") || urlLower.contains("hdtv") || urlLower.contains("/tv/")
    return if (isTV) "TV" else "WEB"
}

/**
 * One episode of the details list: tap the row to play at the default quality, or a quality chip to
 * play that one. With a version filter (versionKey "SS", "TV" or "WEB") only matching links show,
 * and an episode with none is left out.
 */
@Composable
fun EpisodeRowItem(
    ep: EpisodeEntity,
    isMovie: Boolean,
    versionKey: String?,
    hasAnyEpisodeWithAllSS: Boolean,
    onSelectEpisodeWithQuality: (String) -> Unit,
    onSelectEpisode: () -> Unit
) {
    val colors = AppTheme.colors
    // Rebuilt only when ep changes. The filtered map below is rebuilt only when this map or
    // versionKey changes.
    val allLinks = remember(ep) { episodeQualityLinks(ep) }
    val links = remember(allLinks, versionKey) {
        // Filtering a map keeps its entry order, so the chips stay in the order
        // episodeQualityLinks gave.
        if (versionKey == null) allLinks else allLinks.filter { (label, url) -> linkVersion(label, url) == versionKey }
    }
    // With a version filter and no match, the composable emits nothing. Without a filter, an
    // episode with no links still shows, but with no chip row.
    if (versionKey != null && links.isEmpty()) return
    // Taken from all links, not the filtered ones, so the SS badge still shows under a TV or WEB
    // filter when the episode has a soft-sub link.
    val hasSoftSub = allLinks.any { (label, url) -> linkVersion(label, url) == "SS" }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 4.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(colors.cardBackground)
            .border(0.5.dp, colors.cardBorder, RoundedCornerShape(12.dp))
    ) {
        // The whole top row is the default-quality tap target. The chip row sits outside it, so a
        // chip tap does not also call onSelectEpisode.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onSelectEpisode)
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                modifier = Modifier.size(34.dp).background(colors.primary, CircleShape),
                contentAlignment = Alignment.Center
            ) {
                Icon(Icons.Filled.PlayArrow, contentDescription = "پخش", tint = Color.White, modifier = Modifier.size(20.dp))
            }
            Spacer(Modifier.width(10.dp))
            // The weight takes the free width and pushes the badges to the end of the row.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = if (isMovie) "پخش فیلم" else ep.title,
                    color = colors.textPrimary,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Text(ep.duration, color = colors.textMuted, fontSize = 10.sp)
            }
            when {
                hasSoftSub -> EpisodeBadge("SS", colors.primary)
                // Some episodes are fully soft-subbed already: say which ones still are not.
                hasAnyEpisodeWithAllSS -> EpisodeBadge("بدون سافت‌ساب", colors.textMuted)
            }
            // The Persian subtitle badge wins over the English-only one, so at most one of them
            // shows, each with its own spacer.
            if (ep.hasPersianSubtitle()) {
                Spacer(Modifier.width(4.dp))
                EpisodeBadge("زیرنویس فارسی", colors.secondary)
            } else if (ep.isOnlyEnglishSubtitle()) {
                Spacer(Modifier.width(4.dp))
                EpisodeBadge("زیرنویس انگلیسی", colors.textMuted)
            }
        }
        // The else branch is reached only without a version filter, since a filtered episode with
        // no links has already returned.
        if (links.isNotEmpty()) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState())
                    .padding(start = 12.dp, end = 12.dp, bottom = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // Each chip passes back its label, not its URL.
                links.keys.forEach { label ->
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(16.dp))
                            .background(colors.chipBackground)
                            .clickable { onSelectEpisodeWithQuality(label) }
                            .padding(horizontal = 10.dp, vertical = 4.dp)
                    ) {
                        Text(label, color = colors.textPrimary, fontSize = 11.sp, fontWeight = FontWeight.Medium)
                    }
                }
            }
        } else {
            Spacer(Modifier.height(2.dp))
        }
    }
}

/**
 * Tinted pill for the version and subtitle badges: the text in the full colour over an 18% alpha
 * fill of the same colour.
 */
@Composable
private fun EpisodeBadge(text: String, color: Color) {
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(4.dp))
            .background(color.copy(alpha = 0.18f))
            .padding(horizontal = 5.dp, vertical = 2.dp)
    ) {
        Text(text, color = color, fontSize = 9.sp, fontWeight = FontWeight.Bold)
    }
}
