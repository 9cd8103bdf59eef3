/*
 * Shows the category browser. It reads the category list and the loading flag from AppViewModel,
 * fetches the list once when it is still empty, and merges it with the built-in lists. The merged
 * list is cut down first by the selected tab and then by the selected sub-filter chip. Each step
 * is remembered, so it is redone only when its inputs change. A tab change resets the chip to
 * ALL_SUB_FILTERS. A chip tap writes the shared selectedSubFilter state that the filtering reads.
 * The grid shows the result, a loading section while nothing can be shown yet, or an empty-results
 * item.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.PrimaryScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.CategoryTab
import com.example.data.WpCategoryItem
import com.example.data.WpCategoryRepository
import com.example.ui.AppViewModel
import com.example.ui.theme.AppColors
import com.example.ui.theme.AppTheme

/** Label of the chip that shows every category of a tab. */
internal const val ALL_SUB_FILTERS = "همه"

/** The chips of a tab: "all" first, then each distinct non-blank subtitle in list order. */
internal fun subFiltersOf(categories: List<WpCategoryItem>): List<String> =
    listOf(ALL_SUB_FILTERS) + categories.map { it.subtitle }.filter { it.isNotBlank() }.distinct()

/** Categories of [tab] whose subtitle is [subFilter] ("all" keeps every one). */
internal fun categoriesFor(all: List<WpCategoryItem>, tab: CategoryTab, subFilter: String): List<WpCategoryItem> =
    all.filter { it.group == tab && (subFilter == ALL_SUB_FILTERS || it.subtitle == subFilter) }

/** Opens the catalog filtered by the tapped category. */
internal class GenreCardClickAction(
    private val viewModel: AppViewModel,
    private val item: WpCategoryItem
) : () -> Unit {
    /**
     * Passes the category's link, not its id, to applyCategory.
     */
    override fun invoke() = viewModel.applyCategory(item.link)
}

/** Chip click handler; writing the shared state moves the highlight to this chip. */
internal class SubFilterClickAction(
    private val subFilter: String,
    private val selectedSubFilter: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // The remembered shown list in GenresScreen is keyed on this value, so it is filtered
        // again for the new chip.
        selectedSubFilter.value = subFilter
    }
}

/** Label of a sub-filter chip; the selected one is bold in the secondary colour. */
internal fun SubFilterChipContent(isSelected: Boolean, colors: AppColors, subFilter: String): @Composable () -> Unit = {
    Text(
        text = subFilter,
        color = if (isSelected) colors.secondary else colors.textSecondary,
        fontSize = 12.sp,
        fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp)
    )
}

/**
 * Categories by tab (popular, series, movies, shows, anime, years, others) with sub-filter chips
 * under the tabs. A tap on a category opens the catalog filtered by it.
 */
@Composable
fun GenresScreen(viewModel: AppViewModel, modifier: Modifier = Modifier) {
    val colors = AppTheme.colors
    val wpCategories by viewModel.wpCategories.collectAsState()
    val isLoading by viewModel.isWpCategoriesLoading.collectAsState()
    // Saved across recreation, unlike selectedSubFilter, which starts again at ALL_SUB_FILTERS.
    var selectedTab by rememberSaveable { mutableIntStateOf(0) }
    val selectedSubFilter = remember { mutableStateOf(ALL_SUB_FILTERS) }

    LaunchedEffect(Unit) {
        // Reads the flow's current value directly and runs once each time the screen enters
        // composition, so an already loaded list is not fetched again.
        if (viewModel.wpCategories.value.isEmpty()) viewModel.fetchWpCategories()
    }

    // The popular tab is the built-in list; the other tabs come from the site's categories, or
    // from the built-in presets while the site has given none.
    val all = remember(wpCategories) {
        (WpCategoryRepository.popularGenres + wpCategories.ifEmpty { WpCategoryRepository.presetCategories })
            .distinctBy { it.group to it.id }
    }
    // The tabs are built from the same entries list, so selectedTab is always a valid index here.
    val tab = CategoryTab.entries[selectedTab]
    // all is de-duplicated by group and id with the popular list first, so a popular entry wins
    // over a site category that has the same pair.
    val inTab = remember(all, tab) { all.filter { it.group == tab } }
    // Example: subtitles "A", "", "B", "A" give ALL_SUB_FILTERS, "A", "B".
    val chips = remember(inTab) { subFiltersOf(inTab) }
    // Reading selectedSubFilter.value here subscribes the screen, so a chip tap runs this filter
    // again.
    val shown = remember(inTab, selectedSubFilter.value) { categoriesFor(inTab, tab, selectedSubFilter.value) }

    Column(modifier = modifier.fillMaxSize().testTag("genres_screen")) {
        Text(
            "دسته\u200cبندی\u200cها",
            color = colors.textPrimary,
            fontSize = 20.sp,
            fontWeight = FontWeight.ExtraBold,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp)
        )
        PrimaryScrollableTabRow(
            selectedTabIndex = selectedTab,
            containerColor = colors.background.copy(alpha = 0f),
            contentColor = colors.primary,
            edgePadding = 12.dp
        ) {
            CategoryTab.entries.forEachIndexed { index, categoryTab ->
                Tab(
                    selected = index == selectedTab,
                    onClick = {
                        selectedTab = index
                        selectedSubFilter.value = ALL_SUB_FILTERS
                    },
                    modifier = Modifier.testTag("genres_tab_${categoryTab.name}"),
                    text = {
                        Text(
                            categoryTab.title,
                            color = if (index == selectedTab) colors.primary else colors.textSecondary,
                            fontSize = 13.sp
                        )
                    }
                )
            }
        }
        // The chip row appears only with two or more distinct subtitles. A size of 2, which is
        // ALL_SUB_FILTERS plus one subtitle, gives the 10 dp spacer instead.
        if (chips.size > 2) {
            LazyRow(
                modifier = Modifier.fillMaxWidth().testTag("genres_sub_filters"),
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                val content = GenresChipItemContent(chips, colors, selectedSubFilter)
                // Chip labels are the keys. distinct keeps the subtitles unique.
                items(chips.size, key = { chips[it] }) { index -> content.invoke(this, index) }
            }
        } else {
            Spacer(Modifier.height(10.dp))
        }
        // The loading section replaces the grid only when there is nothing to show. Categories
        // already in hand stay on screen during a fetch.
        if (isLoading && shown.isEmpty()) {
            SearchLoadingSection("در حال دریافت دسته\u200cبندی\u200cها...")
        } else {
            LazyVerticalGrid(
                columns = GridCells.Fixed(2),
                modifier = Modifier.fillMaxSize().testTag("genres_grid"),
                contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 4.dp, bottom = 96.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                val content = GenresGridItemContent(shown, viewModel)
                items(shown.size) { index -> content.invoke(this, index) }
                if (shown.isEmpty()) {
                    // maxLineSpan makes the empty-results item span both columns.
                    item(span = { GridItemSpan(maxLineSpan) }) { EmptySearchResultsSection() }
                }
            }
        }
    }
}
