/*
 * Tests the plain helpers behind the catalog screens: page numbers, genre sub-filters and the
 * advanced search address. It also drives MainActivity's catalog through paging, a failed page and
 * an empty category. Activity tests first wait for page 1 to hold 10 items out of 2 pages. They
 * then reach the controls at the list's end with feedEnd and scrollTo. Each wait checks the view
 * model's currentPage, isSyncing and catalogContent.
 */
package com.example.ui.screens

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.example.MainActivity
import com.example.data.CategoryTab
import com.example.data.WpCategoryItem
import com.example.ui.screens.PageNumberItem.Ellipsis
import com.example.ui.screens.PageNumberItem.Page
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Rules the screens rest on: paging bounds, empty and failed loads, the filters of genres and search. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp", application = android.app.Application::class)
class ScreenRulesTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val list = "catalog_list"

    @Test
    fun pageNumbersKeepEndsAndNeighboursWithGaps() {
        // Zero pages gives no items. Otherwise the first and last pages stay, along with the
        // current page's neighbours, and each skipped run becomes one Ellipsis. Page 5 of 9 gives
        // 1, …, 4, 5, 6, …, 9, and page 1 of 9 gives 1, 2, …, 9. Page 3 of 4 skips nothing, so
        // every page is listed.
        assertEquals(emptyList<PageNumberItem>(), pageNumberItems(1, 0))
        assertEquals(listOf(Page(1)), pageNumberItems(1, 1))
        assertEquals(listOf(Page(1), Page(2), Ellipsis, Page(9)), pageNumberItems(1, 9))
        assertEquals(listOf(Page(1), Ellipsis, Page(4), Page(5), Page(6), Ellipsis, Page(9)), pageNumberItems(5, 9))
        assertEquals(listOf(Page(1), Page(2), Page(3), Page(4)), pageNumberItems(3, 4))
    }

    @Test
    fun pagingStaysWithinBounds() {
        val vm = rule.vm()
        // Page 1 of 2 holds 10 items, so prev starts disabled and next enabled.
        rule.waitFor { vm.catalogContent.value.size == 10 && vm.totalPages.value == 2 }
        rule.feedEnd("pagination_prev").assertIsNotEnabled()
        rule.onNodeWithTag("pagination_next").assertIsEnabled()
        // Pages 0 and 9 do not exist: each jump is ignored and nothing is fetched.
        for (page in listOf("0", "9")) {
            rule.feedEnd("pagination_jump_input").performTextInput(page)
            rule.onNodeWithTag("pagination_jump_button").performClick()
            // Page 1 must stay current with no sync running; the unchanged count of 10 checked
            // after the loop shows nothing was fetched.
            rule.waitFor { vm.currentPage.value == 1 && !vm.isSyncing.value }
        }
        assertEquals(10, vm.catalogContent.value.size)

        rule.feedEnd("pagination_next").performClick()
        // Page 2 holds the remaining 2 items, and next is disabled on the last page.
        rule.waitFor { vm.currentPage.value == 2 && !vm.isSyncing.value && vm.catalogContent.value.size == 2 }
        rule.feedEnd("pagination_next").assertIsNotEnabled()
        rule.onNodeWithTag("pagination_prev").assertIsEnabled()
    }

    @Test
    fun failedPageShowsEmptyStateAndStillPages() {
        val vm = rule.vm()
        rule.waitFor { vm.catalogContent.value.size == 10 && vm.totalPages.value == 2 }
        // The stand-in site answers 400 for a page past the last one.
        rule.runOnUiThread { vm.fetchPromoviesPage(3) }
        // The failed fetch still sets currentPage to 3 and leaves an empty list, which brings up
        // the empty state. The page links must keep working, back to page 1 with its 10 items.
        rule.waitFor { vm.currentPage.value == 3 && !vm.isSyncing.value && vm.catalogContent.value.isEmpty() }
        rule.waitTag("search_empty")
        rule.scrollTo(list, "page_1").performClick()
        rule.waitFor { vm.currentPage.value == 1 && vm.catalogContent.value.size == 10 }
    }

    @Test
    fun emptyCategoryShowsEmptyState() {
        val vm = rule.vm()
        rule.waitFor { vm.catalogContent.value.size == 10 }
        // Applying a category with no posts must, once syncing ends, leave an empty list and show
        // the empty state.
        rule.runOnUiThread { vm.applyCategory("https://catalog.example/category/nothing-here/") }
        rule.waitFor { !vm.isSyncing.value && vm.appliedCategoryUrl.value.isNotEmpty() && vm.catalogContent.value.isEmpty() }
        rule.waitTag("search_empty")
    }

    @Test
    fun genreChipsAndAdvancedSearchAddress() {
        // Builds categories that differ only in id, group and sub-filter name.
        fun cat(id: Int, tab: CategoryTab, sub: String) = WpCategoryItem(id, "c$id", "c$id", "https://h/c$id/", 1, 0, tab, sub)
        val all = listOf(cat(1, CategoryTab.SERIES, "A"), cat(2, CategoryTab.SERIES, ""), cat(3, CategoryTab.SERIES, "B"),
            cat(4, CategoryTab.SERIES, "A"), cat(5, CategoryTab.MOVIES, "A"))
        // Sub-filters lead with ALL_SUB_FILTERS and drop blank names and duplicates. From A,
        // blank, B, A they give A, B.
        assertEquals(listOf(ALL_SUB_FILTERS, "A", "B"), subFiltersOf(all.filter { it.group == CategoryTab.SERIES }))
        // A named sub-filter keeps only its group's matches, so 1 and 4 but not the movie 5.
        // ALL_SUB_FILTERS keeps the whole group, including the category with a blank sub-filter.
        assertEquals(listOf(1, 4), categoriesFor(all, CategoryTab.SERIES, "A").map { it.id })
        assertEquals(listOf(1, 2, 3, 4), categoriesFor(all, CategoryTab.SERIES, ALL_SUB_FILTERS).map { it.id })

        // An empty category url falls back to the catalog root. The ord parameter is joined with ?
        // or, when the address already has a query, with &.
        assertEquals("https://catalog.example/?ord=new", advancedSearchUrl("", "new"))
        assertEquals("https://h/c1/?ord=views", advancedSearchUrl("https://h/c1/", "views"))
        assertEquals("https://h/?cat=2&ord=likes", advancedSearchUrl("https://h/?cat=2", "likes"))
    }
}
