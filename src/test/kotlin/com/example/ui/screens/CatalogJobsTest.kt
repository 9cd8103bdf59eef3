/*
 * Runs the catalog, the start screen, inside MainActivity and drives it as a user would. It covers
 * paging and page jumps, search with its loading and empty states, the daily pick, trending and
 * exclusive rows, the coming-soon countdown and wishlist, the broadcast schedule and the
 * latest-comments sheet. Each test gets the activity's view model through rule.vm() and waits on
 * its flows rather than on fixed delays, because loads finish asynchronously. The screen size is
 * pinned by the qualifiers, so every run lays out the same.
 */
package com.example.ui.screens

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.example.MainActivity
import com.example.ui.Screen
import com.example.utils.ComingSoonUtils
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Scrolls the catalog feed to its end and returns the node tagged [tag]: there a reader finds the
 * pagination bar clear of the floating bottom bar (a plain scroll-to leaves it under that bar).
 */
internal fun ComposeTestRule.feedEnd(tag: String): SemanticsNodeInteraction {
    // The list's ScrollBy action with a distance far beyond any feed height stops at the end,
    // however many cards the page holds.
    onNodeWithTag("catalog_list").performSemanticsAction(SemanticsActions.ScrollBy) { it(0f, 100_000f) }
    return onNodeWithTag(tag)
}

