/*
 * Launches the full MainActivity and reaches three screens through the bottom-bar tags. Each job
 * is checked both in view model state and in test-tagged nodes. Loads run off the test thread, so
 * every step waits on a condition with waitFor or waitTag before asserting. The expected post ids
 * are those the app's data source returns for each category, query or order. The genres test
 * computes its expectations from popularGenres plus the loaded categories, so changes to either
 * list move the expected cards.
 */
package com.example.ui.screens

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import com.example.MainActivity
import com.example.data.CategoryTab
import com.example.data.WpCategoryRepository
import com.example.ui.Screen
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The suggested, genres and search jobs, reached through the bottom bar of MainActivity. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp", application = android.app.Application::class)
class OtherScreensJobsTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun suggestedListRefreshesBookmarksAndOpens() {
        val vm = rule.vm()
        rule.signIn()
        rule.onNodeWithTag("nav_suggested").performClick()
        // The stand-in "suggested" category holds posts 101-104 on one page.
        rule.waitFor { vm.suggestedContents.value.map { it.id }.toSet() == setOf(10101, 10102, 10103, 10104) }
        rule.waitTag("post_card_10103")
        // A downward swipe on the first card starts a refresh. The next wait requires loading to
        // end with exactly four posts, so nothing is duplicated or dropped.
        rule.onNodeWithTag("post_card_10101").performTouchInput { swipeDown() }
        rule.waitFor { !vm.isSuggestedLoading.value && vm.suggestedContents.value.size == 4 }
        // The bookmark button only adds the id to favorites. Opening the post is a separate tap on
        // the card body.
        rule.onNodeWithTag("post_bookmark_10103").performClick()
        rule.waitFor { 10103 in vm.favoriteContentIds.value }
        rule.onNodeWithTag("post_card_10103").performClick()
        // Tapping the card body opens Screen.Details with that post's id.
        rule.waitFor { vm.currentScreen.value == Screen.Details(10103) }
    }

    @Test
    fun genresTabsChipsAndOpenInCatalog() {
        val vm = rule.vm()
        rule.onNodeWithTag("nav_genres").performClick()
        // Waits for categories to finish loading before walking the tabs.
        rule.waitFor { !vm.isWpCategoriesLoading.value && vm.wpCategories.value.isNotEmpty() }
        // Each tab shows its first category (the stand-in site has none, so the presets fill the tabs).
        val all = WpCategoryRepository.popularGenres + vm.wpCategories.value
        // Every tab must show the first category of its group as a card, or the empty marker when
        // no category belongs to that tab.
        for (tab in CategoryTab.entries) {
            // Later tabs may be off screen in the tab row, so each is scrolled into view before
            // clicking.
            rule.onNodeWithTag("genres_tab_${tab.name}").performScrollTo().performClick()
            val first = all.firstOrNull { it.group == tab }
            rule.waitFor { rule.hasTag(if (first == null) "search_empty" else "genre_card_${first.id}") }
        }
        // Series chips: the Thai chip keeps the Thai series and drops the first (Chinese) one.
        val series = all.filter { it.group == CategoryTab.SERIES }
        // series[0] is the first series category. thaiFirst is the first category with the Thai
        // subtitle.
        val thaiFirst = series.first { it.subtitle == "سریال تایلندی" }
        rule.onNodeWithTag("genres_tab_SERIES").performScrollTo().performClick()
        // The chip row appears on the series tab. The wait also needs the unfiltered first card.
        rule.waitFor { rule.hasTag("genres_sub_filters") && rule.hasTag("genre_card_${series[0].id}") }
        // The chip's text is also a card subtitle: match it inside the chip row only.
        val thai = hasText(thaiFirst.subtitle) and hasAnyAncestor(hasTestTag("genres_sub_filters"))
        // Scrolls the chip row itself until the chip is composed.
        rule.onNodeWithTag("genres_sub_filters").performScrollToNode(thai)
        rule.onNode(thai).performClick()
        // Picking the chip shows the Thai card and removes the first series card.
        rule.waitFor { rule.hasTag("genre_card_${thaiFirst.id}") && !rule.hasTag("genre_card_${series[0].id}") }

        rule.onNodeWithTag("genres_tab_POPULAR").performScrollTo().performClick()
        // The romance category's link is what the catalog should apply.
        val romance = WpCategoryRepository.popularGenres.first { it.id == 6 }
        rule.waitFor { rule.hasTag("genre_card_6") }
        rule.onNodeWithTag("genre_card_6").performClick()
        // Opening a genre card switches to Catalog with that category's link applied.
        rule.waitFor { vm.currentScreen.value == Screen.Catalog && vm.appliedCategoryUrl.value == romance.link }
        // Stand-in category 6 (romance) holds posts 101 and 105.
        rule.waitFor { !vm.isSyncing.value && vm.catalogContent.value.map { it.id } == listOf(10101, 10105) }
        rule.waitFor { rule.hasTag("post_card_10105") }
    }

    @Test
    fun searchChecksEmptyQueryFindsAndFiltersByOrder() {
        val vm = rule.vm()
        rule.onNodeWithTag("nav_search").performClick()
        // Searching with an empty box shows the blank hint and leaves appliedSearchQuery empty.
        rule.onNodeWithTag("search_button").performClick()
        rule.waitTag("search_blank_hint")
        assertEquals("", vm.appliedSearchQuery.value)

        rule.onNodeWithTag("search_input").performTextInput("Moon")
        rule.onNodeWithTag("search_button").performClick()
        // A real query sets appliedSearchQuery, and the wait lasts until syncing ends with
        // results.
        rule.waitFor { vm.appliedSearchQuery.value == "Moon" && !vm.isSyncing.value && vm.catalogContent.value.isNotEmpty() }
        rule.waitTag("post_card_10101")

        // Replacement swaps the whole field. performTextInput would append to "Moon".
        rule.onNodeWithTag("search_input").performTextReplacement("qqqq")
        rule.onNodeWithTag("search_button").performClick()
        // A query with no matches shows the empty state.
        rule.waitTag("search_empty")

        // The order option picked on tab 1 turns into ord=views in the applied URL.
        rule.onNodeWithTag("search_tab_1").performClick()
        rule.onNodeWithText("پربازدیدترین").performClick()
        rule.onNodeWithTag("advanced_search_button").performClick()
        // The filtered listing opens in the catalog.
        rule.waitFor { vm.appliedCategoryUrl.value == "https://catalog.example/?ord=views" && vm.currentScreen.value == Screen.Catalog }
        // The listing must hold exactly ten posts.
        rule.waitFor { !vm.isSyncing.value && vm.catalogContent.value.size == 10 }
        rule.waitTag("post_card_10101")
    }
}
