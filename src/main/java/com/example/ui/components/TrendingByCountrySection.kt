/*
 * Builds a home-screen section of three horizontal poster rows, each fed by its own list collected
 * from AppViewModel. TrendingByCountrySection collects the three lists and drops items that the
 * two private text checks at the bottom mark as coming soon or as unfinished on-air series. It
 * then sorts by views, keeps fifteen per list and hands each list to TrendingCountryRow, together
 * with the shared loading flag and favorite ids. Each row draws a header, then either five
 * skeleton cards while loading with no data, or a LazyRow of TrendingPostCard keyed by id. Card
 * and bookmark taps are passed to the caller's callbacks with the tapped entity.
 */
package com.example.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.outlined.BookmarkBorder
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.ContentEntity
import com.example.data.isOnAir
import com.example.ui.AppViewModel
import com.example.ui.screens.PosterImage
import com.example.ui.theme.AppTheme
import com.example.ui.util.dpadFocusable

/**
 * Trending section with one row per country (Korea / China / Japan).
 *
 * Selection rules (applied per country):
 *   1. Skip coming-soon content.
 *   2. Skip on-air series unless their texts mark them as finished.
 *   3. Sort by views descending, ties broken by id descending.
 *   4. Take the top 15.
 */
@Composable
fun TrendingByCountrySection(
    viewModel: AppViewModel,
    onItemClick: (ContentEntity) -> Unit,
    onWishlistClick: (ContentEntity) -> Unit = {}
) {
    val korean by viewModel.trendingKorea.collectAsState()
    val chinese by viewModel.trendingChina.collectAsState()
    val japanese by viewModel.trendingJapan.collectAsState()
    // Recomputed only when the collected list changes, not on every recomposition. Example: views
    // 800 id 1, views 500 id 9, views 500 id 3 sort as ids 1, 9, 3, because the id tiebreak puts
    // the higher id first when views are equal.
    val koreanTop = remember(korean) {
        korean
            .filter { !isComingSoonContent(it) && (!it.isOnAir() || isFinishedSeriesContent(it)) }
            .sortedWith(compareByDescending<ContentEntity> { it.views }.thenByDescending { it.id })
            .take(15)
    }
    // Same filter, order and limit as the Korean list, applied to the Chinese list.
    val chineseTop = remember(chinese) {
        chinese
            .filter { !isComingSoonContent(it) && (!it.isOnAir() || isFinishedSeriesContent(it)) }
            .sortedWith(compareByDescending<ContentEntity> { it.views }.thenByDescending { it.id })
            .take(15)
    }
    // Same filter, order and limit as the Korean list, applied to the Japanese list.
    val japaneseTop = remember(japanese) {
        japanese
            .filter { !isComingSoonContent(it) && (!it.isOnAir() || isFinishedSeriesContent(it)) }
            .sortedWith(compareByDescending<ContentEntity> { it.views }.thenByDescending { it.id })
            .take(15)
    }
    // One loading flag shared by all three rows, so they switch between skeletons and content
    // together.
    val isLoading by viewModel.isTrendingLoading.collectAsState()
    viewModel.trendingCurrentYear.collectAsState()
    // Ids of favorited content; each card checks membership here to choose its filled or outlined
    // bookmark icon.
    val favoriteIds by viewModel.favoriteContentIds.collectAsState()

    // Fetch data when the section appears
    LaunchedEffect(Unit) {
        // Keyed on Unit, so the fetch starts once each time the section enters composition and is
        // not repeated on recomposition.
        viewModel.fetchTrendingByCountry(false)
    }

    // The whole section disappears only when loading has finished and all three filtered lists are
    // empty; while loading, the rows stay visible so they can show skeletons.
    if (!isLoading && koreanTop.isEmpty() && chineseTop.isEmpty() && japaneseTop.isEmpty()) {
        return
    }

    // The 16.dp spacing separates the three country rows; rows that hide themselves leave no slot
    // behind.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp)
            .testTag("trending_by_country_section"),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // 🇰🇷 Korean row
        TrendingCountryRow(
            flag = "🇰🇷",
            title = "محبوب ترین کره ای های اخیر",
            subtitle = "۱۵ اثر برتر تمام شده بر اساس بیشترین بازدید",
            accent = Color(0xFFE53935),
            entities = koreanTop,
            isLoading = isLoading,
            favoriteIds = favoriteIds,
            onItemClick = onItemClick,
            onWishlistClick = onWishlistClick,
            testTag = "trending_row_korea"
        )

        // 🇨🇳 Chinese row
        TrendingCountryRow(
            flag = "🇨🇳",
            title = "محبوب ترین چینی های اخیر",
            subtitle = "۱۵ اثر برتر تمام شده بر اساس بیشترین بازدید",
            accent = Color(0xFFFFB300),
            entities = chineseTop,
            isLoading = isLoading,
            favoriteIds = favoriteIds,
            onItemClick = onItemClick,
            onWishlistClick = onWishlistClick,
            testTag = "trending_row_china"
        )

        // 🇯🇵 Japanese row
        TrendingCountryRow(
            flag = "🇯🇵",
            title = "محبوب ترین ژاپنی های اخیر",
            subtitle = "۱۵ اثر برتر تمام شده بر اساس بیشترین بازدید",
            accent = Color(0xFF00E5FF),
            entities = japaneseTop,
            isLoading = isLoading,
            favoriteIds = favoriteIds,
            onItemClick = onItemClick,
            onWishlistClick = onWishlistClick,
            testTag = "trending_row_japan"
        )
    }
}

