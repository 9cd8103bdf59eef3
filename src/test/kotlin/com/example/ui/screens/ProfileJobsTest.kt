/*
 * Drives MainActivity's profile tab end to end under Robolectric, one job per test: signing in and
 * out, the unpaid subscription and its payment web view, removing wishlist and history entries,
 * downloaded songs, the download queue, settings and the admin editor. Each test reaches the tab
 * through the bottom bar with openProfile and acts on tagged nodes. It then waits with waitFor
 * until the activity's AppViewModel state, the database or the file system reflects the action.
 * CleanAppState's wipe runs before the activity starts, and its after step waits up to 30 seconds
 * for the download engine's coroutines. Files that a tab should list are written under filesDir or
 * the download dir before the tab opens.
 */
package com.example.ui.screens

import android.content.Intent
import android.os.Environment
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.media3.common.util.UnstableApi
import com.example.MainActivity
import com.example.data.DownloadEntity
import com.example.data.UserEntity
import com.example.ui.Screen
import com.example.utils.DownloadManagerEngine
import com.example.utils.VideoCacheManager
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

/**
 * The profile tab's jobs, run in MainActivity (bottom bar → profile) against the stand-in sign-in
 * and billing site (users sara/sara1234 and admin/admin1234; billing always unpaid).
 */
// A tall screen, so that the cards below the profile header are on screen and take clicks.
@Config(qualifiers = "w411dp-h1600dp")
@RunWith(RobolectricTestRunner::class)
class ProfileJobsTest {
    /**
     * Order 0 makes this rule the outer one. Its database wipe runs before the order 1 rule
     * launches the activity, and its after step runs only once the activity rule has finished.
     */
    @get:Rule(order = 0)
    val clean = CleanAppState()

    /**
     * A fresh MainActivity is launched for each test, and the tests reach its view model through
     * vm().
     */
    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Precondition: nav_profile is on screen. A null tab keeps whichever tab the profile screen
     * opens on. A name such as "songs" becomes the tag profile_tab_songs, which is scrolled into
     * view and clicked.
     */
    private fun openProfile(tab: String? = null) {
        rule.onNodeWithTag("nav_profile").performClick()
        rule.waitTag("profile_screen")
        if (tab != null) rule.onNodeWithTag("profile_tab_$tab").performScrollTo().performClick()
    }

