/*
 * Builds the rows of episode lists. EpisodeItemContent takes an index into its list, builds two
 * remembered callbacks for that episode and passes them with the current version key to
 * EpisodeRowItem. PlayerEpisodeItemContent turns each episode's link fields into an ordered
 * label-to-URL map and filters that map by the preferred version. It hides the row when a filter
 * leaves nothing, and otherwise draws a clickable title row with an SS badge when the chosen link
 * matches ssRegex. Both read Compose state during composition, so a change to the version key or
 * version filter recomposes the row.
 */
package com.example.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.example.data.ContentEntity
import com.example.data.EpisodeEntity
import com.example.ui.AppViewModel
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.AppTheme

/**
 * Holds the list and shared state for one lazy list; the list calls invoke once per item index.
 */
class EpisodeItemContent(
    private val items: List<EpisodeEntity>,
    private val isMovie: Boolean,
    private val hasAnyEpisodeWithAllSS: Boolean,
    private val viewModel: AppViewModel,
    private val content: ContentEntity,
    private val selectedVersionKey: MutableState<String?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be inside items, or this throws.
        val epItem = items[index]
        // Reading the state here makes the row recompose when the selected version changes.
        val versionKey = selectedVersionKey.value
        // Keying remember on viewModel, content and episode keeps the same callback object across
        // recompositions and builds a new one only when one of them changes.
        val onSelectEpisodeWithQuality = remember(viewModel, content, epItem) {
            EpisodeQualitySelected(viewModel, content, epItem)
        }
        val onSelectEpisode = remember(viewModel, content, epItem) {
            EpisodeAutoPlay(viewModel, content, epItem)
        }
        EpisodeRowItem(
            epItem,
            isMovie,
            versionKey,
            hasAnyEpisodeWithAllSS,
            onSelectEpisodeWithQuality,
            onSelectEpisode
        )
    }
}

/**
 * Item content of the episodes list in the episodes drawer.
 */
