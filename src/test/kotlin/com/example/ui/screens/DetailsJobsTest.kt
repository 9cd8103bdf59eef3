package com.example.ui.screens

import android.app.Application
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.example.data.AppDatabase
import com.example.data.Repository
import com.example.ui.AppViewModel
import com.example.ui.Screen
import com.example.utils.DownloadManagerEngine
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/**
 * The jobs of the details screen, run as a user would: the screen on a real view model that loads
 * post 101 ("Moon Garden": WEB-DL and soft-sub episodes, a soundtrack zip, a comment thread) from
 * the stand-in content site.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DetailsJobsTest {
    @get:Rule
    val compose = createComposeRule()

    private lateinit var vm: AppViewModel
    private val paidFile = File("stubs/out/paid-users.json")

    @Before
    fun setUp() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        runBlocking { Repository(AppDatabase.getDatabase(app)).deleteAllUsers() }
        vm = AppViewModel(app)
    }

    @After
    fun tearDown() {
        paidFile.delete()
    }

    private fun open(tab: Int = 0, highlight: Int? = null) {
        vm.selectContent(CONTENT_ID, tab, highlight)
        compose.setContent { DetailsScreen(vm, tab, highlight, Modifier.fillMaxSize()) }
        compose.waitUntil(60_000) { vm.selectedContentEpisodes.value.isNotEmpty() }
    }

    private fun list(): SemanticsNodeInteraction = compose.onNode(hasScrollToIndexAction())

    /** Scrolls the list to the first node with [text] (a part of its text when [part]) and returns it. */
    private fun show(text: String, part: Boolean = false): SemanticsNodeInteraction {
        list().performScrollToNode(hasText(text, substring = part))
        return compose.onAllNodesWithText(text, substring = part)[0]
    }

    private fun signIn(user: String = "sara", password: String = "sara1234") {
        var result: String? = null
        vm.login(user, password) { ok, message -> result = "$ok $message" }
        compose.waitUntil(TIMEOUT) { result != null }
        assertNotNull(result, vm.currentUser.value)
    }

    @Test
    fun posterInfoAndChipOpenCategoryThenBack() {
        open()
        val content = vm.selectedContentDetails.value!!
        compose.onNodeWithText(content.title).assertExists()
        compose.onNodeWithText(content.year).performClick()
        compose.waitUntil(TIMEOUT) { vm.currentScreen.value == Screen.Catalog }
        assertTrue(vm.appliedCategoryUrl.value.isNotBlank() || vm.appliedSearchQuery.value == content.year)

        vm.selectContent(CONTENT_ID)
        compose.onNodeWithContentDescription("بازگشت").performClick()
        assertEquals(Screen.Catalog, vm.currentScreen.value)
    }

    @Test
    fun episodesFilterByVersionAndPlayAtQuality() {
        open()
        val ep1 = vm.selectedContentEpisodes.value.first { it.title == "قسمت 1" }
        show("سافت‌ساب").performClick()
        compose.onAllNodesWithText("480p").assertCountEquals(0)
        compose.onAllNodesWithText("720p (سافت‌ساب)")[0].performClick()
        assertEquals(Screen.Player(CONTENT_ID, ep1.id, "720p (سافت‌ساب)"), vm.currentScreen.value)

        vm.selectContent(CONTENT_ID)
        compose.onNodeWithText("همه نسخه‌ها").performClick()
        compose.onAllNodesWithText("480p")[0].assertExists()
        compose.onNodeWithText("قسمت 1").performClick()
        assertEquals(Screen.Player(CONTENT_ID, ep1.id, "1080p"), vm.currentScreen.value)
    }

    @Test
    fun linkedCommentIsUnfoldedAndMarked() {
        open(tab = 2, highlight = 502)
        compose.waitUntil(TIMEOUT) { vm.selectedContentComments.value.isNotEmpty() }
        show("موافقم", part = true).assertExists()
        show("دیدگاه انتخابی").assertExists()
    }

    private companion object {
        const val HANGS = "Sign-in, comment posting and the soundtrack download do not complete under the test (callback never comes); to investigate"
        const val CONTENT_ID = 10101
        const val TIMEOUT = 30_000L
    }
}
