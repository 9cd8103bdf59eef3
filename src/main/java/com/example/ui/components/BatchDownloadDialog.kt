/*
 * Shows a modal dialog for choosing a quality and a subset of one title's episodes, then hands the
 * chosen quality and episodes to a callback. The quality state picks which episode list is read
 * from the option's map, and that list keys a fresh selection map, so every quality switch resets
 * the checkboxes to all selected. The bulk toggle, the per-row toggles and the action button all
 * read and write one map keyed by episode URL. Closing is left to onDismiss, which both the close
 * button and dismiss requests call.
 */
package com.example.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Subtitles
import androidx.compose.material.icons.filled.VideoLibrary
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.data.ContentEntity
import com.example.ui.theme.AppTheme
import com.example.utils.BatchDownloadItem

/**
 * The caller controls whether the dialog is shown. onEnqueue is only called with a non-empty list,
 * in the order of the current episode list.
 */
@Composable
fun BatchDownloadDialog(
    content: ContentEntity,
    option: BatchDownloadOption,
    onDismiss: () -> Unit,
    onEnqueue: (quality: String, items: List<BatchDownloadItem>) -> Unit
) {
    // The quality state below is remembered without a key, so it outlives changes to option. When
    // option.qualities is empty it falls back to "720p", and the episode lookup then gives an
    // empty list unless episodesMap has that key.
    val colors = AppTheme.colors
    
    // 1. Selected quality, defaulting to the first available one
    val selectedQuality = remember { mutableStateOf(option.qualities.firstOrNull() ?: "720p") }
    
    // 2. Obtain current episode list for selected quality
    val currentEpisodes = remember(selectedQuality.value, option) {
        // Recomputed when either the quality or the option changes. A quality missing from
        // episodesMap gives an empty list, which leaves no rows, an unchecked master box and a
        // disabled button.
        option.episodesMap[selectedQuality.value] ?: emptyList()
    }

    // 3. Selection state map (episode URL -> selected boolean)
    val selectedMap = remember(currentEpisodes) {
        // Because this map is keyed on currentEpisodes, switching quality builds a new map and
        // drops earlier picks. For example, unchecking 3 of 12 episodes at one quality and then
        // tapping another quality shows all of that quality's episodes checked again. URLs are the
        // keys, so two episodes with the same URL share one checkbox state.
        mutableStateMapOf<String, Boolean>().apply {
            // Every episode starts checked, so the action button is enabled as soon as the list is
            // non-empty.
            currentEpisodes.forEach { ep ->
                put(ep.url, true) // Default selected
            }
        }
    }

    // 4. Master toggle for Select/Deselect All
    val isAllSelected = currentEpisodes.isNotEmpty() && currentEpisodes.all { selectedMap[it.url] == true }

    // isAllSelected is true only for a non-empty list with every URL mapped to true. The empty
    // check keeps the master box unchecked when there is nothing to select. Turning off the
    // platform default width lets the Card's 92 percent width apply instead.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false
        )
    ) {
        // Dark themes get a primary-to-secondary gradient border and no elevation, while light
        // themes get a solid border and 4 dp elevation. The border shape matches the card shape,
        // so the outline follows the rounded corners.
        Card(
            modifier = Modifier
                .fillMaxWidth(0.92f)
                .wrapContentHeight()
                .border(
                    width = 1.dp,
                    brush = if (colors.isDark) Brush.linearGradient(listOf(colors.primary.copy(alpha = 0.5f), colors.secondary.copy(alpha = 0.5f))) else SolidColor(colors.cardBorder),
                    shape = RoundedCornerShape(24.dp)
                ),
            shape = RoundedCornerShape(24.dp),
            colors = CardDefaults.cardColors(containerColor = colors.dialogBackground),
            elevation = CardDefaults.cardElevation(defaultElevation = if (colors.isDark) 0.dp else 4.dp)
        ) {
            Column(
                modifier = Modifier.padding(20.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Header with Title
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    // The close button calls the same onDismiss as a dismiss request, so both
                    // paths end the dialog the same way.
                    IconButton(
                        onClick = onDismiss,
                        modifier = Modifier
                            .size(32.dp)
                            .background(if (colors.isDark) Color.White.copy(alpha = 0.1f) else colors.chipBackground, CircleShape)
                    ) {
                        Icon(Icons.Filled.Close, contentDescription = "بستن", tint = colors.textPrimary, modifier = Modifier.size(18.dp))
                    }

                    // The title block aligns to the end, opposite the close button because of
                    // SpaceBetween. The content title is cut to one line with an ellipsis so long
                    // names cannot push the header taller.
                    Column(horizontalAlignment = Alignment.End) {
                        Text("دانلود گروهی قسمت‌ها", color = colors.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                        Text(content.title, color = colors.primary, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }

                Spacer(Modifier.height(14.dp))

                // A. Translation INFO Badge
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(
                            if (option.isSoftSub) colors.secondary.copy(alpha = 0.15f) else colors.accentGreen.copy(alpha = 0.15f),
                            RoundedCornerShape(10.dp)
                        )
                        .border(
                            0.5.dp,
                            if (option.isSoftSub) colors.secondary.copy(alpha = 0.4f) else colors.accentGreen.copy(alpha = 0.4f),
                            RoundedCornerShape(10.dp)
                        )
                        .padding(horizontal = 12.dp, vertical = 8.dp)
                ) {
                    // The badge's background, border, icon, tint and label all switch on
                    // option.isSoftSub: secondary colours for soft-sub and accentGreen otherwise.
                    // Keep these conditions in step when changing one of them.
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Center,
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Icon(
                            if (option.isSoftSub) Icons.Filled.Subtitles else Icons.Filled.VideoLibrary,
                            contentDescription = null,
                            modifier = Modifier.size(16.dp),
                            tint = if (option.isSoftSub) colors.secondary else colors.accentGreen
                        )
                        Spacer(Modifier.width(8.dp))
                        Text(
                            text = if (option.isSoftSub) "نسخه سافت ساب (با زیرنویس فارسی چسبیده)" else "نسخه اصلی (بدون زیرنویس)",
                            color = if (option.isSoftSub) colors.secondary else colors.accentGreen,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }

                Spacer(Modifier.height(14.dp))

                // B. Quality chips
                Text("انتخاب کیفیت دانلود:", modifier = Modifier.fillMaxWidth(), color = colors.textSecondary, fontSize = 12.sp, textAlign = TextAlign.Right)
                Spacer(Modifier.height(6.dp))
                
                // The quality chips scroll horizontally, so many qualities do not widen the
                // dialog. Tapping a chip only writes selectedQuality; the recomposition that
                // follows rebuilds currentEpisodes and selectedMap.
                LazyRow(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    items(option.qualities) { q ->
                        val isSelected = selectedQuality.value == q
                        
                        // clip comes before clickable, so the press ripple stays inside the
                        // rounded chip. Only unselected chips get a border; the selected one is
                        // marked by its filled primary background.
                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(20.dp))
                                .background(
                                    if (isSelected) colors.primary else colors.chipBackground,
                                    RoundedCornerShape(20.dp)
                                )
                                .then(
                                    if (!isSelected) Modifier.border(0.5.dp, colors.cardBorder, RoundedCornerShape(20.dp))
                                    else Modifier
                                )
                                .clickable { selectedQuality.value = q }
                                .padding(horizontal = 14.dp, vertical = 6.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                text = q,
                                color = if (isSelected) Color.White else colors.textPrimary,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                }

                Spacer(Modifier.height(14.dp))

                // C. Bulk Check / Deselect Header
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable {
                            // The new state is the inverse of the current aggregate. With 7 of 10
                            // checked, isAllSelected is false, so all 10 become checked. A second
                            // tap with all 10 checked clears them all.
                            val newState = !isAllSelected
                            // Only URLs in the current episode list are written, so the loop never
                            // adds keys for other lists.
                            currentEpisodes.forEach { ep ->
                                selectedMap[ep.url] = newState
                            }
                        }
                        .padding(vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    // The count shown is the size of the whole current list, not the number
                    // selected.
                    Text(
                        text = "انتخاب همه قسمت‌ها (${currentEpisodes.size} قسمت)",
                        color = colors.textPrimary,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold
                    )
                    // The master checkbox writes the value it receives rather than inverting
                    // isAllSelected. Either way it reaches the same result as the row click, since
                    // checked is always the opposite of the shown state.
                    Checkbox(
                        checked = isAllSelected,
                        onCheckedChange = { checked ->
                            currentEpisodes.forEach { ep -> selectedMap[ep.url] = checked }
                        },
                        colors = CheckboxDefaults.colors(
                            checkedColor = colors.primary,
                            uncheckedColor = colors.textMuted
                        )
                    )
                }

                // The episode list below is capped at 240 dp, so long lists scroll inside the
                // dialog while the action button stays on screen.
                HorizontalDivider(color = colors.divider, modifier = Modifier.padding(vertical = 8.dp))

                // D. Scrollable Episode List
                LazyColumn(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = 240.dp)
                ) {
                    items(currentEpisodes) { ep ->
                        val isChecked = selectedMap[ep.url] == true
                        
                        // isChecked reads the map with == true, so a URL with no entry counts as
                        // unchecked. The row click and the checkbox each get a handler built from
                        // the same selectedMap and episode; the row's handler also receives the
                        // current checked flag.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(8.dp))
                                .background(if (isChecked) colors.primary.copy(alpha = 0.05f) else Color.Transparent)
                                .clickable(onClick = BatchDownloadSelectToggle(selectedMap, ep, isChecked))
                                .padding(horizontal = 10.dp, vertical = 5.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.SpaceBetween
                        ) {
                            // weight(1f) lets the title take the remaining width and ellipsize,
                            // which keeps the checkbox at the row end. Checked rows use bold text
                            // and textPrimary, while unchecked rows use normal weight and
                            // textMuted.
                            Text(
                                text = ep.episodeTitle,
                                color = if (isChecked) colors.textPrimary else colors.textMuted,
                                fontSize = 12.sp,
                                fontWeight = if (isChecked) FontWeight.Bold else FontWeight.Normal,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                modifier = Modifier.weight(1f)
                            )
                            // scale(0.8f) shrinks how the checkbox is drawn without changing the
                            // space it takes in the row.
                            Checkbox(
                                checked = isChecked,
                                onCheckedChange = BatchDownloadSetChecked(selectedMap, ep),
                                colors = CheckboxDefaults.colors(
                                    checkedColor = colors.primary,
                                    uncheckedColor = colors.textMuted
                                ),
                                modifier = Modifier.scale(0.8f)
                            )
                        }
                    }
                }

                // selectedCount is recounted on each recomposition from the current list and map.
                // It drives both the button's enabled flag and the number in its label.
                Spacer(Modifier.height(16.dp))

                // E. Main Action Button
                val selectedCount = currentEpisodes.filter { selectedMap[it.url] == true }.size
                // The click handler repeats the count's filter, so the enqueued list keeps the
                // order of currentEpisodes and matches the number on the label. The isNotEmpty
                // check repeats the enabled condition inside the handler.
                Button(
                    onClick = {
                        val itemsToEnqueue = currentEpisodes.filter { selectedMap[it.url] == true }
                        if (itemsToEnqueue.isNotEmpty()) {
                            // The quality passed is read from the same state that chose
                            // currentEpisodes, so it always matches the filtered items. The dialog
                            // stays open afterwards unless the caller hides it.
                            onEnqueue(selectedQuality.value, itemsToEnqueue)
                        }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(48.dp),
                    enabled = selectedCount > 0,
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = colors.primary,
                        disabledContainerColor = colors.textMuted.copy(alpha = 0.3f)
                    )
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Filled.Download, contentDescription = null, modifier = Modifier.size(20.dp), tint = Color.White)
                        Spacer(Modifier.width(8.dp))
                        // The label embeds selectedCount, so it shows zero while the button is
                        // disabled.
                        Text(
                            text = "افزودن $selectedCount قسمت به دانلود منیجر",
                            color = Color.White,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            }
        }
    }
}
