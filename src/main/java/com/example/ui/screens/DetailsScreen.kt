/*
 * Renders the details page of the selected title as one LazyColumn fed by the view model's
 * StateFlows. The tab row picks which LazyListScope builder (episodes, soundtrack or the inline
 * comment rows) fills the list below the header. Pure helpers at the end turn episode links into
 * two batch-download options and flat comment lists into threaded rows, and the screen recomputes
 * them through remember keyed on the collected lists. Per-title UI state such as the version
 * filter, expanded threads and reply target is keyed on content.id, so it resets when another
 * title is shown. An effect unfolds and scrolls to a highlighted comment, which depends on the
 * fixed count of rows above the comments.
 */
package com.example.ui.screens

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.BookmarkBorder
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.example.data.ContentEntity
import com.example.data.EpisodeEntity
import com.example.data.WpCategoryRepository
import com.example.data.getCountryName
import com.example.data.getFormattedEpisodeCount
import com.example.data.getGenreList
import com.example.data.isMovie
import com.example.ui.AppViewModel
import com.example.ui.CommentItem
import com.example.ui.Screen
import com.example.ui.components.BatchDownloadDialog
import com.example.ui.components.BatchDownloadOption
import com.example.ui.theme.AppTheme
import com.example.utils.BatchDownloadItem
import com.example.utils.DownloadManagerEngine
import kotlinx.coroutines.launch

/** Episodes shown before "show all episodes" is tapped. */
private const val COLLAPSED_EPISODE_COUNT = 12

/** LazyColumn items above the first comment row on the comments tab: header, tabs, sort chips, form. */
private const val ITEMS_BEFORE_COMMENTS = 4

/**
 * Order matters: index 0 is the episodes tab, 1 the soundtrack and 2 the comments, and the screen
 * compares selectedTab against these literal indexes and coerces initialTabIndex into lastIndex.
 */
private val DETAIL_TABS = listOf("قسمت‌ها", "موسیقی متن", "دیدگاه‌ها")

/** Version filter chips: the key passed to EpisodeRowItem (null = all) and its label. */
private val VERSION_FILTERS = listOf<Pair<String?, String>>(
    null to "همه نسخه‌ها",
    "SS" to "سافت‌ساب",
    "TV" to "HDTV",
    "WEB" to "WEB-DL"
)

/**
 * The details of the title selected in the view model (selectContent fills it): poster and info,
 * then three tabs: episodes (version filter, quality, play, batch download), soundtrack and
 * comments. initialTabIndex 2 opens the comments, with highlightCommentId scrolled to and marked.
 */
