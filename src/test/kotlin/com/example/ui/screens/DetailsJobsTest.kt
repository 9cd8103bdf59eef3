/*
 * Tests the details screen of one content item, id 10101 for post 101, inside MainActivity. It
 * covers the poster and chips, episode version filters and quality choice, batch downloads gated
 * on sign-in and subscription, the soundtrack album, comments with replies, likes, sorting,
 * spoilers and highlights, the bookmark and admin edits. Two rules run in order: CleanAppState
 * with extra database deletes first, then the activity, so each test starts from clean account,
 * download and comment state before the screen loads. Helpers open the item through the view
 * model, scroll the details list to a text, and pick text fields by their position on screen.
 */
package com.example.ui.screens

import android.app.Application
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.example.MainActivity
import com.example.data.AppDatabase
import com.example.data.UserEntity
import com.example.ui.Screen
import com.example.utils.DownloadManagerEngine
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

/**
 * The details screen's jobs, run in MainActivity against the stand-in content site: post 101
 * ("Moon Garden", content id 10101: episodes 1-3 in WEB-DL and soft-sub, a soundtrack zip, comments
 * 501 ← reply 502, and 503).
 */
// Narrow (a dialog with text fields never gets idle under Robolectric at wider widths) and tall, so that
// no target lies under the floating navigation bar.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h2000dp", application = android.app.Application::class)
class DetailsJobsTest {
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    /** Wipes what an earlier test left in the database: accounts, downloads, unsent comments, admin edits. */
    @get:Rule(order = 0)
    val clean = object : CleanAppState() {
        // runBlocking makes the deletes finish before the activity rule, which order 1 places
        // after this one, launches the app.
        override fun before() = runBlocking {
            super.before()
            val db = AppDatabase.getDatabase(app)
            // Unsent comments are stored under post id 101, while episodes and the content row use
            // CONTENT_ID; deleting the row and its episodes removes earlier admin edits.
            db.pendingCommentDao().deletePendingCommentsByIds(db.pendingCommentDao().getPendingCommentsForPost(101).map { it.id })
            db.episodeDao().deleteEpisodesForContent(CONTENT_ID)
            db.contentDao().deleteContentById(CONTENT_ID)
        }
    }

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * A JSON map from username to paid days, read by the test billing endpoint when the user signs
     * in; tearDown deletes it after every test, whether the test passed or failed.
     */
    private val paidFile = File("stubs/out/paid-users.json")

    @After
    fun tearDown() {
        paidFile.delete()
    }

    /**
     * Selects the content on the UI thread with an optional tab and highlighted comment id, then
     * waits for both episodes and a scrollable list, since show() needs that list.
     */
    private fun open(tab: Int = 0, highlight: Int? = null) {
        val vm = rule.vm()
        rule.runOnUiThread { vm.selectContent(CONTENT_ID, tab, highlight) }
        rule.waitFor { vm.selectedContentEpisodes.value.isNotEmpty() && rule.onAllNodes(hasScrollToIndexAction()).fetchSemanticsNodes().isNotEmpty() }
    }