/**
 * The catalog (start screen) jobs, run in MainActivity against the stand-in content site: 12 posts,
 * ten per page, newest first; content ids are post ids + 10000.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp", application = android.app.Application::class)
class CatalogJobsTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val list = "catalog_list"

    private fun shown(tag: String) = rule.waitFor { rule.hasTag(tag) }

    @Test
    fun feedPagesJumpsOpensAndBookmarks() {
        val vm = rule.vm()
        // The first page holds ten of the twelve posts, hence two pages.
        rule.waitFor { vm.catalogContent.value.size == 10 && vm.totalPages.value == 2 }
        rule.scrollTo(list, "post_card_10110")

        rule.feedEnd("page_2").performClick()
        // Page 2 must end up holding only the two remaining posts, 10111 and 10112, with loading
        // finished.
        rule.waitFor { vm.currentPage.value == 2 && !vm.isSyncing.value && vm.catalogContent.value.map { it.id } == listOf(10111, 10112) }
        rule.scrollTo(list, "post_card_10112")

        // The jump field and button take the user back to page 1, which again holds ten posts.
        rule.feedEnd("pagination_jump_input").performTextInput("1")
        rule.onNodeWithTag("pagination_jump_button").performClick()
        rule.waitFor { vm.currentPage.value == 1 && !vm.isSyncing.value && vm.catalogContent.value.size == 10 }

        // Bookmarking needs a signed-in user, so sign-in comes before the bookmark click.
        rule.signIn()
        rule.scrollTo(list, "post_bookmark_10102").performClick()
        rule.waitFor { 10102 in vm.favoriteContentIds.value }
        // Tapping the card opens details for that id and loads its details row.
        rule.onNodeWithTag("post_card_10102").performClick()
        rule.waitFor { vm.currentScreen.value == Screen.Details(10102) && vm.selectedContentDetails.value?.id == 10102 }
    }

    @Test
    fun searchShowsResultsThenEmptyStateAndClears() {
        val vm = rule.vm()
        rule.waitFor { vm.catalogContent.value.size == 10 }
        rule.onNodeWithTag("catalog_search_input").performTextInput("Kyoto")
        rule.onNodeWithTag("catalog_search_input").performImeAction()
        // Until the search's own request starts, the feed's page may still be shown: wait for the result itself.
        rule.waitFor { vm.appliedSearchQuery.value == "Kyoto" && !vm.isSyncing.value && vm.catalogContent.value.map { it.id } == listOf(10110) }
        shown("post_card_10110")
        // A request in flight (the stand-in answers before a frame is drawn): the spinner replaces the results.
        rule.runOnUiThread { vm.isSyncing.value = true }
        // While isSyncing is true, the spinner tag is present and the result card is gone; the
        // flag is reset before the next search.
        rule.waitFor { rule.hasTag("search_loading") && !rule.hasTag("post_card_10110") }
        rule.runOnUiThread { vm.isSyncing.value = false }

        // A query with no match shows the empty-state node.
        rule.onNodeWithTag("catalog_search_input").performTextReplacement("ناموجود")
        rule.onNodeWithTag("catalog_search_input").performImeAction()
        shown("search_empty")

        // Clearing the filter drops the query and reloads the ten-post first page, after which the
        // daily suggestion section is shown.
        rule.onNodeWithTag("catalog_filter_clear").performClick()
        rule.waitFor { vm.appliedSearchQuery.value.isEmpty() && vm.catalogContent.value.size == 10 }
        shown("daily_suggested_section")
    }

    @Test
    fun dailyPickOpensItsTitle() {
        val vm = rule.vm()
        rule.waitTag("daily_suggested_section")
        // The pick is read from the view model once its section shows, so the expected id is
        // whatever was picked in this run.
        val post = vm.dailySuggestedPost.value!!
        rule.onNodeWithTag("daily_suggested_open").performClick()
        rule.waitFor { vm.currentScreen.value == Screen.Details(post.id) }
    }

    @Test
    fun trendingRowsAndExclusivesOpenTitles() {
        val vm = rule.vm()
        rule.scrollTo(list, "trending_row_korea")
        // The China and Japan trending lists must fill before their row is reached.
        rule.waitFor { vm.trendingChina.value.isNotEmpty() && vm.trendingJapan.value.isNotEmpty() }
        rule.scrollTo(list, "trending_row_japan")
        // Exclusives come from the top-posts endpoint (most viewed first).
        rule.scrollTo(list, "exclusive_row")
        rule.waitTag("exclusive_card_10109")
        rule.onNodeWithTag("exclusive_card_10109").performClick()
        rule.waitFor { vm.currentScreen.value == Screen.Details(10109) }
    }

    @Test
    fun comingSoonShowsCountdownAndWishlists() {
        val vm = rule.vm()
        rule.signIn()
        rule.waitFor { vm.comingSoonContents.value.any { it.id == 10105 } }
        rule.scrollTo(list, "coming_soon_row")
        // The countdown tag appears once the coming-soon list includes post 105.
        rule.waitTag("coming_soon_countdown_10105")
        // "شروع پخش: 20 روز دیگر" on the stand-in post: 20 days left.
        val badge = vm.comingSoonContents.value.first { it.id == 10105 }.let {
            // The expected badge is computed by ComingSoonUtils from the post's lastUpdatedEpisode
            // text and year, so the card's text can be matched against it.
            ComingSoonUtils.calculateCountdown(it.lastUpdatedEpisode, it.year)
        }
        assertEquals(20L, badge.daysRemaining)
        // The match is on a substring because the card holds more text than the badge.
        rule.onNodeWithTag("coming_soon_card_10105").assertTextContains(badge.badgeText, substring = true)
        // Wishlisting works here because the user signed in at the start of the test.
        rule.onNodeWithTag("coming_soon_wishlist_10105").performClick()
        rule.waitFor { 10105 in vm.favoriteContentIds.value }
    }

    @Test
    fun broadcastScheduleOpensPostByItsUrl() {
        val vm = rule.vm()
        rule.waitFor { vm.broadcastSchedule.value.isNotEmpty() }
        val day = vm.broadcastSchedule.value.first()
        // The first schedule day must carry this name and exactly one entry, whose URL forms the
        // card tag; tapping the card resolves that URL to content 10101.
        assertEquals("شنبه", day.dayName)
        val item = day.items.single()
        rule.scrollTo(list, "broadcast_card_${item.url}").performClick()
        rule.waitFor { vm.currentScreen.value == Screen.Details(10101) }
    }

    @Test
    fun latestCommentsSheetOpensThePostCommentHighlighted() {
        val vm = rule.vm()
        // Seven recent comments are expected from the site.
        rule.waitFor { vm.latestSiteComments.value.size == 7 }
        rule.scrollTo(list, "latest_comments_all").performClick()
        rule.waitTag("latest_comments_sheet")
        // The sheet scrolls on its own, so the target is scrolled into view inside it before the
        // click.
        rule.onNodeWithTag("latest_comments_sheet").performScrollToNode(hasTestTag("full_comment_504"))
        rule.onNodeWithTag("full_comment_504").performClick()
        // The details screen opens for content 10104 on tab 2, the comments tab that open(tab = 2)
        // uses in the details tests, with comment 504 highlighted.
        rule.waitFor { vm.currentScreen.value == Screen.Details(10104, 2, 504) }
    }
}