@Composable
fun DetailsScreen(
    viewModel: AppViewModel,
    initialTabIndex: Int = 0,
    highlightCommentId: Int? = null,
    modifier: Modifier = Modifier
) {
    val colors = AppTheme.colors
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Kept as a State object rather than a delegated value because it is passed on, unread, to
    // DetailsScreenItemContent; likedCommentIds below is kept as a State for the same reason.
    val contentDetails = viewModel.selectedContentDetails.collectAsState()
    val episodes by viewModel.selectedContentEpisodes.collectAsState()
    val comments by viewModel.selectedContentComments.collectAsState()
    val likedCommentIds = viewModel.likedCommentIds.collectAsState()
    val favoriteIds by viewModel.favoriteContentIds.collectAsState()
    val currentUser by viewModel.currentUser.collectAsState()
    val isCommentsLoading by viewModel.isCommentsLoading.collectAsState()
    val hasMoreComments by viewModel.hasMoreComments.collectAsState()
    val isLoadingMoreComments by viewModel.isLoadingMoreComments.collectAsState()
    val totalCommentsCount by viewModel.totalCommentsCount.collectAsState()
    val currentOstAlbum by viewModel.currentOstAlbum.collectAsState()
    val isDownloadingOst by viewModel.isDownloadingOst.collectAsState()
    val currentDownloadingZipUrl by viewModel.currentDownloadingZipUrl.collectAsState()
    val ostDownloadProgress by viewModel.ostDownloadProgress.collectAsState()

    val content = contentDetails.value
    // While no title is loaded, only a spinner is drawn and the function returns before any tab
    // state is created; the state below is created on the first composition that has content.
    if (content == null) {
        Box(modifier = modifier.background(colors.background), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(color = colors.primary)
        }
        return
    }

    // rememberSaveable keeps the tab across configuration changes, and it is not keyed by content,
    // so it carries over to another title. Out-of-range input is clamped, for example 5 becomes 2
    // and -1 becomes 0.
    var selectedTab by rememberSaveable { mutableStateOf(initialTabIndex.coerceIn(0, DETAIL_TABS.lastIndex)) }
    // Held as a MutableState object, not delegated, so episodesTab and its rows can both read and
    // write the same filter; it resets to null (all versions) for each new content.id.
    val selectedVersionKey = remember(content.id) { mutableStateOf<String?>(null) }
    var showAllEpisodes by remember(content.id) { mutableStateOf(false) }
    val sortType by viewModel.commentSortType.collectAsState()
    // The set of comment ids whose replies are unfolded; it is read by buildCommentDisplayItems
    // and written by the highlight effect and the comment rows.
    val expandedCommentIds = remember(content.id) { mutableStateOf<Set<Int>>(emptySet()) }
    val replyingToComment = remember(content.id) { mutableStateOf<CommentItem?>(null) }
    // Not keyed by content: a batch dialog open for one title stays open until it is dismissed or
    // its enqueue finishes.
    val activeBatchOption = remember { mutableStateOf<BatchDownloadOption?>(null) }
    var showLoginDialog by remember { mutableStateOf(false) }
    // The flow is remembered per content id, so recomposition does not create a new flow; until it
    // emits, the empty initial list makes the soundtrack tab fall back to content.ostZipUrl.
    val ostParts by remember(content.id) { viewModel.repository.getOstPartsForContentFlow(content.id) }
        .collectAsState(initial = emptyList())

    val isMovie = remember(content) { content.isMovie() }
    val hasAnyEpisodeWithAllSS = remember(episodes) {
        // isNotEmpty is needed because all() is true on an empty list; an episode with no links
        // must not count. For example, links whose linkVersion keys are SS and SS give true, while
        // SS and WEB give false.
        episodes.any { ep -> episodeQualityLinks(ep).let { it.isNotEmpty() && it.all { (l, u) -> linkVersion(l, u) == "SS" } } }
    }
    val versionsPresent = remember(episodes) {
        // The distinct version keys across every link of every episode; episodesTab shows the
        // filter row only when more than one key is present.
        episodes.flatMap { ep -> episodeQualityLinks(ep).map { (l, u) -> linkVersion(l, u) } }.toSet()
    }
    val batchOptions = remember(episodes) { buildBatchDownloadOptions(episodes) }
    // Recomputed when the comment list or the expanded set changes, so expanding a thread
    // re-flattens the rows.
    val displayItems = remember(comments, expandedCommentIds.value) {
        buildCommentDisplayItems(comments, expandedCommentIds.value)
    }
    val listState = rememberLazyListState()

    // A comment opened from a link: unfold its thread and bring it into view once it is loaded.
    LaunchedEffect(highlightCommentId, comments.size) {
        // The effect runs again whenever the comment count changes, so a highlighted comment on a
        // later page is handled once it arrives. selectedTab is read but is not a key, so the tab
        // must already be 2 when the effect runs.
        if (highlightCommentId == null || selectedTab != 2) return@LaunchedEffect
        val ancestors = commentAncestorIds(comments, highlightCommentId)
        // The containsAll check skips the state write when the thread is already open; every write
        // would re-key displayItems and recompose.
        if (ancestors.isNotEmpty() && !expandedCommentIds.value.containsAll(ancestors)) {
            expandedCommentIds.value = expandedCommentIds.value + ancestors
        }
        // The rows are rebuilt here with the just-written set, because displayItems still holds
        // the value from the composition that ran before the write.
        val index = buildCommentDisplayItems(comments, expandedCommentIds.value)
            .indexOfFirst { it.comment.id == highlightCommentId }
        // The LazyColumn index adds the rows above the comments; a comment at display position 3
        // scrolls to item 7. The admin row is added only on tab 0, so it never shifts this offset.
        // A -1 index means the comment has not loaded yet.
        if (index >= 0) listState.animateScrollToItem(ITEMS_BEFORE_COMMENTS + index)
    }

    // Signed out: the login prompt. Signed in: the view model checks the subscription, and sends
    // the user to subscribe when it has run out.
    val requestBatch: (BatchDownloadOption, Boolean) -> Unit = { option, softSub ->
        if (currentUser == null) {
            showLoginDialog = true
        } else {
            // The softSub flag picks which check runs. Both checks get activeBatchOption, and the
            // dialog at the end of this function appears only once that state holds an option.
            scope.launch {
                if (softSub) BatchOptionSubscribeCheck(viewModel, option, activeBatchOption)()
                else BatchOptionSubscribeCheckAlt(viewModel, option, activeBatchOption)()
            }
        }
    }

    // Row order is header, tab row, the optional admin row, the selected tab's rows, then the
    // bottom spacer; ITEMS_BEFORE_COMMENTS depends on this order.
    LazyColumn(
        state = listState,
        modifier = modifier.background(colors.background)
    ) {
        item {
            DetailsHeader(
                content = content,
                episodeCount = episodes.size,
                isFavorite = content.id in favoriteIds,
                onBack = { viewModel.navigateBack() },
                onToggleWishlist = remember(content) { ToggleWishlistAction(viewModel, content) },
                onOpenCategory = { url, query -> openCatalogFilter(viewModel, url, query) }
            )
        }
        item {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                DETAIL_TABS.forEachIndexed { index, title ->
                    val isSelected = index == selectedTab
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .clip(RoundedCornerShape(12.dp))
                            .background(if (isSelected) colors.primary else colors.chipBackground)
                            .clickable { selectedTab = index }
                            .padding(vertical = 9.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = if (index == 2 && totalCommentsCount > 0) "$title ($totalCommentsCount)" else title,
                            color = if (isSelected) Color.White else colors.textPrimary,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            }
        }
        // Admin tools appear only on the episodes tab, which also keeps the comments tab's row
        // offset fixed.
        if (currentUser?.isAdmin == true && selectedTab == 0) {
            item { DetailsAdminTools(viewModel, content, episodes.size) }
        }
        when (selectedTab) {
            0 -> episodesTab(
                viewModel = viewModel,
                content = content,
                episodes = episodes,
                isMovie = isMovie,
                hasAnyEpisodeWithAllSS = hasAnyEpisodeWithAllSS,
                versionsPresent = versionsPresent,
                selectedVersionKey = selectedVersionKey,
                showAll = showAllEpisodes,
                onShowAll = { showAllEpisodes = true },
                batchOptions = batchOptions,
                onBatchRequest = requestBatch
            )
            // Sources prefer the stored OST parts. Without parts, a non-blank ostZipUrl becomes
            // one source titled with the content title and an empty artist. Otherwise the list is
            // empty. An unpacked album is shown only if it belongs to this content id.
            1 -> soundtrackTab(
                viewModel = viewModel,
                content = content,
                sources = if (ostParts.isNotEmpty()) ostParts.map { Triple(it.title, it.artist, it.url) }
                else listOfNotNull(content.ostZipUrl?.takeIf { it.isNotBlank() }?.let { Triple(content.title, "", it) }),
                album = currentOstAlbum?.takeIf { it.contentId == content.id },
                isDownloading = isDownloadingOst,
                downloadingUrl = currentDownloadingZipUrl,
                progress = ostDownloadProgress,
                onSaveTrack = { track -> OstTrackDownloadAction(viewModel, context, track)() }
            )
            else -> {
                item {
                    Row(
                        modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 4.dp),
                        horizontalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        // One chip per CommentSortType entry; the chip that matches the collected
                        // sortType is drawn as selected.
                        CommentSortType.entries.forEach { type ->
                            FilterChipBox(type.title, type == sortType) { viewModel.setCommentSortType(type) }
                        }
                    }
                }
                item { CommentInputForm(currentContentId = content.id, viewModel = viewModel) }
                when {
                    // The spinner replaces the list only while nothing is loaded; a reload with
                    // comments already present keeps the old rows on screen.
                    isCommentsLoading && comments.isEmpty() -> item(content = DetailsScreenSingletons.commentsLoadingItem)
                    // Also reached when comments exist but none are loading, for example after a
                    // sort returns nothing.
                    displayItems.isEmpty() -> item(content = DetailsScreenSingletons.noCommentsItem)
                    else -> items(displayItems.size) { index ->
                        DetailsScreenItemContent(
                            index,
                            displayItems,
                            highlightCommentId,
                            viewModel,
                            contentDetails,
                            likedCommentIds,
                            replyingToComment,
                            expandedCommentIds
                        )
                    }
                }
                // The load-more row needs at least one comment, and it swaps its button for a
                // small spinner while the next page loads.
                if (hasMoreComments && comments.isNotEmpty()) {
                    item {
                        Box(modifier = Modifier.fillMaxWidth().padding(8.dp), contentAlignment = Alignment.Center) {
                            if (isLoadingMoreComments) {
                                CircularProgressIndicator(modifier = Modifier.size(24.dp), color = colors.primary, strokeWidth = 2.dp)
                            } else {
                                TextButton(onClick = { viewModel.loadMoreComments() }) {
                                    Text("نمایش دیدگاه‌های بیشتر", color = colors.primary, fontSize = 12.sp)
                                }
                            }
                        }
                    }
                }
            }
        }
        item(content = DetailsScreenSingletons.bottomSpacerItem)
    }

    // The dialog lives outside the LazyColumn and is shown whenever activeBatchOption is non-null;
    // dismissing it clears the option.
    activeBatchOption.value?.let { option ->
        BatchDownloadDialog(
            content = content,
            option = option,
            onDismiss = { activeBatchOption.value = null },
            onEnqueue = { _, items ->
                scope.launch {
                    // The user id falls back to 0 when currentUser is null. The returned count of
                    // enqueued items goes into the toast.
                    val added = DownloadManagerEngine.getInstance(context).enqueueBatchDownloads(
                        currentUser?.id ?: 0, content.id, content.title, content.posterPath, items
                    )
                    // The toast is posted through the main executor, so it shows on the main
                    // thread whichever thread the enqueue call resumed on. The option is then
                    // cleared, which closes the dialog.
                    ContextCompat.getMainExecutor(context).execute { Toast.makeText(context, "$added قسمت به دانلود منیجر اضافه شد", Toast.LENGTH_SHORT).show() }
                    activeBatchOption.value = null
                }
            }
        )
    }

    // Opened only by requestBatch when no user is signed in; confirming closes it and navigates to
    // the profile screen.
    if (showLoginDialog) {
        AlertDialog(
            onDismissRequest = { showLoginDialog = false },
            containerColor = colors.dialogBackground,
            title = { Text("ورود لازم است", color = colors.textPrimary, fontWeight = FontWeight.Bold) },
            text = {
                Text("دانلود گروهی ویژه مشترکین است؛ ابتدا وارد حساب کاربری خود شوید.", color = colors.textSecondary, fontSize = 13.sp)
            },
            confirmButton = {
                Button(
                    onClick = { showLoginDialog = false; viewModel.navigateTo(Screen.Profile) },
                    colors = ButtonDefaults.buttonColors(containerColor = colors.primary),
                    content = DetailsScreenSingletons.loginButtonLabel
                )
            },
            dismissButton = {
                TextButton(onClick = { showLoginDialog = false }, content = DetailsScreenSingletons.cancelButtonLabel)
            }
        )
    }
}