/**
 * Renders one titled horizontal row. When loading has finished and the list is empty, it emits
 * nothing; while loading with no data, it shows placeholders; otherwise it shows one card per
 * entity in the given order.
 */
@Composable
private fun TrendingCountryRow(
    flag: String,
    title: String,
    subtitle: String,
    accent: Color,
    entities: List<ContentEntity>,
    isLoading: Boolean,
    favoriteIds: Set<Int>,
    onItemClick: (ContentEntity) -> Unit,
    onWishlistClick: (ContentEntity) -> Unit,
    testTag: String
) {
    val colors = AppTheme.colors
    // The row is hidden when nothing but coming-soon items remain.
    val safeEntities = remember(entities) {
        // The caller's lists are already filtered, so this only matters when the row gets a list
        // that still holds coming-soon items; it decides whether the row is hidden, while the
        // cards below are built from entities.
        entities.filter {
            !isComingSoonContent(it)
        }
    }
    // Returning before the Column means an empty finished row takes no height, header included.
    if (!isLoading && safeEntities.isEmpty()) return
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .testTag(testTag)
    ) {
        // Header
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Small flag badge
            Box(
                modifier = Modifier
                    .size(38.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(
                        Brush.linearGradient(
                            listOf(accent.copy(alpha = 0.22f), accent.copy(alpha = 0.08f))
                        )
                    )
                    .border(1.dp, accent.copy(alpha = 0.45f), RoundedCornerShape(12.dp)),
                contentAlignment = Alignment.Center
            ) {
                // The flag string is drawn as text inside the 38.dp badge tinted with the row's
                // accent at low alpha.
                Text(flag, fontSize = 18.sp)
            }

            Column {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        title,
                        color = colors.textPrimary,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.ExtraBold,
                        style = MaterialTheme.typography.titleMedium
                    )
                }
                Spacer(Modifier.height(2.dp))
                // Views hint right under the title.
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    Icon(
                        imageVector = Icons.Filled.Visibility,
                        contentDescription = null,
                        modifier = Modifier.size(11.dp),
                        tint = colors.textMuted
                    )
                    Text(
                        subtitle,
                        color = colors.textMuted,
                        fontSize = 11.sp,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        }

        Spacer(Modifier.height(8.dp))

        // Skeletons appear only while loading with nothing to show yet; during a refresh that
        // already has data, the existing cards stay on screen.
        if (isLoading && entities.isEmpty()) {
            LazyRow(
                modifier = Modifier.fillMaxWidth(),
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Five placeholders of the same size as a real card, so the row height does not
                // jump when data arrives.
                items(5) {
                    TrendingSkeletonCard()
                }
            }
        } else {
            // Scroll back to the first item (highest views) whenever the
            // list changes, so a refreshed list doesn't keep the previous
            // scroll offset.
            val rowListState = rememberLazyListState()
            // Re-runs whenever the entities list changes; skipping an empty list avoids scrolling
            // a row that has no items.
            LaunchedEffect(entities) {
                if (entities.isNotEmpty()) {
                    rowListState.scrollToItem(0)
                }
            }
            LazyRow(
                modifier = Modifier.fillMaxWidth(),
                state = rowListState,
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Keys must be unique within the row: Compose rejects duplicate keys in a lazy
                // list, so two entities with the same id would fail here. Keys also let cards keep
                // their state when the order changes.
                items(
                    entities,
                    key = { it.id }
                ) { entity ->
                    TrendingPostCard(
                        item = entity,
                        isFavorite = favoriteIds.contains(entity.id),
                        onClick = { onItemClick(entity) },
                        onWishlistClick = { onWishlistClick(entity) }
                    )
                }
            }
        }
    }
}

