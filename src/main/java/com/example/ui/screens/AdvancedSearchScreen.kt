/*
 * Builds the search screen as one LazyColumn whose rows depend on the selected tab. It turns user
 * input into AppViewModel calls: applySearch for text, applyCategory with a URL from
 * advancedSearchUrl for genre and order, and fetchPromoviesPage for paging. Results, loading state
 * and page numbers come back through the view model's flows. Both tabs therefore share one results
 * section, which shows whatever the last applied search or category produced. Local state keeps
 * only the tab, the text, the chosen genre link and order key, and whether this screen has run a
 * search.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.WpCategoryRepository
import com.example.ui.AppViewModel
import com.example.ui.theme.AppTheme

/** Order chips of the advanced tab: (value of the "ord" parameter, label). */
internal val SEARCH_ORDERS = listOf(
    "new" to "جدیدترین",
    "views" to "پربازدیدترین",
    "likes" to "محبوب\u200cترین",
    "rating" to "بیشترین امتیاز"
)

/** Site root searched when no genre is picked in the advanced tab. */
internal const val SEARCH_SITE_ROOT = "https://catalog.example/"

/**
 * Address of an advanced search: the chosen genre's page (or the site root) with the order as
 * its "ord" parameter, added after any query the page address already has.
 */
internal fun advancedSearchUrl(genreLink: String?, ord: String): String {
    // A null, empty or whitespace-only link falls back to SEARCH_SITE_ROOT. For example, null with
    // "views" gives the root followed by "?ord=views".
    val base = genreLink?.takeIf { it.isNotBlank() } ?: SEARCH_SITE_ROOT
    // Uses & when the base already carries a query. For example, a link ending in "?page=2" with
    // order "new" ends as "?page=2&ord=new".
    return base + (if (base.contains("?")) "&" else "?") + "ord=" + ord
}

/**
 * Search screen with two tabs. The simple tab searches the site by text (a blank query only shows
 * a hint) and lists the results here, with loading and empty states and paging. The advanced tab
 * picks a genre and an order and opens the matching listing in the catalog.
 */
