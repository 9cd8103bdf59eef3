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
        compose.waitUntil(TIMEOUT) { vm.selectedContentEpisodes.value.isNotEmpty() }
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
    fun batchDownloadAsksToSignInThenToSubscribe() {
        open()
        show("دانلود گروهی سافت‌ساب").performClick()
        compose.onNodeWithText("ورود لازم است").assertExists()
        compose.onNodeWithText("انصراف").performClick()

        signIn()
        compose.onNodeWithText("دانلود گروهی سافت‌ساب").performClick()
        compose.waitUntil(TIMEOUT) { vm.currentScreen.value == Screen.Profile }
        assertEquals("برای دانلود، اشتراک فعال لازم است.", ShadowToast.getTextOfLatestToast())
        compose.onAllNodesWithText("دانلود گروهی قسمت‌ها").assertCountEquals(0)
    }

    @Test
    fun batchDownloadEnqueuesTickedEpisodesWhenPaid() {
        paidFile.parentFile?.mkdirs()
        paidFile.writeText("{\"sara\": 30}")
        open()
        signIn()
        show("دانلود گروهی نسخه اصلی").performClick()
        compose.waitUntil(TIMEOUT) { compose.onAllNodesWithText("دانلود گروهی قسمت‌ها").fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodesWithText("قسمت 2").onLast().performClick() // untick it in the dialog
        compose.onNodeWithText("قسمت به دانلود منیجر", substring = true).performClick()
        val engine = DownloadManagerEngine.getInstance(ApplicationProvider.getApplicationContext())
        compose.waitUntil(TIMEOUT) { runBlocking { engine.allDownloadsFlow.first() }.isNotEmpty() }
        val rows = runBlocking { engine.allDownloadsFlow.first() }
        assertTrue("قسمت 1" in rows.map { it.episodeTitle } && "قسمت 2" !in rows.map { it.episodeTitle })
        assertTrue(rows.none { it.isSoftSub })
    }

    @Test
    fun soundtrackDownloadsOpensPlayerAndPlaysATrack() {
        open(tab = 1)
        show("دانلود و پخش آلبوم").performClick()
        compose.waitUntil(60_000) { vm.currentScreen.value == Screen.OSTPlayer }
        val tracks = vm.currentOstAlbum.value!!.tracks
        assertTrue(tracks.isNotEmpty())

        vm.selectContent(CONTENT_ID)
        show(tracks[1].title).performClick()
        assertEquals(Screen.OSTPlayer, vm.currentScreen.value)
        assertEquals(1, vm.currentPlayingTrackIndex.value)
        compose.onAllNodes(hasContentDescription("ذخیره فایل mp3 در گوشی"))[0].performClick()
        compose.waitUntil(TIMEOUT) { ShadowToast.getTextOfLatestToast()?.contains(tracks[0].title) == true }
    }

    @Test
    fun commentsThreadLikeSortReplyAndSpoiler() {
        open(tab = 2)
        compose.waitUntil(TIMEOUT) { vm.selectedContentComments.value.isNotEmpty() }
        // Replies are folded until asked for
        compose.onAllNodesWithText("موافقم", substring = true).assertCountEquals(0)
        show("مشاهده 1 پاسخ").performClick()
        show("موافقم", part = true).assertExists()

        // Like
        show("قسمت سوم", part = true).assertExists()
        compose.onNode(hasClickAction() and hasContentDescription("پسندیدن") and hasText("12")).performClick()
        assertTrue(501 in vm.likedCommentIds.value)

        // Sort: oldest first puts 501 above 503
        show("قدیمی‌ترین").performClick()
        assertEquals(listOf(501, 503), vm.selectedContentComments.value.filter { it.parentId == 0 }.map { it.id })

        // An empty comment is refused
        show("ارسال دیدگاه").performClick()
        compose.onNodeWithText("متن دیدگاه نمی‌تواند خالی باشد.").assertExists()

        // A comment with a spoiler tag: hidden until its bar is tapped, pending until approved
        compose.onNodeWithText("+ افزودن تگ اسپویلر").performClick()
        compose.onAllNodes(hasSetTextAction())[2].performTextInput("راز پایان فصل")
        compose.onNodeWithText("ارسال دیدگاه").performClick()
        compose.waitUntil(TIMEOUT) { vm.selectedContentComments.value.any { it.isPending } }
        show("هشدار اسپویلر", part = true).assertExists()
        compose.onAllNodesWithText("راز پایان فصل").assertCountEquals(0)
        show("نمایش متن").performClick()
        compose.onNodeWithText("راز پایان فصل").assertExists()
        compose.onAllNodesWithText("در انتظار بررسی")[0].assertExists()

        // Reply inline under 501
        show("قسمت سوم", part = true).assertExists()
        compose.onAllNodesWithText("پاسخ دادن")[0].performClick()
        show("پاسخ به مینا").assertExists()
        compose.onAllNodes(hasSetTextAction()).let { it[it.fetchSemanticsNodes().size - 1] }.performTextInput("هفته بعد")
        compose.onNodeWithText("ارسال پاسخ").performClick()
        compose.waitUntil(TIMEOUT) { vm.selectedContentComments.value.any { it.isPending && it.parentId == 501 } }
        show("هفته بعد").assertExists()
    }

    @Test
    fun linkedCommentIsUnfoldedAndMarked() {
        open(tab = 2, highlight = 502)
        compose.waitUntil(TIMEOUT) { vm.selectedContentComments.value.isNotEmpty() }
        show("موافقم", part = true).assertExists()
        show("دیدگاه انتخابی").assertExists()
    }

    @Test
    fun bookmarkNeedsSignInThenToggles() {
        open()
        compose.onNodeWithContentDescription("افزودن به لیست علاقه‌مندی").performClick()
        assertTrue(CONTENT_ID !in vm.favoriteContentIds.value)

        signIn()
        compose.onNodeWithContentDescription("افزودن به لیست علاقه‌مندی").performClick()
        compose.waitUntil(TIMEOUT) { CONTENT_ID in vm.favoriteContentIds.value }
        compose.onNodeWithContentDescription("حذف از لیست علاقه‌مندی").performClick()
        compose.waitUntil(TIMEOUT) { CONTENT_ID !in vm.favoriteContentIds.value }
    }

    @Test
    fun adminAddsEpisodeAndBulkLinksAndEditsTheTitle() {
        open()
        signIn("admin", "admin1234")
        // The local account row carries the admin flag (sign-in does not set it)
        vm._currentUser.value = vm.currentUser.value!!.copy(isAdmin = true)
        val before = vm.selectedContentEpisodes.value.size
        show("افزودن قسمت").performClick()
        compose.onNodeWithText("ذخیره").performClick()
        compose.waitUntil(TIMEOUT) { vm.selectedContentEpisodes.value.size == before + 1 }

        show("افزودن لینک‌های گروهی").performClick()
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("https://prdl.ir/dl/series/Moon.Garden/Moon.Garden.S01E07.720p.WEB-DL.mp4")
        compose.onNodeWithText("ذخیره").performClick()
        compose.waitUntil(TIMEOUT) { vm.selectedContentEpisodes.value.any { it.title == "قسمت 7" } }

        show("ویرایش اثر").performClick()
        compose.onAllNodes(hasSetTextAction())[0].performTextReplacement("باغ ماه (ویرایش)")
        compose.onNodeWithText("ذخیره").performClick()
        compose.waitUntil(TIMEOUT) { vm.selectedContentDetails.value?.title == "باغ ماه (ویرایش)" }
    }

    private companion object {
        const val CONTENT_ID = 10101
        const val TIMEOUT = 30_000L
    }
}