internal class PlayerEpisodeItemContent(val items: List<EpisodeEntity>, val activeEpisode: EpisodeEntity, val selectedQuality: String, val onSelectEpisode: (EpisodeEntity) -> Unit, val preferredVersionFilter: State<String>, val ssRegex: Regex) {
                @Composable
                fun invoke(scope: LazyItemScope, index: Int) {
                    val ep = items[index]
                    // Trailer detection
                    val isTrailer = ep.duration == "تیزر رسمی" ||
                                    ep.url480p.contains("uptrailer.ir") ||
                                    ep.url720p.contains("uptrailer.ir") ||
                                    ep.url1080p.contains("uptrailer.ir") ||
                                    ep.title.startsWith("تیزر")

                    // Rows are matched by id, so a copy of the active episode with the same id
                    // still shows as selected.
                    val isSelected = ep.id == activeEpisode.id

                    // Quality map, remembered per episode, trailer flag and version filter
                    val versionFilter = preferredVersionFilter.value
                    // Recomputed only when the episode, the trailer flag or the filter changes.
                    val availableQualities = remember(ep, isTrailer, versionFilter) {
                        // Trailers get an empty map, and the check further down lets them through
                        // anyway, so a trailer row still shows with an empty chosen URL.
                        if (isTrailer) emptyMap<String, String>() else {
                            // Insertion order is kept, so the first entry later used as a fallback
                            // is the first one parsed, or 1080p in the fixed-field case.
                            val parsedMap = LinkedHashMap<String, String>()
                            // Packed form, where url1080p holds "label|url" parts joined by ";;".
                            // For example "1080p|a;;720p SS|b" gives {1080p=a, 720p SS=b}; a
                            // repeated label overwrites the URL but keeps its first position.
                            if (ep.url1080p.contains("|")) {
                                ep.url1080p.split(";;").forEach { part ->
                                    val label = part.substringBefore("|").trim()
                                    val urlVal = part.substringAfter("|").trim()
                                    // Empty parts, such as one after a trailing ";;", yield a
                                    // blank label and are dropped.
                                    if (label.isNotBlank()) {
                                        parsedMap[label] = urlVal
                                    }
                                }
                            } else {
                                // Without a packed list, each non-blank fixed field becomes one
                                // entry under a fixed label.
                                if (ep.url1080p.isNotBlank()) parsedMap["1080p"] = ep.url1080p
                                if (ep.url720p.isNotBlank()) parsedMap["720p"] = ep.url720p
                                if (ep.url480p.isNotBlank()) parsedMap["480p"] = ep.url480p
                            }
                            // "ALL" or a blank filter returns the map unfiltered.
                            if (versionFilter != "ALL" && versionFilter.isNotBlank()) {
                                parsedMap.filter { (label, urlVal) ->
                                    val labelLower = label.lowercase()
                                    val urlLower = urlVal.lowercase()
                                    // An entry counts as SS if its URL matches ssRegex or its
                                    // label or URL carries one of the listed markers.
                                    val isSS = urlVal.contains(ssRegex) || labelLower.contains("سافت") || labelLower.contains("چسبیده") || urlLower.contains("softsub") || urlLower.contains("hardsub")
                                    // Quality labels like hdtv or /tv/ can apply to soft-subbed files too.
                                    // For TV release filtering, count only TV-only files without SS labels.
                                    val isTV = (labelLower.contains("hdtv") || labelLower.contains("tv") || urlLower.contains("hdtv") || urlLower.contains("/tv/")) && !isSS
                                    // SS keeps SS entries, TV keeps TV-only entries, WEB keeps
                                    // entries that are neither, and any other value keeps all. For
                                    // example, label "720p HDTV" with a plain URL is kept under TV
                                    // and dropped under WEB.
                                    when (versionFilter) {
                                        "SS" -> isSS
                                        "TV" -> !isSS && isTV
                                        "WEB" -> !isSS && !isTV
                                        else -> true
                                    }
                                }
                            } else parsedMap
                        }
                    }
                    
                    // With an active filter and no matching entry, the item emits no UI at all,
                    // while the lazy list still counts the index.
                    if (availableQualities.isEmpty() && versionFilter != "ALL" && versionFilter.isNotBlank() && !isTrailer) {
                        // Skip showing episodes if they don't match the version filter
                    } else {
                        // Falls back from the selected label to the first entry, then to "". For
                        // example, a selected "1080p" with only a 720p entry picks the 720p URL.
                        val chosenUrl = availableQualities[selectedQuality] ?: availableQualities.values.firstOrNull() ?: ""

                        // Whether the chosen link matches the SS pattern, to show the SS badge
                        val isSoftSubLink = remember(chosenUrl, isTrailer) {
                            // Only the chosen URL is tested, so an entry marked SS only by its
                            // label gets no badge.
                            !isTrailer && chosenUrl.isNotBlank() && chosenUrl.contains(ssRegex)
                        }

                        // Tapping anywhere in the row passes this episode to onSelectEpisode, and
                        // the selected row gets a tinted background.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(8.dp))
                                .background(if (isSelected) AppTheme.colors.primary.copy(alpha = 0.2f) else AppTheme.colors.chipBackground)
                                .clickable { onSelectEpisode(ep) }
                                .padding(12.dp),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Weight 1 with one line lets a long title take the leftover width and
                            // shrink before the badge does.
                            Text(
                                text = ep.title,
                                color = if (isSelected) AppTheme.colors.primary else AppTheme.colors.textPrimary,
                                fontSize = 12.sp,
                                fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
                                maxLines = 1,
                                modifier = Modifier.weight(1f)
                            )
                            // Custom Dynamic Episodic SS label to make SoftSudb stand out visually
                            if (isSoftSubLink) {
                                Spacer(Modifier.width(6.dp))
                                // Small tinted badge drawn after the title for soft-sub links.
                                Surface(
                                    color = AppTheme.colors.primary.copy(alpha = 0.25f),
                                    shape = RoundedCornerShape(4.dp)
                                ) {
                                    Text(
                                        "SS",
                                        color = AppTheme.colors.primary,
                                        fontSize = 8.sp,
                                        fontWeight = FontWeight.Black,
                                        modifier = Modifier.padding(horizontal = 4.dp, vertical = 2.dp)
                                    )
                                }
                            }
                        }
                    }
                }
            }