    /**
     * Substring matching counts a message as shown even when it is part of a longer text. The
     * check does not wait, so callers wrap it in waitFor.
     */
    private fun shows(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /**
     * Both fields are replaced rather than appended to, so a retry after a refused password does
     * not keep the wrong text in the field.
     */
    private fun typeLogin(user: String, password: String) {
        rule.onNodeWithTag("login_username").performTextReplacement(user)
        rule.onNodeWithTag("login_password").performTextReplacement(password)
        rule.onNodeWithTag("login_button").performClick()
    }

    @Test
    fun signInRefusesEmptyAndWrongThenSignsInAndOut() {
        val vm = rule.vm()
        openProfile()
        // With both fields still empty, the click must yield the empty-fields message before any
        // credentials are typed.
        rule.onNodeWithTag("login_button").performClick()
        rule.waitFor { shows("نام کاربری و رمز عبور را وارد کنید.") }

        typeLogin("sara", "wrong-pass")
        rule.waitFor { shows("نام کاربری یا رمز عبور اشتباه است.") }
        // A refused sign-in must leave no current user behind.
        assertEquals(null, vm.currentUser.value)

        typeLogin("sara", "sara1234")
        rule.waitTag("user_card")
        assertEquals("sara", vm.currentUser.value?.username)

        // Signing out must both clear the user and send the app back to the Catalog screen.
        rule.onNodeWithTag("logout_button").performClick()
        rule.waitFor { vm.currentUser.value == null && vm.currentScreen.value == Screen.Catalog }
    }

    @Test
    fun subscriptionReadsUnpaidPlansOpenPaymentAndPanel() {
        val vm = rule.vm()
        openProfile()
        typeLogin("sara", "sara1234")
        rule.waitTag("user_card")
        // For this account the billing side reports nothing paid. After the refresh, the screen
        // shows the no-subscription line, remaining days are 0, and there is no last purchase and
        // no paid transaction.
        rule.onNodeWithTag("subscription_refresh").performClick()
        rule.waitFor { shows("اشتراک فعالی ندارید") }
        assertEquals(0, vm.currentUser.value?.subscriptionDaysRemaining)
        assertEquals(null, vm.lastPurchasedSubscription.value)
        assertTrue(vm.userRecentTransactions.value.none { it.isPaid })

        // The plan buttons lie below the fold of profile_account_list, so plan_buy_1 has to be
        // scrolled into composition before it can be clicked.
        rule.onNodeWithTag("profile_account_list").performScrollToNode(hasTestTag("plan_buy_1"))
        rule.onNodeWithTag("plan_buy_1").performClick()
        // Buying plan 1 yields a payment state whose url contains the gateway send path and whose
        // planId is 1, shown in the payment web view modal.
        rule.waitFor { vm.activePaymentState.value != null }
        assertTrue(vm.activePaymentState.value!!.url.contains("/gateway/send/"))
        assertEquals(1, vm.activePaymentState.value!!.planId)
        rule.waitTag("payment_webview_modal")
        // The web view is closed on the UI thread before the panel button is tried.
        rule.runOnUiThread { vm.closePaymentWebView() }

        rule.onNodeWithTag("profile_account_list").performScrollToNode(hasTestTag("open_user_panel"))
        rule.onNodeWithTag("open_user_panel").performClick()
        // The user panel reuses activePaymentState with a fixed dashboard url and a null planId;
        // the null planId is what tells it apart from a plan purchase.
        rule.waitFor { vm.activePaymentState.value?.url == "https://prdl.ir/panel/dashboard" }
        assertEquals(null, vm.activePaymentState.value!!.planId)
    }

    @Test
    fun wishlistAndWatchHistoryWithRemoval() {
        val vm = rule.vm()
        // The user is signed in before bookmarking, because the wishlist tab asks for a login when
        // signed out.
        rule.signIn()
        rule.waitFor { vm.catalogContent.value.isNotEmpty() }
        // Bookmarking title 10102 from the catalog list is what puts it on the wishlist.
        rule.scrollTo("catalog_list", "post_bookmark_10102").performClick()
        rule.waitFor { 10102 in vm.favoriteContentIds.value }
        // Progress for title 10103 is saved straight through the view model, so the history tab
        // has an entry without playing anything.
        rule.runOnUiThread { vm.savePlaybackProgress(10103, 0, 125_000) }

        openProfile("wishlist")
        rule.waitTag("wishlist_item_10102")
        rule.onNodeWithTag("wishlist_remove_10102").performClick()
        // Removal must clear the id from favoriteContentIds and also drop the row from the screen.
        rule.waitFor { 10102 !in vm.favoriteContentIds.value && !rule.hasTag("wishlist_item_10102") }

        rule.onNodeWithTag("profile_tab_history").performScrollTo().performClick()
        rule.waitFor { vm.recentWatched.value.any { it.progress.contentId == 10103 } }
        // History rows are tagged by the progress row's own id, not by the content id, so that id
        // is read from recentWatched first.
        val progressId = vm.recentWatched.value.first { it.progress.contentId == 10103 }.progress.id
        rule.waitTag("history_item_$progressId")
        rule.onNodeWithTag("history_remove_$progressId").performClick()
        rule.waitFor { vm.recentWatched.value.none { it.progress.id == progressId } && !rule.hasTag("history_item_$progressId") }
    }

    @OptIn(UnstableApi::class)
    @Test
    fun downloadedSongsPlayAllAndDelete() {
        // Robolectric's MediaPlayer needs media info for every data source it is given. Here each
        // source gets a 30 000 ms length and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider { _: DataSource -> ShadowMediaPlayer.MediaInfo(30_000, 0) }
        // The songs tab is expected to list the mp3 files in this ost_10101 folder. Two files of
        // 4096 and 2048 bytes give two rows, tagged by file name.
        val dir = File(clean.app.filesDir, "ost_10101").apply { mkdirs() }
        val first = File(dir, "Song_One.mp3").apply { writeBytes(ByteArray(4096)) }
        File(dir, "Song_Two.mp3").writeBytes(ByteArray(2048))
        val vm = rule.vm()
        openProfile("songs")
        // Waiting for Song_Two's row ensures the folder has been read before play all is pressed.
        rule.waitTag("song_item_Song_Two.mp3")
        rule.onNodeWithTag("songs_play_all").performClick()
        rule.waitFor { vm.currentScreen.value == Screen.OSTPlayer }
        // Play all builds one album from the downloaded songs, here 2 tracks.
        assertEquals(2, vm.currentOstAlbum.value?.tracks?.size)

        // Playing switched to the player screen, so the profile tab has to be opened again.
        openProfile("songs")
        rule.waitTag("song_delete_Song_One.mp3")
        rule.onNodeWithTag("song_delete_Song_One.mp3").performClick()
        rule.waitTag("song_delete_confirm")
        rule.onNodeWithTag("song_delete_confirm").performClick()
        // Titles drop the .mp3 extension and turn underscores into spaces (Song_Two.mp3 → Song
        // Two). After deletion the file is gone from disk and only that song remains.
        rule.waitFor { !first.exists() && vm.downloadedSongs.value.map { it.title } == listOf("Song Two") }
    }

    @Test
    fun downloadQueuePauseStartOpenAndDelete() {
        // On a device Downloads lies under the external storage root that file_paths.xml's external-path shares;
        // Robolectric keeps the two in separate temp folders, so the test gives it the device's layout.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath())
        // The rows are inserted through the engine's own DAO, the one whose allDownloadsFlow the
        // test reads back.
        val engine = DownloadManagerEngine.getInstance(clean.app)
        val dir = engine.getDownloadDir()
        // The finished row points at a 2048-byte file already in the download dir, with matching
        // byte counts. The second row is at 10 of 100 bytes with a remote url, so resuming it
        // really fetches the file.
        val done = File(dir, "Moon.Garden.E01.mp4").apply { writeBytes(ByteArray(2048)) }
        val url = "https://commondatastorage.googleapis.com/gtv-videos-bucket/sample/ForBiggerBlazes.mp4"
        runBlocking {
            engine.downloadDao.insertDownloads(listOf(
                DownloadEntity(contentTitle = "Moon Garden", episodeTitle = "قسمت 1", quality = "720p", url = "https://prdl.ir/dl/e1.mp4",
                    localFilePath = done.absolutePath, status = "COMPLETED", downloadedBytes = 2048, totalBytes = 2048),
                DownloadEntity(contentTitle = "Moon Garden", episodeTitle = "قسمت 2", quality = "720p", url = url,
                    localFilePath = File(dir, "ForBiggerBlazes.mp4").absolutePath, status = "DOWNLOADING", downloadedBytes = 10, totalBytes = 100)
            ))
        }
        // Reads the list once from the flow and finds the row by url. It returns null once the row
        // is deleted, which the last wait relies on.
        fun row(u: String) = runBlocking { engine.allDownloadsFlow.first().firstOrNull { it.url == u } }
        val doneId = row("https://prdl.ir/dl/e1.mp4")!!.id
        val runningId = row(url)!!.id

        openProfile("downloads")
        rule.waitTag("dl_item_$runningId")
        // Pause all must move the running row to PAUSED. Start all then resumes it, and the wait
        // lasts until the file is fetched and the row is marked COMPLETED.
        rule.onNodeWithTag("dl_pause_all").performClick()
        rule.waitFor { row(url)?.status == "PAUSED" }
        rule.onNodeWithTag("dl_start_all").performClick()
        rule.waitFor { row(url)?.status == "COMPLETED" }
        assertTrue(File(dir, "ForBiggerBlazes.mp4").length() > 0)

        // Opening a finished row starts an ACTION_VIEW intent with a content uri. The uri's path
        // is the provider's downloads name plus the file's path below external storage,
        // Download/Moon.Garden.E01.mp4, which matches only because of the storage layout set
        // above.
        rule.scrollTo("download_manager_list", "dl_open_$doneId").performClick()
        val opened = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("content://com.example.fileprovider/downloads/Download/Moon.Garden.E01.mp4", opened.dataString)

        // Delete asks first. Only after dl_delete_confirm must the row leave the table and the
        // file leave the disk.
        rule.onNodeWithTag("download_manager_list").performScrollToNode(hasTestTag("dl_delete_$doneId"))
        rule.onNodeWithTag("dl_delete_$doneId").performClick()
        rule.onNodeWithTag("dl_delete_confirm").performClick()
        rule.waitFor { row("https://prdl.ir/dl/e1.mp4") == null && !done.exists() }
    }

    @Test
    fun themeModeClearingAndUpdateCheck() {
        val vm = rule.vm()
        val engine = DownloadManagerEngine.getInstance(clean.app)
        // A paused row is inserted so that clear_downloads has something to remove.
        runBlocking { engine.downloadDao.insertDownloads(listOf(DownloadEntity(contentTitle = "T", episodeTitle = "E", quality = "480p", url = "https://x.example/a.mp4", status = "PAUSED"))) }
        openProfile("settings")
        // The toggle must change the mode, and the title of the new mode must then appear on
        // screen.
        val before = vm.themeMode.value
        rule.onNodeWithTag("theme_mode_toggle").performClick()
        rule.waitFor { vm.themeMode.value != before && shows(vm.themeMode.value.title) }

        // A 16-byte chunk is written into the video cache dir; clearing the cache must delete it.
        val cached = File(VideoCacheManager.getCacheDir(clean.app), "chunk.bin").apply { writeBytes(ByteArray(16)) }
        rule.onNodeWithTag("clear_video_cache").performClick()
        rule.waitFor { !cached.exists() }
        rule.onNodeWithTag("clear_downloads").performClick()
        // Clearing downloads must leave the download table empty, paused rows included.
        rule.waitFor { runBlocking { engine.allDownloadsFlow.first().isEmpty() } }
        rule.onNodeWithTag("check_update").performClick()
        // The stand-in's update answer has the app's own version: no dialog, the manual check says so.
        rule.waitFor { ShadowToast.getTextOfLatestToast() == "شما از جدیدترین نسخه برنامه (نسخه 2.1) استفاده می‌کنید." }
        assertTrue(!rule.hasTag("app_update_modal"))
    }

    @Test
    fun adminAddsEditsAndDeletesGenresContentsAndEpisodes() {
        val vm = rule.vm()
        // No server answer makes a user admin: the stored user is marked so before it signs in.
        runBlocking { vm.repository.registerUser(UserEntity(username = "admin", password = "", isAdmin = true)) }
        rule.signIn("admin", "admin1234")
        // Waits until the stored admin flag reaches the current user before the admin tab is
        // opened.
        rule.waitFor { vm.currentUser.value?.isAdmin == true }
        openProfile("admin")
        val list = "profile_admin_list"
        // The bottom bar floats over the list's lower edge, where a scrolled-to button may sit: click through its action.
        // A row that the database has may reach the list a frame later: wait until the list scrolls to it.
        // A timeout names the last reason the list could not scroll to the row.
        fun reach(tag: String) {
            var last: Throwable? = null
            try {
                // runCatching turns a failed scroll into false, so waitFor keeps retrying for up
                // to 60 s instead of failing on the first miss.
                rule.waitFor(60_000) { runCatching { rule.scrollTo(list, tag) }.onFailure { last = it }.isSuccess }
            } catch (e: ComposeTimeoutException) {
                throw AssertionError("$tag not reached: $last", e)
            }
        }
        fun click(tag: String) {
            reach(tag)
            rule.onNodeWithTag(tag).performSemanticsAction(SemanticsActions.OnClick)
        }

        // One name field and one save button serve both adding and editing. The edit button for a
        // genre loads that genre into the form, and saving then renames it under the same id.
        rule.scrollTo(list, "admin_genre_name").performTextInput("ملودرام")
        click("admin_genre_save")
        rule.waitFor { vm.allGenres.value.any { it.name == "ملودرام" } }
        val genre = vm.allGenres.value.first { it.name == "ملودرام" }
        click("admin_genre_edit_${genre.id}")
        rule.scrollTo(list, "admin_genre_name").performTextReplacement("ملودرام تاریخی")
        click("admin_genre_save")
        rule.waitFor { vm.allGenres.value.any { it.id == genre.id && it.name == "ملودرام تاریخی" } }

        // A new title is made as a movie, with a title and three pasted episode links.
        click("admin_content_new")
        click("admin_type_movie")
        rule.scrollTo(list, "admin_field_title").performTextInput("فیلم آزمایشی")
        // Pasted links keep a sort key as episodeNumber (season × 100000 + episode × 100); the row shows the episode's number.
        rule.scrollTo(list, "admin_field_rawLinks").performTextInput((1..3).joinToString("\n") { "https://prdl.ir/dl/series/Del.Test/Del.Test.S01E0$it.720p.WEB-DL.mp4" })
        click("admin_content_save")
        val contents = { runBlocking { vm.repository.allContent.first() } }
        rule.waitFor { contents().any { it.title == "فیلم آزمایشی" } }
        val added = contents().first { it.title == "فیلم آزمایشی" }
        // Choosing the movie type stores contentType MOVIE, even though the pasted links name a
        // season and episodes.
        assertEquals("MOVIE", added.contentType)

        click("admin_content_edit_${added.id}")
        rule.scrollTo(list, "admin_field_title").performTextReplacement("فیلم ویرایش شده")
        click("admin_content_save")
        rule.waitFor { contents().any { it.id == added.id && it.title == "فیلم ویرایش شده" } }
        // The first pasted link, S01E01, gets episodeNumber 1 × 100000 + 1 × 100 = 100100, yet its
        // row reads "1. قسمت 1".
        val pasted = { runBlocking { vm.repository.getEpisodesForContent(added.id) }.firstOrNull { it.episodeNumber == 100100 } }
        rule.waitFor { pasted() != null }
        val pastedTag = "admin_episode_${pasted()!!.id}"
        reach(pastedTag)
        rule.onNodeWithTag(pastedTag).assertTextEquals("1. قسمت 1")

        // Field 0 takes the episode number and field 1 its title, so the new episode is looked up
        // by number 2 and that title.
        rule.scrollTo(list, "admin_episode_field_0").performTextInput("2")
        rule.scrollTo(list, "admin_episode_field_1").performTextInput("قسمت دوم")
        click("admin_episode_add")
        val episode = { runBlocking { vm.repository.getEpisodesForContent(added.id) }.firstOrNull { it.episodeNumber == 2 && it.title == "قسمت دوم" } }
        rule.waitFor { episode()?.let { rule.hasTag("admin_episode_${it.id}") } == true }

        // Deletes, each after the confirm dialog: an episode, the title (with the episode it still has), the genre
        fun delete(tag: String) {
            click(tag)
            rule.onNodeWithTag("admin_delete_confirm").performClick()
        }
        val episodeId = episode()!!.id
        // After confirmation, the episode must leave both the database and the list.
        delete("admin_episode_delete_$episodeId")
        rule.waitFor { episode() == null && !rule.hasTag("admin_episode_$episodeId") }
        // A third episode, given only a title, means the title still has an episode when it is
        // deleted.
        rule.scrollTo(list, "admin_episode_field_1").performTextInput("قسمت سوم")
        click("admin_episode_add")
        rule.waitFor { runBlocking { vm.repository.getEpisodesForContent(added.id) }.any { it.title == "قسمت سوم" } }
        delete("admin_content_delete_${added.id}")
        rule.waitFor { contents().none { it.id == added.id } && !rule.hasTag("admin_content_edit_${added.id}") }
        // Deleting the title removes its episodes along with it.
        assertTrue(runBlocking { vm.repository.getEpisodesForContent(added.id) }.isEmpty())
        delete("admin_genre_delete_${genre.id}")
        // The genre goes last, and its edit button must leave the screen as well.
        rule.waitFor { vm.allGenres.value.none { it.id == genre.id } && !rule.hasTag("admin_genre_edit_${genre.id}") }
    }
}
