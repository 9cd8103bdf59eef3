/*
 * Draws a page switcher for a paged feed. pageNumberItems turns the current page and the page
 * count into a short run of page numbers and ellipsis markers. PaginationBar lays that run out
 * between previous and next arrows, with a digits-only jump field below. Every way of changing
 * page (arrows, number boxes, jump button) goes through one guard closure, so the loading lock,
 * the range check and the same-page check all live in one place. The only local state is the jump
 * text, which is remembered across recompositions and cleared after each jump attempt.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.AppTheme

/**
 * The numbers shown by [PaginationBar]: always the first and the last page, the pages next to
 * [current], and one [PageNumberItem.Ellipsis] for each gap between them.
 */
internal fun pageNumberItems(current: Int, total: Int): List<PageNumberItem> {
    // A total below 1 yields no items. Without this guard, sortedSetOf(1, total) would put an
    // out-of-range page such as 0 into the set.
    if (total < 1) return emptyList()
    // A sorted set keeps pages in ascending order and drops duplicates, so no page appears twice
    // when current is 1 or total, or when total is 1.
    val shown = sortedSetOf(1, total)
    // Adds current and its two neighbours, each clipped to 1..total. An out-of-range current only
    // adds fewer pages, or none.
    for (p in (current - 1)..(current + 1)) if (p in 1..total) shown.add(p)
    val result = mutableListOf<PageNumberItem>()
    // Starting at 0 means page 1 never gets an ellipsis in front of it, because 1 - 0 = 1.
    var previous = 0
    for (p in shown) {
        // A gap wider than one page means pages are hidden there. For current 5 of 10 the set is
        // {1, 4, 5, 6, 10}, giving 1, …, 4, 5, 6, …, 10. For current 3 the set is {1, 2, 3, 4,
        // 10}, so there is no ellipsis between 1 and 2.
        if (p - previous > 1) result.add(PageNumberItem.Ellipsis)
        result.add(PageNumberItem.Page(p))
        previous = p
    }
    return result
}

/**
 * Page switcher under a feed: previous/next arrows, page numbers and a "go to page" field.
 * [onPageChange] only receives pages within 1..[totalPages] other than [currentPage]; nothing
 * reacts while [isLoading]. Hidden when there is a single page.
 */
@Composable
fun PaginationBar(
    currentPage: Int,
    totalPages: Int,
    isLoading: Boolean,
    onPageChange: (Int) -> Unit
) {
    // Nothing is drawn for zero or one page, so the rest of the function can count on totalPages
    // being at least 2.
    if (totalPages <= 1) return
    val colors = AppTheme.colors
    // Single gate for every page change. It ignores input while loading, pages outside
    // 1..totalPages (such as 0 from the previous arrow on page 1, or a typed 99999) and the page
    // already shown. It captures this composition's values and is rebuilt on each recomposition.
    val go: (Int) -> Unit = { page -> if (!isLoading && page in 1..totalPages && page != currentPage) onPageChange(page) }
    // Not keyed to the page, so typed text survives page changes until the jump button clears it.
    var jumpText by remember { mutableStateOf("") }
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp).testTag("pagination_bar"),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // Right-to-left layout: the previous page sits at the right, so its arrow points right.
            IconButton(onClick = { go(currentPage - 1) }, enabled = !isLoading && currentPage > 1, modifier = Modifier.testTag("pagination_prev")) {
                // AutoMirrored icons flip under a right-to-left layout direction, which is how
                // this left arrow ends up pointing right there.
                Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, contentDescription = "Previous page", tint = colors.textSecondary)
            }
            // Rebuilt on every recomposition. The list holds at most seven entries: first, last,
            // three neighbours and two ellipses.
            for (entry in pageNumberItems(currentPage, totalPages)) {
                when (entry) {
                    is PageNumberItem.Page -> {
                        // Only changes the look; a click on the selected box still reaches go,
                        // which drops it because the page equals currentPage.
                        val selected = entry.number == currentPage
                        Box(
                            modifier = Modifier
                                .size(34.dp)
                                .clip(RoundedCornerShape(10.dp))
                                .background(if (selected) colors.primary else colors.chipBackground)
                                .border(1.dp, if (selected) colors.primary else colors.cardBorder, RoundedCornerShape(10.dp))
                                .clickable(enabled = !isLoading) { go(entry.number) }
                                .testTag("page_${entry.number}"),
                            contentAlignment = Alignment.Center
                        ) {
                            // The number sits inside a fixed 34 dp box, so the box does not widen
                            // for longer page numbers.
                            Text(
                                text = entry.number.toString(),
                                color = if (selected) colors.background else colors.textPrimary,
                                fontSize = 13.sp,
                                fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal
                            )
                        }
                    }
                    // Ellipses are plain text and not clickable; the hidden pages can be reached
                    // with the arrows or the jump field.
                    PageNumberItem.Ellipsis -> Text("…", color = colors.textMuted, modifier = Modifier.padding(horizontal = 2.dp))
                }
            }
            // Disabled on the last page; go would reject currentPage + 1 there anyway.
            IconButton(onClick = { go(currentPage + 1) }, enabled = !isLoading && currentPage < totalPages, modifier = Modifier.testTag("pagination_next")) {
                Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = "Next page", tint = colors.textSecondary)
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Input keeps only digit characters, at most five of them, so the number stays far
            // below the Int limit. An empty field gives null from toIntOrNull.
            AppTextField(
                value = jumpText,
                onValueChange = { text -> jumpText = text.filter { it.isDigit() }.take(5) },
                placeholder = "۱ تا $totalPages",
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                modifier = Modifier.width(110.dp).testTag("pagination_jump_input")
            )
            // Text that does not parse is ignored, and a parsed page that go rejects (out of range
            // or the current page) is dropped silently. The field is cleared in every case.
            Button(
                onClick = {
                    jumpText.toIntOrNull()?.let(go)
                    jumpText = ""
                },
                enabled = !isLoading && jumpText.isNotBlank(),
                colors = ButtonDefaults.buttonColors(
                    containerColor = colors.primary,
                    contentColor = Color.White,
                    disabledContainerColor = colors.chipBackground,
                    disabledContentColor = colors.textSecondary
                ),
                modifier = Modifier.testTag("pagination_jump_button"),
                content = goToPageLabel
            )
        }
    }
}