/**
 * Single trending card — 134.dp × 204.dp poster card with the title overlay
 * positioned at the bottom of the poster.
 */
@Composable
fun TrendingPostCard(
    item: ContentEntity,
    isFavorite: Boolean,
    onClick: () -> Unit,
    onWishlistClick: () -> Unit
) {
    val colors = AppTheme.colors
    // Fixed 134.dp by 204.dp, matching TrendingSkeletonCard so placeholders and real cards line
    // up. The border and elevation switch on colors.isDark.
    Card(
        modifier = Modifier
            .width(134.dp)
            .height(204.dp)
            .dpadFocusable(focusScale = 1.06f, shape = RoundedCornerShape(16.dp), glowColor = colors.primary)
            .clickable { onClick() }
            .testTag("trending_card_${item.id}"),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = colors.cardBackground),
        border = BorderStroke(1.dp, Color(if (colors.isDark) 0xFF2E2E3A else 0xFFE2E8F0)),
        elevation = CardDefaults.cardElevation(defaultElevation = if (colors.isDark) 4.dp else 2.dp)
    ) {
        Box(modifier = Modifier.fillMaxSize()) {
            // Drawn first so the scrim, bookmark and title layers sit on top of the poster.
            PosterImage(
                url = item.posterPath,
                title = item.title,
                modifier = Modifier.fillMaxSize()
            )
            // Bottom gradient scrim — slightly stronger at the bottom so the
            // overlaid title is always legible regardless of the poster's
            // dominant colors.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(100.dp)
                    .align(Alignment.BottomCenter)
                    .background(
                        Brush.verticalGradient(
                            listOf(
                                Color.Transparent,
                                Color.Black.copy(alpha = 0.45f),
                                Color.Black.copy(alpha = 0.94f)
                            )
                        )
                    )
            )
            // Bookmark / wishlist
            Surface(
                onClick = onWishlistClick,
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(6.dp)
                    .size(28.dp),
                shape = CircleShape,
                color = Color.Black.copy(alpha = 0.55f),
                border = BorderStroke(0.6.dp, Color.White.copy(alpha = 0.25f))
            ) {
                // The Surface has its own onClick, so a tap on the bookmark triggers
                // onWishlistClick and not the card's onClick.
                Box(contentAlignment = Alignment.Center) {
                    Icon(
                        imageVector = if (isFavorite) Icons.Filled.Bookmark else Icons.Outlined.BookmarkBorder,
                        contentDescription = "Bookmark",
                        modifier = Modifier.size(14.dp),
                        tint = if (isFavorite) Color(0xFFFFB300) else Color.White
                    )
                }
            }
            // Title overlay anchored at the bottom of the poster. Year pill (if
            // present) sits just above the title. Title is allowed up to 2 lines
            // and ellipsized beyond that.
            Column(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .padding(horizontal = 8.dp, vertical = 7.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The year pill and the 3.dp gap below it are both skipped for a blank year, so
                // the title then sits directly at the bottom padding.
                if (item.year.isNotBlank()) {
                    Box(
                        contentAlignment = Alignment.TopStart,
                        modifier = Modifier
                            .clip(RoundedCornerShape(6.dp))
                            .background(Color.White.copy(alpha = 0.18f))
                            .padding(horizontal = 5.dp, vertical = 2.dp)
                    ) {
                        Text(
                            text = item.year,
                            color = Color.White,
                            fontSize = 9.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                    Spacer(Modifier.height(3.dp))
                }
                // Set to two lines of 15.sp each, so a long title grows upward by at most one line
                // inside the 100.dp scrim.
                Text(
                    text = item.title,
                    color = Color.White,
                    fontSize = 11.5.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    lineHeight = 15.sp,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }
    }
}

/**
 * A placeholder with the same size, corner radius and border as TrendingPostCard, filled with a
 * single chip-background color.
 */
@Composable
fun TrendingSkeletonCard() {
    val colors = AppTheme.colors
    Surface(
        modifier = Modifier
            .width(134.dp)
            .height(204.dp),
        shape = RoundedCornerShape(16.dp),
        color = colors.cardBackground,
        border = BorderStroke(1.dp, colors.cardBorder)
    ) {
        // A plain filled box with no animation, shown only during the first load.
        Box(modifier = Modifier.fillMaxSize().background(colors.chipBackground))
    }
}

/**
 * True when any of the status, genres, title or episode fields carries a coming-soon marker.
 * Status and the Latin genre tag are matched ignoring case, and any status containing SOON counts.
 * The Persian marker is tested in both spellings, with and without a space, in each of the other
 * fields.
 */
private fun isComingSoonContent(item: ContentEntity): Boolean =
    item.status.equals("COMING_SOON", ignoreCase = true) ||
        item.status.contains("SOON", ignoreCase = true) ||
        item.genres.contains("بزودی") ||
        item.genres.contains("به زودی") ||
        item.genres.contains("coming-soon", ignoreCase = true) ||
        item.title.contains("بزودی") ||
        item.title.contains("به زودی") ||
        item.lastUpdatedEpisode.contains("بزودی") ||
        item.lastUpdatedEpisode.contains("به زودی") ||
        item.lastSubtitleEpisode.contains("بزودی") ||
        item.lastSubtitleEpisode.contains("به زودی")

/**
 * Joins the episode, subtitle-episode, synopsis and title texts with spaces and looks for any of
 * four Persian end-of-series phrases. Only on-air items reach this check, through the filter in
 * TrendingByCountrySection, so a match keeps an on-air series in the list.
 */
private fun isFinishedSeriesContent(content: ContentEntity): Boolean {
    val text = "${content.lastUpdatedEpisode} ${content.lastSubtitleEpisode} ${content.synopsis} ${content.title}"
    return text.contains("قسمت آخر") ||
        text.contains("قسمت اخر") ||
        text.contains("پایان یافته") ||
        text.contains("قسمت پایانی")
}

/**
 * Emits one TrendingPostCard per item into any lazy list scope. The items are shown exactly as
 * passed, with no filtering, sorting, limit or item keys.
 */
fun LazyListScope.trendingCountryRowItem(
    items: List<ContentEntity>,
    favoriteIds: Set<Int>,
    onItemClick: (ContentEntity) -> Unit,
    onWishlistClick: (ContentEntity) -> Unit
) = items(items) { item ->
    val isFav = favoriteIds.contains(item.id)
    // Favorite state is read from favoriteIds for each item, so the bookmark icon refreshes when
    // the caller passes a new set.
    TrendingPostCard(
        item = item,
        isFavorite = isFav,
        onClick = { onItemClick(item) },
        onWishlistClick = { onWishlistClick(item) }
    )
}