/** Poster with back and bookmark buttons, titles, rating and the chips that open a category. */
@Composable
private fun DetailsHeader(
    content: ContentEntity,
    episodeCount: Int,
    isFavorite: Boolean,
    onBack: () -> Unit,
    onToggleWishlist: () -> Unit,
    onOpenCategory: (url: String?, query: String?) -> Unit
) {
    val colors = AppTheme.colors
    Column {
        // A fixed 320dp poster area with the gradient and the buttons overlaid on it, drawn in
        // that order.
        Box(modifier = Modifier.fillMaxWidth().height(320.dp)) {
            PosterImage(url = content.posterPath, title = content.title, modifier = Modifier.fillMaxSize())
            // The gradient darkens the top so the white buttons stay readable and fades into the
            // screen background at the bottom.
            Box(
                modifier = Modifier.fillMaxSize().background(
                    Brush.verticalGradient(listOf(Color.Black.copy(alpha = 0.35f), Color.Transparent, colors.background))
                )
            )
            Row(
                modifier = Modifier.fillMaxWidth().padding(12.dp),
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                IconButton(
                    onClick = onBack,
                    modifier = Modifier.size(38.dp).background(Color.Black.copy(alpha = 0.4f), CircleShape),
                    content = DetailsScreenSingletons.backIcon
                )
                IconButton(
                    onClick = onToggleWishlist,
                    modifier = Modifier.size(38.dp).background(Color.Black.copy(alpha = 0.4f), CircleShape)
                ) {
                    Icon(
                        if (isFavorite) Icons.Filled.Bookmark else Icons.Filled.BookmarkBorder,
                        contentDescription = if (isFavorite) "حذف از لیست علاقه‌مندی" else "افزودن به لیست علاقه‌مندی",
                        tint = if (isFavorite) colors.primary else Color.White,
                        modifier = Modifier.size(20.dp)
                    )
                }
            }
        }
        Column(modifier = Modifier.padding(horizontal = 16.dp)) {
            Text(content.title, color = colors.textPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            if (content.englishTitle.isNotBlank()) {
                Text(content.englishTitle, color = colors.textSecondary, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            Spacer(Modifier.height(8.dp))
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // A rating of 0 or less hides both the star and the number.
                if (content.rating > 0f) {
                    Icon(Icons.Filled.Star, contentDescription = null, tint = colors.accentOrange, modifier = Modifier.size(16.dp))
                    Text(content.rating.toString(), color = colors.textPrimary, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                }
                val year = content.year.trim()
                if (year.isNotBlank()) {
                    // A year that parses to an Int and has a category opens that category link;
                    // otherwise the chip searches the raw text. A non-numeric year such as
                    // "2020-2021" always searches.
                    val category = year.toIntOrNull()?.let { WpCategoryRepository.getCategoryForYear(it) }
                    FilterChipBox(year, false) { onOpenCategory(category?.link, if (category == null) year else null) }
                }
                val country = content.getCountryName()
                if (country.isNotBlank()) {
                    // Same rule as the year chip: the country's category link when one exists,
                    // else a search for the country name.
                    val category = WpCategoryRepository.getCategoryForCountry(country)
                    FilterChipBox(country, false) { onOpenCategory(category?.link, if (category == null) country else null) }
                }
                // The episode count from the collected list, formatted by the content's extension
                // function.
                Text(content.getFormattedEpisodeCount(episodeCount), color = colors.textSecondary, fontSize = 12.sp)
            }
            val genres = content.getGenreList()
            if (genres.isNotEmpty()) {
                Spacer(Modifier.height(6.dp))
                Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    genres.forEach { (name, url) ->
                        // A genre with no category of its own carries a site-search URL: search by its name.
                        val isSearch = url.contains("?s=")
                        FilterChipBox(name, false) { onOpenCategory(if (isSearch) null else url, if (isSearch) name else null) }
                    }
                }
            }
            if (content.synopsis.isNotBlank()) {
                // The synopsis expands and collapses on tap, shown at 4 lines with an ellipsis or
                // unlimited when expanded.
                var expanded by remember { mutableStateOf(false) }
                Spacer(Modifier.height(8.dp))
                Text(
                    content.synopsis,
                    color = colors.textSecondary,
                    fontSize = 12.sp,
                    lineHeight = 20.sp,
                    maxLines = if (expanded) Int.MAX_VALUE else 4,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.clickable { expanded = !expanded }
                )
            }
            if (content.actors.isNotBlank()) {
                Spacer(Modifier.height(6.dp))
                // The cast line is capped at two lines with an ellipsis.
                Text("بازیگران: ${content.actors}", color = colors.textMuted, fontSize = 11.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}

/** Admin only: add an episode, add links in bulk (parsed by LinkParser), edit the title's fields. */
@Composable
private fun DetailsAdminTools(viewModel: AppViewModel, content: ContentEntity, episodeCount: Int) {
    val colors = AppTheme.colors
    // Holds the label of the open form, or null. The same string is the dialog title and the key
    // of both when blocks, so the labels below must match those branches exactly.
    var openForm by remember { mutableStateOf<String?>(null) }
    Row(
        modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        listOf("افزودن قسمت", "افزودن لینک‌های گروهی", "ویرایش اثر").forEach { label ->
            FilterChipBox(label, false) { openForm = label }
        }
    }
    // With no form chosen, only the chip row is drawn and no dialog exists.
    val form = openForm ?: return
    // Each field is a label paired with its starting value. Add episode proposes the next number,
    // so 12 episodes give "13" and a title ending in 13. The edit form starts from the title's
    // current fields.
    val fields: List<Pair<String, String>> = when (form) {
        "افزودن قسمت" -> listOf(
            "شماره قسمت" to (episodeCount + 1).toString(), "عنوان" to "قسمت ${episodeCount + 1}",
            "لینک 480p" to "", "لینک 720p" to "", "لینک 1080p" to "", "مدت" to ""
        )
        "افزودن لینک‌های گروهی" -> listOf("لینک‌های قسمت‌ها" to "", "لینک‌های موسیقی متن" to "")
        else -> listOf(
            "عنوان" to content.title, "عنوان انگلیسی" to content.englishTitle, "خلاصه داستان" to content.synopsis,
            "پوستر" to content.posterPath, "بازیگران" to content.actors, "ژانرها" to content.genres, "سال" to content.year,
            "وضعیت" to content.status, "آخرین قسمت" to content.lastUpdatedEpisode, "فایل موسیقی متن" to content.ostZipUrl.orEmpty()
        )
    }
    // One editable value per field, in field order, so values[i] matches fields[i]; keyed on the
    // form, so switching forms reseeds it.
    val values = remember(form) { androidx.compose.runtime.mutableStateListOf(*fields.map { it.second }.toTypedArray()) }
    // On save, values go to the view model by position. A non-numeric episode number falls back to
    // episodeCount + 1. The edit form passes v[0] to v[9] in field order and keeps contentType,
    // rating, freeEpisodesCount and lastSubtitleEpisode from the content unchanged. The form then
    // closes.
    AlertDialog(
        onDismissRequest = { openForm = null },
        containerColor = colors.dialogBackground,
        title = { Text(form, color = colors.textPrimary, fontWeight = FontWeight.Bold) },
        text = {
            Column(modifier = Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Each text field writes back into the same index of values.
                fields.forEachIndexed { i, (label, _) ->
                    OutlinedTextField(value = values[i], onValueChange = { values[i] = it }, label = { Text(label, fontSize = 11.sp) })
                }
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    val v = values.toList()
                    when (form) {
                        "افزودن قسمت" -> viewModel.addEpisode(content.id, v[0].toIntOrNull() ?: (episodeCount + 1), v[1], v[2], v[3], v[4], v[5])
                        "افزودن لینک‌های گروهی" -> viewModel.parseAndAddBulkLinks(content.id, v[0], v[1])
                        else -> viewModel.updateContent(
                            content.id, v[0], v[1], v[2], v[3], v[4], v[5], content.contentType, v[6], content.rating,
                            content.freeEpisodesCount, v[7], v[8], content.lastSubtitleEpisode, v[9]
                        )
                    }
                    openForm = null
                },
                colors = ButtonDefaults.buttonColors(containerColor = colors.primary)
            ) { Text("ذخیره", color = Color.White) }
        },
        dismissButton = { TextButton(onClick = { openForm = null }, content = DetailsScreenSingletons.cancelButtonLabel) }
    )
}

/**
 * A rounded chip used for filters, sort options, header categories and admin actions; when
 * selected it is filled with the primary colour and shows white text.
 */
@Composable
private fun FilterChipBox(text: String, selected: Boolean, onClick: () -> Unit) {
    val colors = AppTheme.colors
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(16.dp))
            .background(if (selected) colors.primary else colors.chipBackground)
            .border(0.5.dp, if (selected) colors.primary else colors.cardBorder, RoundedCornerShape(16.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 5.dp)
    ) {
        Text(text, color = if (selected) Color.White else colors.textPrimary, fontSize = 11.sp, fontWeight = FontWeight.Medium)
    }
}

/**
 * Adds the episodes tab rows to the caller's LazyColumn: an optional version filter, optional
 * batch buttons, the episode rows and a show-all button.
 */
private fun LazyListScope.episodesTab(
    viewModel: AppViewModel,
    content: ContentEntity,
    episodes: List<EpisodeEntity>,
    isMovie: Boolean,
    hasAnyEpisodeWithAllSS: Boolean,
    versionsPresent: Set<String>,
    selectedVersionKey: androidx.compose.runtime.MutableState<String?>,
    showAll: Boolean,
    onShowAll: () -> Unit,
    batchOptions: Pair<BatchDownloadOption, BatchDownloadOption>,
    onBatchRequest: (BatchDownloadOption, Boolean) -> Unit
) {
    // With one version or none, there is nothing to filter, so no chip row is added.
    if (versionsPresent.size > 1) {
        item {
            Row(
                modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // The all chip (null key) is always shown; other chips appear only for versions
                // present. For example, {SS, WEB} gives the all, soft-sub and WEB-DL chips, and
                // keys missing from VERSION_FILTERS get no chip.
                VERSION_FILTERS.filter { it.first == null || it.first in versionsPresent }.forEach { (key, label) ->
                    FilterChipBox(label, selectedVersionKey.value == key) { selectedVersionKey.value = key }
                }
            }
        }
    }
    val (softSubOption, originalOption) = batchOptions
    // Batch buttons are never shown for a movie, and each button needs at least one quality in its
    // option.
    if (!isMovie && (softSubOption.qualities.isNotEmpty() || originalOption.qualities.isNotEmpty())) {
        item {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                if (softSubOption.qualities.isNotEmpty()) {
                    OutlinedButton(onClick = { onBatchRequest(softSubOption, true) }, modifier = Modifier.weight(1f)) {
                        Icon(Icons.Filled.Download, contentDescription = null, modifier = Modifier.size(16.dp))
                        Spacer(Modifier.width(4.dp))
                        Text("دانلود گروهی سافت‌ساب", fontSize = 11.sp)
                    }
                }
                if (originalOption.qualities.isNotEmpty()) {
                    OutlinedButton(onClick = { onBatchRequest(originalOption, false) }, modifier = Modifier.weight(1f)) {
                        Icon(Icons.Filled.Download, contentDescription = null, modifier = Modifier.size(16.dp))
                        Spacer(Modifier.width(4.dp))
                        Text("دانلود گروهی نسخه اصلی", fontSize = 11.sp)
                    }
                }
            }
        }
    }
    // With no episodes, a message is shown and the function returns, so no rows and no show-all
    // button follow.
    if (episodes.isEmpty()) {
        item {
            Box(modifier = Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
                Text("هنوز قسمتی برای این اثر ثبت نشده است.", color = AppTheme.colors.textSecondary, fontSize = 12.sp)
            }
        }
        return
    }
    // For example, 30 episodes show 12 rows plus the show-all button, while 12 or fewer show all
    // rows and no button.
    val shown = if (showAll) episodes else episodes.take(COLLAPSED_EPISODE_COUNT)
    // Built once per call and invoked for each index, so every row shares the same list, flags and
    // version state.
    val rowContent = EpisodeItemContent(shown, isMovie, hasAnyEpisodeWithAllSS, viewModel, content, selectedVersionKey)
    items(
        count = shown.size,
        contentType = EpisodeItemContentType(EpisodeNullContentType, shown)
    ) { index -> rowContent(this, index) }
    // Once tapped, showAll stays true for this title, since its state is keyed on content.id.
    if (!showAll && episodes.size > COLLAPSED_EPISODE_COUNT) {
        item {
            Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                TextButton(onClick = onShowAll, content = DetailsScreenSingletons.showAllEpisodesLabel)
            }
        }
    }
}

/** A soundtrack link: a zip album is downloaded, unpacked and played; a single mp3 can be saved. */
internal fun isOstAlbumZip(url: String) = url.substringBefore(";;").trim().lowercase().substringBefore('?').endsWith(".zip")

/**
 * Adds the soundtrack rows: one row per zip album source, then the tracks of the unpacked album
 * or, without one, the single links.
 */
private fun LazyListScope.soundtrackTab(
    viewModel: AppViewModel,
    content: ContentEntity,
    sources: List<Triple<String, String, String>>,
    album: com.example.ui.OSTAlbum?,
    isDownloading: Boolean,
    downloadingUrl: String,
    progress: String,
    onSaveTrack: (com.example.ui.OSTTrack) -> Unit
) {
    // Sources split on the URL's part before ";;", lowercased and stripped of its query. For
    // example, "a.ZIP?x=1" counts as an album.
    val (albums, singles) = sources.partition { isOstAlbumZip(it.third) }
    // The placeholder shows only when there are no sources and no album; an album alone still
    // lists its tracks.
    if (sources.isEmpty() && album == null) {
        item(content = DetailsScreenSingletons.noSoundtrackItem)
        return
    }
    items(albums.size) { index ->
        val (title, artist, url) = albums[index]
        val colors = AppTheme.colors
        // A row is busy only while a download runs and the in-progress URL equals this link's part
        // before ";;", trimmed.
        val busy = isDownloading && downloadingUrl == url.substringBefore(";;").trim()
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 4.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(colors.cardBackground)
                .padding(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(Icons.Filled.MusicNote, contentDescription = null, tint = colors.secondary, modifier = Modifier.size(22.dp))
            Spacer(Modifier.width(8.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(title, color = colors.textPrimary, fontSize = 13.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // While busy, the progress text takes the artist's place under the title.
                if (busy && progress.isNotBlank()) Text(progress, color = colors.primary, fontSize = 10.sp)
                else if (artist.isNotBlank()) Text(artist, color = colors.textMuted, fontSize = 10.sp)
            }
            if (busy) {
                CircularProgressIndicator(modifier = Modifier.size(22.dp), color = colors.primary, strokeWidth = 2.dp)
            } else {
                // enabled = !isDownloading disables every album button while any album download
                // runs.
                Button(
                    onClick = { viewModel.downloadAndPlayOst(content.id, url, content.posterPath, content.title) },
                    enabled = !isDownloading,
                    colors = ButtonDefaults.buttonColors(containerColor = colors.primary)
                ) {
                    Text("دانلود و پخش آلبوم", color = Color.White, fontSize = 11.sp)
                }
            }
        }
    }
    // The tracks of the unpacked album play in the soundtrack player; single mp3 links can only be saved.
    val tracks = album?.tracks ?: singles.map { (title, artist, url) -> com.example.ui.OSTTrack(title, artist, url.substringBefore(";;").trim(), content.posterPath) }
    // Tracks are keyed by position, as "ost_track_" plus the index.
    items(
        count = tracks.size,
        key = OstItemKey({ i, _ -> "ost_track_$i" }, tracks),
        contentType = OstItemContentType(tracks)
    ) { index ->
        val track = tracks[index]
        val colors = AppTheme.colors
        // Rows are tappable only for an unpacked album; single links have just the save button.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 3.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(colors.chipBackground)
                .then(
                    if (album == null) Modifier
                    else Modifier.clickable {
                        // The track is started before navigating, so the player screen opens on
                        // that track.
                        OstTrackPlayAction(viewModel, index)()
                        viewModel.navigateTo(Screen.OSTPlayer)
                    }
                )
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                if (album == null) Icons.Filled.MusicNote else Icons.Filled.PlayArrow,
                contentDescription = if (album == null) null else "پخش ${track.title}",
                tint = colors.primary,
                modifier = Modifier.size(20.dp)
            )
            Spacer(Modifier.width(8.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(track.title, color = colors.textPrimary, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                if (track.artist.isNotBlank()) Text(track.artist, color = colors.textMuted, fontSize = 10.sp)
            }
            // The icon class is called directly: handed over as a lambda value it has no JVM bridge.
            val downloadIcon = remember(colors) { OstDownloadIcon(colors) }
            // The save button works the same for album tracks and single links, passing the track
            // to onSaveTrack.
            IconButton(onClick = { onSaveTrack(track) }) { downloadIcon() }
        }
    }
}

/** Opens the catalog on a category URL, or on a site search for [query] when there is none. */
private fun openCatalogFilter(viewModel: AppViewModel, categoryUrl: String?, query: String?) {
    // A category URL wins over the query. Only the search path navigates to the catalog here, and
    // with both null nothing happens.
    if (categoryUrl != null) {
        viewModel.applyCategory(categoryUrl)
    } else if (query != null) {
        viewModel.applySearch(query)
        viewModel.navigateTo(Screen.Catalog)
    }
}

/**
 * The two batch-download versions of a title's episodes: soft-sub links and the others
 * (original), each by quality label, episodes kept in list order. A soft-sub label loses its
 * "(سافت‌ساب)" suffix.
 */
internal fun buildBatchDownloadOptions(episodes: List<EpisodeEntity>): Pair<BatchDownloadOption, BatchDownloadOption> {
    // LinkedHashMaps keep qualities in first-seen order, which becomes the order of the qualities
    // list.
    val softSub = LinkedHashMap<String, MutableList<BatchDownloadItem>>()
    val original = LinkedHashMap<String, MutableList<BatchDownloadItem>>()
    episodes.forEach { ep ->
        episodeQualityLinks(ep).forEach { (label, url) ->
            val isSoftSub = linkVersion(label, url) == "SS"
            val quality = if (isSoftSub) label.replace("(سافت‌ساب)", "").trim() else label
            val target = if (isSoftSub) softSub else original
            target.getOrPut(quality) { mutableListOf() }.add(BatchDownloadItem(ep.title, quality, url, isSoftSub))
        }
    }
    // The soft-sub option comes first in the pair and the original second, matching how
    // episodesTab destructures it. Each option's qualities are its map's keys, in insertion order.
    return BatchDownloadOption(softSub.keys.toList(), softSub, true) to
        BatchDownloadOption(original.keys.toList(), original, false)
}

/**
 * Flattens comments into the threaded rows shown: top-level comments (no parent, or a parent not
 * in the list), each followed, when expanded, by its replies (and theirs, recursively). The view
 * model's order (its sort, pending comments first) is kept at every level.
 */
internal fun buildCommentDisplayItems(
    comments: List<CommentItem>,
    expandedIds: Set<Int>
): List<CommentDisplayItem> {
    // The ids of the loaded comments decide which parents count as present.
    val ids = comments.map { it.id }.toSet()
    // For example, comments 1 (root), 2 (parent 1) and 3 (parent 9, not loaded) give children {1:
    // [2]} and roots 1 and 3.
    val childrenMap = comments.filter { it.parentId != 0 && it.parentId in ids }.groupBy { it.parentId }
    val roots = comments.filter { it.parentId == 0 || it.parentId !in ids }
    val result = mutableListOf<CommentDisplayItem>()
    // seen holds the ids on the path above a comment, so a child whose id is already on that path
    // is neither counted nor followed, which stops the recursion looping back along a thread.
    fun add(comment: CommentItem, depth: Int, seen: Set<Int>) {
        val children = childrenMap[comment.id].orEmpty().filter { it.id !in seen }
        val isExpanded = comment.id in expandedIds
        // The reply count covers direct replies only and is recorded even while collapsed, so the
        // row can show how many replies are hidden.
        result.add(CommentDisplayItem(comment, depth, children.size, isExpanded))
        if (isExpanded) children.forEach { add(it, depth + 1, seen + comment.id) }
    }
    roots.forEach { add(it, 0, emptySet()) }
    return result
}

/** Ids of the comments above [commentId] in its thread, nearest first. */
internal fun commentAncestorIds(comments: List<CommentItem>, commentId: Int): List<Int> {
    // Walks parent links upward through the loaded comments only; an unknown commentId gives an
    // empty list.
    val byId = comments.associateBy { it.id }
    val result = mutableListOf<Int>()
    var parent = byId[commentId]?.parentId ?: 0
    // The walk stops at a top-level comment (0), at a parent that is not loaded, or at an id
    // already collected. For example, 7 → 4 → 1 → 0 gives [4, 1].
    while (parent != 0 && parent in byId && parent !in result) {
        result.add(parent)
        parent = byId[parent]?.parentId ?: 0
    }
    return result
}
