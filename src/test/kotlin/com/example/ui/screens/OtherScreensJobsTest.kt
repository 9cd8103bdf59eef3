package com.example.ui.screens

import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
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
        rule.onNodeWithTag("post_card_10101").performTouchInput { swipeDown() }
        rule.waitFor { !vm.isSuggestedLoading.value && vm.suggestedContents.value.size == 4 }
        rule.onNodeWithTag("post_bookmark_10103").performClick()
        rule.waitFor { 10103 in vm.favoriteContentIds.value }
        rule.onNodeWithTag("post_card_10103").performClick()
        rule.waitFor { vm.currentScreen.value == Screen.Details(10103) }
    }

    @Test
    fun searchChecksEmptyQueryFindsAndFiltersByOrder() {
        val vm = rule.vm()
        rule.onNodeWithTag("nav_search").performClick()
        rule.onNodeWithTag("search_button").performClick()
        rule.waitTag("search_blank_hint")
        assertEquals("", vm.appliedSearchQuery.value)

        rule.onNodeWithTag("search_input").performTextInput("Moon")
        rule.onNodeWithTag("search_button").performClick()
        rule.waitFor { vm.appliedSearchQuery.value == "Moon" && !vm.isSyncing.value && vm.catalogContent.value.isNotEmpty() }
        rule.waitTag("post_card_10101")

        rule.onNodeWithTag("search_input").performTextReplacement("qqqq")
        rule.onNodeWithTag("search_button").performClick()
        rule.waitTag("search_empty")

        rule.onNodeWithTag("search_tab_1").performClick()
        rule.onNodeWithText("پربازدیدترین").performClick()
        rule.onNodeWithTag("advanced_search_button").performClick()
        // The filtered listing opens in the catalog.
        rule.waitFor { vm.appliedCategoryUrl.value == "https://catalog.example/?ord=views" && vm.currentScreen.value == Screen.Catalog }
        rule.waitFor { !vm.isSyncing.value && vm.catalogContent.value.size == 10 }
        rule.waitTag("post_card_10101")
    }
}