    /** Scrolls the details list to the first node with [text] (a part of it when [part]) and returns it. */
    private fun show(text: String, part: Boolean = false): SemanticsNodeInteraction {
        // Scrolling first brings the target into the lazy list; the first match is returned
        // because the same text can appear more than once.
        rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(text, substring = part))
        return rule.onAllNodesWithText(text, substring = part)[0]
    }

    /**
     * Unlike show(), this does not scroll, so it only sees nodes that are composed right now.
     */
    private fun shows(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /**
     * Text fields are picked by position among all editable nodes, so callers depend on the order
     * in which the form lays them out.
     */
    private fun field(i: Int) = rule.onAllNodes(hasSetTextAction())[i]

    @Test
    fun posterInfoAndChipOpenCategoryThenBack() {
        val vm = rule.vm()
        open()
        val content = vm.selectedContentDetails.value!!
        rule.onNodeWithText(content.title).assertExists()
        // Tapping the year chip leads to the catalog with either a category URL or the year
        // applied as the search.
        rule.onNodeWithText(content.year).performClick()
        rule.waitFor { vm.currentScreen.value == Screen.Catalog }
        assertTrue(vm.appliedCategoryUrl.value.isNotBlank() || vm.appliedSearchQuery.value == content.year)

        open()
        // Back from details returns to the catalog underneath.
        rule.onNodeWithContentDescription("بازگشت").performClick()
        rule.waitFor { vm.currentScreen.value == Screen.Catalog }
    }

    @Test
    fun episodesFilterByVersionAndPlayAtQuality() {
        val vm = rule.vm()
        open()
        val ep1 = vm.selectedContentEpisodes.value.first { it.title == "قسمت 1" }
        // The soft-sub filter hides the 480p entries, so their absence shows that the filter took
        // effect.
        show("سافت‌ساب").performClick()
        rule.waitFor { !shows("480p") }
        show("720p (سافت‌ساب)").performClick()
        // Picking a quality opens the player for episode 1, with that label as its quality.
        rule.waitFor { vm.currentScreen.value == Screen.Player(CONTENT_ID, ep1.id, "720p (سافت‌ساب)") }

        open()
        show("همه نسخه‌ها").performClick()
        rule.waitFor { shows("480p") }
        // With all versions shown, tapping the episode row itself plays at 1080p.
        show("قسمت 1").performClick()
        rule.waitFor { vm.currentScreen.value == Screen.Player(CONTENT_ID, ep1.id, "1080p") }
    }

    @Test
    fun batchDownloadNeedsSignInAndSubscriptionThenEnqueuesTickedEpisodes() {
        val vm = rule.vm()
        open()
        // Signed out, the batch button shows a sign-in dialog, which the cancel button closes.
        show("دانلود گروهی سافت‌ساب").performClick()
        rule.onNodeWithText("ورود لازم است").assertExists()
        rule.onNodeWithText("انصراف").performClick()

        rule.signIn()
        // Signed in without a subscription, the same button sends the user to Profile with a
        // toast.
        show("دانلود گروهی سافت‌ساب").performClick()
        rule.waitFor { vm.currentScreen.value == Screen.Profile }
        assertEquals("برای دانلود، اشتراک فعال لازم است.", ShadowToast.getTextOfLatestToast())

        // The stand-in billing set to paid for sara; signing in again reads the days left.
        paidFile.writeText("{\"sara\": 30}")
        rule.runOnUiThread { vm.login("sara", "sara1234") { _, _ -> } }
        // Waiting for 30 days on the current user confirms the paid state before details are
        // opened again.
        rule.waitFor { vm.currentUser.value?.subscriptionDaysRemaining == 30 }
        open()
        show("دانلود گروهی نسخه اصلی").performClick()
        rule.waitFor { shows("دانلود گروهی قسمت‌ها") }
        paidFile.delete() // the stand-in is shared: paid no longer than needed
        // Matching inside the dialog keeps the clicks off the same labels in the list behind it;
        // 720p is chosen and episode 2 is unticked, leaving episodes 1 and 3, so the button offers
        // two.
        rule.onNode(hasText("720p") and hasAnyAncestor(isDialog())).performClick()
        rule.onNode(hasText("قسمت 2") and hasClickAction() and hasAnyAncestor(isDialog())).performClick()
        rule.onNodeWithText("افزودن 2 قسمت به دانلود منیجر").performClick()
        val engine = DownloadManagerEngine.getInstance(app)
        // The download list is polled until exactly two rows exist.
        rule.waitFor { runBlocking { engine.allDownloadsFlow.first() }.size == 2 }
        val rows = runBlocking { engine.allDownloadsFlow.first() }
        assertEquals(setOf("قسمت 1", "قسمت 3"), rows.map { it.episodeTitle }.toSet())
        // Each row is original-version 720p, so isSoftSub is false and the URL contains the 720p
        // WEB-DL part.
        assertTrue(rows.all { it.quality == "720p" && !it.isSoftSub && it.url.contains(".720p.WEB-DL") })
    }

    @Test
    fun soundtrackAlbumDownloadsPlaysATrackAndSavesOne() {
        // Every data source reports 30 seconds of audio with no preparation delay, so the shadow
        // player can prepare each track.
        ShadowMediaPlayer.setMediaInfoProvider { _: DataSource -> ShadowMediaPlayer.MediaInfo(30_000, 0) }
        val vm = rule.vm()
        rule.signIn() // the media host asks for the user's credentials
        open(tab = 1)
        // A track of the album not downloaded yet is saved straight from the media host
        show("دانلود و پخش آلبوم")
        // The first save button belongs to a track not downloaded yet; it saves the file from the
        // media host and shows the music-folder toast.
        rule.onAllNodes(hasContentDescription("ذخیره فایل mp3 در گوشی"))[0].performClick()
        rule.waitFor { ShadowToast.getTextOfLatestToast()?.endsWith("در پوشه موسیقی ذخیره شد.") == true }
        show("دانلود و پخش آلبوم").performClick()
        // Downloading the whole album can take long, hence the 60-second wait; it ends on the OST
        // player, with every track file non-empty.
        rule.waitFor(60_000) { vm.currentScreen.value == Screen.OSTPlayer }
        val tracks = vm.currentOstAlbum.value!!.tracks
        assertTrue(tracks.size > 1 && tracks.all { File(it.audioUrlOrPath).length() > 0 })

        open(tab = 1)
        // Tapping the second track's title plays index 1.
        show(tracks[1].title).performClick()
        rule.waitFor { vm.currentScreen.value == Screen.OSTPlayer && vm.currentPlayingTrackIndex.value == 1 }

        open(tab = 1)
        show(tracks[0].title)
        // The toast count is taken first, so an older toast with the same text cannot satisfy the
        // wait.
        val toasts = ShadowToast.shownToastCount()
        // Track 0 is stored locally by now; saving it shows a toast that names the track.
        rule.onAllNodes(hasContentDescription("ذخیره فایل mp3 در گوشی"))[0].performClick()
        rule.waitFor { ShadowToast.shownToastCount() > toasts && ShadowToast.getTextOfLatestToast() == "آهنگ «${tracks[0].title}» در پوشه موسیقی ذخیره شد." }
    }

    @Test
    fun commentsUnfoldRepliesLikeAndSort() {
        val vm = rule.vm()
        open(tab = 2)
        rule.waitFor { vm.selectedContentComments.value.size >= 3 }
        // Reply 502 starts folded away, so its text is absent until the show-replies button under
        // its parent is tapped.
        assertTrue(!shows("موافقم"))
        show("مشاهده 1 پاسخ").performClick()
        show("موافقم", part = true).assertExists()
        show("در پاسخ به مینا").assertExists() // 502 answers 501, by مینا

        val likes = vm.selectedContentComments.value.first { it.id == 501 }.likesCount
        show("قسمت سوم", part = true)
        // The like button is found by its label and current count; one tap adds 1 and switches the
        // label to unlike, and a second tap restores both.
        rule.onNode(hasClickAction() and hasContentDescription("پسندیدن") and hasText("$likes")).performClick()
        rule.waitFor { 501 in vm.likedCommentIds.value && rule.onAllNodes(hasContentDescription("لغو پسند") and hasText("${likes + 1}")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(hasClickAction() and hasContentDescription("لغو پسند")).performClick()
        rule.waitFor { 501 !in vm.likedCommentIds.value && rule.onAllNodes(hasContentDescription("پسندیدن") and hasText("$likes")).fetchSemanticsNodes().isNotEmpty() }

        show("قدیمی‌ترین").performClick()
        // Only top-level comments are compared: oldest puts 501 before 503, and newest reverses
        // them.
        rule.waitFor { vm.selectedContentComments.value.filter { it.parentId == 0 }.map { it.id } == listOf(501, 503) }
        show("جدیدترین").performClick()
        rule.waitFor { vm.selectedContentComments.value.filter { it.parentId == 0 }.map { it.id } == listOf(503, 501) }
    }

    @Test
    fun commentWithNameEmailAndSpoilerThenInlineReply() {
        val vm = rule.vm()
        open(tab = 2)
        rule.waitFor { vm.selectedContentComments.value.size >= 3 }
        show("ارسال دیدگاه").performClick()
        // An empty body is refused with a message and adds no pending comment.
        rule.waitFor { shows("متن دیدگاه نمی‌تواند خالی باشد.") }
        assertTrue(vm.selectedContentComments.value.none { it.isPending })

        // Fields 0 to 2 are name, email and body in on-screen order; the spoiler control puts the
        // tags into the body, and the text typed next lands between them, as the content check
        // shows.
        field(0).performTextInput("سارا")
        field(1).performTextInput("sara@example.com")
        show("افزودن تگ اسپویلر", part = true).performClick()
        field(2).performTextInput("راز پایان فصل")
        show("ارسال دیدگاه").performClick()
        rule.waitFor { vm.selectedContentComments.value.any { it.isPending && it.authorName == "سارا" } }
        assertTrue(vm.selectedContentComments.value.first { it.isPending }.content.contains("]راز پایان فصل[/spoiler]"))
        // The email is checked on the stored pending row for post 101.
        assertEquals("sara@example.com", runBlocking { AppDatabase.getDatabase(app).pendingCommentDao().getPendingCommentsForPost(101) }.single().authorEmail)
        // The spoiler text stays hidden behind a warning until the show-text button is tapped.
        show("هشدار اسپویلر", part = true).assertExists()
        assertTrue(!shows("راز پایان فصل"))
        show("نمایش متن").performClick()
        rule.waitFor { shows("راز پایان فصل") }

        // Newest first: the pending comment takes no actions, so the first reply button is 503's.
        rule.onAllNodesWithText("پاسخ دادن")[0].performClick()
        show("پاسخ به نگار").assertExists()
        val n = rule.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().size // the reply form's fields come last
        // The name, email and text fields of the reply form are the last three editable nodes.
        field(n - 3).performTextInput("سارا")
        field(n - 2).performTextInput("sara@example.com")
        field(n - 1).performTextInput("هفته بعد")
        show("ارسال پاسخ").performClick()
        // The reply stays pending under parent 503 and appears in the list.
        rule.waitFor { vm.selectedContentComments.value.any { it.isPending && it.parentId == 503 } }
        show("هفته بعد").assertExists()
    }

    @Test
    fun linkedCommentIsUnfoldedAndMarked() {
        // Opening with highlight 502 unfolds that reply without a tap and marks it as the selected
        // comment.
        open(tab = 2, highlight = 502)
        rule.waitFor { shows("موافقم") }
        show("دیدگاه انتخابی").assertExists()
    }

    @Test
    fun bookmarkNeedsSignInThenToggles() {
        val vm = rule.vm()
        open()
        // Signed out, the bookmark shows a sign-in toast and adds nothing.
        rule.onNodeWithContentDescription("افزودن به لیست علاقه‌مندی").performClick()
        rule.waitFor { ShadowToast.getTextOfLatestToast() == "ابتدا لاگین کنید" }
        assertTrue(CONTENT_ID !in vm.favoriteContentIds.value)

        rule.signIn()
        rule.onNodeWithContentDescription("افزودن به لیست علاقه‌مندی").performClick()
        rule.waitFor { CONTENT_ID in vm.favoriteContentIds.value }
        // Once favourited, the icon's label changes, so the removal click finds it under the other
        // label.
        rule.onNodeWithContentDescription("حذف از لیست علاقه‌مندی").performClick()
        rule.waitFor { CONTENT_ID !in vm.favoriteContentIds.value }
    }

    @Test
    fun adminAddsEpisodeAndBulkLinksAndEditsTheTitle() {
        val vm = rule.vm()
        // The admin flag lives on the local account row only; sign-in keeps it.
        runBlocking { vm.repository.registerUser(UserEntity(username = "admin", password = "", isAdmin = true)) }
        // Signing in under the admin name keeps the stored isAdmin flag, which is checked before
        // any admin control is used.
        rule.signIn("admin", "admin1234")
        assertTrue(vm.currentUser.value!!.isAdmin)
        open()
        val before = vm.selectedContentEpisodes.value.size
        show("افزودن قسمت").performClick()
        // Saving the add-episode dialog untouched creates the next number, the episode count plus
        // one, as the title.
        rule.onNodeWithText("ذخیره").performClick()
        rule.waitFor { vm.selectedContentEpisodes.value.any { it.title == "قسمت ${before + 1}" } }

        show("افزودن لینک‌های گروهی").performClick()
        // A bulk link with S01E07 in its file name yields episode 7, both in the title and through
        // getParsedEpisodeNumber.
        field(0).performTextInput("https://prdl.ir/dl/series/Moon.Garden/Moon.Garden.S01E07.720p.WEB-DL.mp4")
        rule.onNodeWithText("ذخیره").performClick()
        rule.waitFor { vm.selectedContentEpisodes.value.any { it.title == "قسمت 7" && it.getParsedEpisodeNumber() == 7 } }

        show("ویرایش اثر").performClick()
        // Replacing the first field renames the content; the new title must reach both the view
        // model and the screen.
        field(0).performTextReplacement("باغ ماه (ویرایش)")
        rule.onNodeWithText("ذخیره").performClick()
        rule.waitFor { vm.selectedContentDetails.value?.title == "باغ ماه (ویرایش)" && shows("باغ ماه (ویرایش)") }
    }

    private companion object {
        /**
         * Content id of post 101, which is the post id plus 10000; the cleanup rule and open()
         * both use it.
         */
        const val CONTENT_ID = 10101
    }
}