@Composable
fun AdvancedSearchScreen(viewModel: AppViewModel, modifier: Modifier = Modifier) {
    val colors = AppTheme.colors
    // Each of these flows is collected with collectAsState, so every emission from the view model
    // recomposes the screen.
    val results by viewModel.catalogContent.collectAsState()
    val isSyncing by viewModel.isSyncing.collectAsState()
    val currentPage by viewModel.currentPage.collectAsState()
    val totalPages by viewModel.totalPages.collectAsState()
    val appliedSearchQuery by viewModel.appliedSearchQuery.collectAsState()
    val appliedCategoryUrl by viewModel.appliedCategoryUrl.collectAsState()
    // Kept as a State holder and not unwrapped with by, so SimpleTabItemContent gets the holder
    // itself and reads the current favourites when it draws.
    val favoriteContentIds = viewModel.favoriteContentIds.collectAsState()

    // rememberSaveable keeps the tab, query, searched flag and both chip choices across
    // configuration changes. The blank-query hint uses plain remember and is lost on recreation.
    var selectedTab by rememberSaveable { mutableIntStateOf(0) }
    var query by rememberSaveable { mutableStateOf("") }
    var blankQueryHint by remember { mutableStateOf(false) }
    // Set by the search action of either tab and never cleared here; together with hasFilter it
    // gates the results section.
    var searched by rememberSaveable { mutableStateOf(false) }
    // Starts at the first order value. The genre starts empty, which advancedSearchUrl treats as
    // the site root.
    val selectedOrdState = rememberSaveable { mutableStateOf(SEARCH_ORDERS.first().first) }
    val selectedGenreState = rememberSaveable { mutableStateOf("") }

    // Blank or whitespace-only input only raises the hint and calls nothing. Other input is
    // trimmed before reaching applySearch, so "  dune " is sent as "dune".
    val runSimpleSearch = {
        if (query.isBlank()) {
            blankQueryHint = true
        } else {
            blankQueryHint = false
            searched = true
            viewModel.applySearch(query.trim())
        }
    }
    // Results belong to this screen only after it started a search; otherwise the shared catalog
    // feed would show up here.
    val hasFilter = appliedSearchQuery.isNotBlank() || appliedCategoryUrl.isNotBlank()

    LazyColumn(
        modifier = modifier.fillMaxSize().testTag("advanced_search_list"),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        item {
            Text(
                "جستجو",
                color = colors.textPrimary,
                fontSize = 20.sp,
                fontWeight = FontWeight.ExtraBold,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp)
            )
        }
        item {
            // The container colour is the background with zero alpha, so only the indicator and
            // the tab labels are visible.
            PrimaryTabRow(selectedTabIndex = selectedTab, containerColor = colors.background.copy(alpha = 0f), contentColor = colors.primary) {
                listOf("جستجوی ساده", "جستجوی پیشرفته").forEachIndexed { index, label ->
                    Tab(
                        selected = selectedTab == index,
                        onClick = { selectedTab = index },
                        modifier = Modifier.testTag("search_tab_$index"),
                        text = { Text(label, color = if (selectedTab == index) colors.primary else colors.textSecondary) }
                    )
                }
            }
        }
        // Only the controls of the chosen tab are emitted; the results section below is shared by
        // both tabs.
        if (selectedTab == 0) {
            item {
                // Each edit clears the blank hint at once. The keyboard's search action runs
                // runSimpleSearch, the same path as the button.
                AppTextField(
                    value = query,
                    onValueChange = {
                        query = it
                        blankQueryHint = false
                    },
                    placeholder = "نام فیلم، سریال یا بازیگر...",
                    leadingIcon = Icons.Filled.Search,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(onSearch = { runSimpleSearch() }),
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp).testTag("search_input")
                )
            }
            item {
                // Disabled while the view model is syncing, so this button cannot start a new
                // search until the current one settles.
                Button(
                    onClick = runSimpleSearch,
                    enabled = !isSyncing,
                    colors = ButtonDefaults.buttonColors(containerColor = colors.primary),
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp).testTag("search_button")
                ) { Text("جستجو", fontWeight = FontWeight.Bold) }
            }
            if (blankQueryHint) {
                item {
                    Text(
                        "لطفاً عبارتی برای جستجو وارد کنید.",
                        color = colors.error,
                        fontSize = 12.sp,
                        modifier = Modifier.padding(horizontal = 16.dp).testTag("search_blank_hint")
                    )
                }
            }
        } else {
            item {
                Text("ژانر", color = colors.textSecondary, fontSize = 13.sp, modifier = Modifier.padding(horizontal = 16.dp))
            }
            item {
                // Remembered once for the lifetime of this item. The first entry has an empty
                // link, so choosing it leaves selectedGenreState empty and the URL falls back to
                // the site root.
                val genres = remember { listOf("" to ALL_SUB_FILTERS) + WpCategoryRepository.popularGenres.map { it.link to it.name } }
                LazyRow(
                    modifier = Modifier.testTag("advanced_genres"),
                    contentPadding = PaddingValues(horizontal = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // One content object is built for the row and invoked for each index with the
                    // item scope; it gets the shared selection holder. This row has no item keys,
                    // unlike the order row below.
                    val content = AdvancedTabItemContent(genres, colors, selectedGenreState)
                    items(genres.size) { index -> content.invoke(this, index) }
                }
            }
            item {
                Text("مرتب\u200cسازی", color = colors.textSecondary, fontSize = 13.sp, modifier = Modifier.padding(horizontal = 16.dp))
            }
            item {
                LazyRow(
                    modifier = Modifier.testTag("advanced_orders"),
                    contentPadding = PaddingValues(horizontal = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    val content = AdvancedTabItemContent(SEARCH_ORDERS, colors, selectedOrdState)
                    items(SEARCH_ORDERS.size, key = { SEARCH_ORDERS[it].first }) { index -> content.invoke(this, index) }
                }
            }
            item {
                // Marks the screen as searched and passes applyCategory a URL built from the
                // chosen genre and order. The typed text plays no part in this search.
                Button(
                    onClick = {
                        searched = true
                        viewModel.applyCategory(advancedSearchUrl(selectedGenreState.value, selectedOrdState.value))
                    },
                    enabled = !isSyncing,
                    colors = ButtonDefaults.buttonColors(containerColor = colors.primary),
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp).testTag("advanced_search_button")
                ) { Text("اعمال فیلترها", fontWeight = FontWeight.Bold) }
            }
        }
        // Both conditions are needed. searched keeps results away until this screen has acted, and
        // hasFilter keeps the unfiltered catalog feed from appearing here.
        if (searched && hasFilter) {
            // Loading takes priority: while syncing, earlier results stay hidden behind the
            // loading item, and an empty list after syncing shows the empty state.
            when {
                isSyncing -> item(content = AdvancedSearchScreenSingletons.searchLoadingItem)
                results.isEmpty() -> item(content = AdvancedSearchScreenSingletons.emptyResultsItem)
                else -> {
                    val content = SimpleTabItemContent(results, viewModel, favoriteContentIds)
                    // Keyed by content id, so rows keep their state when a new page reorders them.
                    // A page that repeats an id would make LazyColumn throw on the duplicate key.
                    items(results.size, key = { results[it].id }) { index -> content.invoke(this, index) }
                    item {
                        // The page numbers shown come from the view model's currentPage and
                        // totalPages, and picking a page calls fetchPromoviesPage.
                        PaginationBar(
                            currentPage = currentPage,
                            totalPages = totalPages,
                            isLoading = isSyncing,
                            onPageChange = { page -> viewModel.fetchPromoviesPage(page) }
                        )
                    }
                }
            }
        }
        // Added last in every state, including before any search, so the list always ends with the
        // same bottom spacer.
        item(content = bottomSpacerItem)
    }
}
