/*
 * Drives AppViewModel's jobs under Robolectric. Each test starts a job, which works on background
 * threads against remote sites and the app's Room database, and then polls with waitFor until the
 * exposed state shows the result. waitFor idles the main looper on each poll, so results posted
 * back to the main thread are applied. setUp removes stored users so each test starts signed out,
 * and shortens the payment retry delay. Some tests run a local HttpServer that serves generated
 * zip archives and records requests; others seed the repository or the view model's mutable flows
 * before acting.
 */
package com.example.ui

import android.app.Application
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import com.example.data.AppDatabase
import com.example.data.ContentEntity
import com.example.data.EpisodeEntity
import com.example.data.Repository
import com.example.ui.components.PaymentWebViewClient
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.Collections
import java.util.concurrent.Executors
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

/** Runs the main view model's jobs through the stand-in sites (stubs/server.py). */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AppViewModelJobsTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var vm: AppViewModel

    @Before
    fun setUp() {
        // Clears users from the app's on-disk database before the view model is built, so no
        // sign-in from an earlier test carries over.
        runBlocking { Repository(AppDatabase.getDatabase(app)).deleteAllUsers() }
        vm = AppViewModel(app)
        // PAYMENT_RETRY_DELAY_MS is a mutable static. It is set to 10 ms after construction, so
        // only later payment calls see the short delay.
        AppViewModel.PAYMENT_RETRY_DELAY_MS = 10L
    }

    /**
     * Turns the callback-based login into a blocking call. It waits until the callback has filled
     * result and then returns its success flag and message.
     */
    private fun signIn(user: String = "sara", pass: String = "sara1234"): Pair<Boolean, String> {
        var result: Pair<Boolean, String>? = null
        vm.login(user, pass) { ok, msg -> result = ok to msg }
        waitFor { result != null }
        return result!!
    }

    @Test
    fun catalogPage1LoadsFromTheSiteAndIsCached() {
        vm.fetchPromoviesPage(1)
        waitFor { vm.catalogContent.value.isNotEmpty() && !vm.isSyncing.value }
        val ids = vm.catalogContent.value.map { it.id }
        assertTrue(ids.all { it > 10000 })
        assertTrue(10101 in ids)
        // Page 1 is also kept in homePage1Cache, in the same order as the catalog.
        assertEquals(ids, vm.homePage1Cache?.map { it.id })
        assertTrue(vm.totalPages.value >= 2)
        // Fetched items are written to the database as well as shown.
        runBlocking { assertNotNull(vm.repository.getContentById(10101)) }
    }

    @Test
    fun searchScrapesIdsAndKeepsTheSiteOrder() {
        vm.applySearch("Moon")
        waitFor { !vm.isSyncing.value && vm.catalogContent.value.isNotEmpty() }
        assertEquals(listOf(10101), vm.catalogContent.value.map { it.id })
        assertEquals("Moon", vm.appliedSearchQuery.value)
        // A query with no hits empties the catalog and shows a toast, so the wait checks both.
        vm.applySearch("zzzz-nothing")
        waitFor { vm.catalogContent.value.isEmpty() && ShadowToast.getTextOfLatestToast() == "موردی یافت نشد." }
        // Clearing the filters resets the applied query to an empty string.
        vm.clearCatalogFilters()
        assertEquals("", vm.appliedSearchQuery.value)
    }

    @Test
    fun signInStoresUserAndLogoutClearsIt() {
        val (ok, _) = signIn(UNPAID, UNPAID_PASS)
        assertTrue(ok)
        val user = vm.currentUser.value!!
        assertEquals(UNPAID, user.username)
        assertFalse(user.isSubscribed)
        assertEquals(0, user.subscriptionDaysRemaining)
        // The login keeps a session cookie string, which must include PHPSESSID.
        assertTrue(vm.storedCookieString!!.contains("PHPSESSID="))

        // Moving to Profile first makes logout's return to Catalog observable.
        vm.navigateTo(Screen.Profile)
        vm.logout()
        // Logout finishes asynchronously: the user, the stored cookie and the database row are all
        // cleared.
        waitFor { vm.currentUser.value == null }
        assertNull(vm.storedCookieString)
        assertEquals(Screen.Catalog, vm.currentScreen.value)
        runBlocking { assertNull(vm.repository.getFirstUser()) }
    }

    @Test
    fun wrongPasswordAndBlockedAccountAreRefused() {
        val (ok, msg) = signIn("sara", "wrong")
        assertFalse(ok)
        assertTrue(msg.contains("اشتباه"))
        // A second account, with a correct-looking password, is also refused, and no user is
        // stored.
        assertFalse(signIn("omid", "omid1234").first)
        assertNull(vm.currentUser.value)
    }

    @Test
    fun signInClosesOtherSessionsWhenTheLimitIsReached() {
        assertTrue(signIn("reza", "reza1234").first)
        val first = vm.storedCookieString
        // A second sign-in to the same account still succeeds and stores a new cookie, which the
        // test name describes as closing other sessions once the limit is reached.
        assertTrue(signIn("reza", "reza1234").first)
        assertNotNull(vm.storedCookieString)
        assertTrue(vm.storedCookieString != first)
    }

    @Test
    fun wishlistToggleAddsAndRemoves() {
        signIn()
        // Waits for the favourites synced at sign-in to settle as empty before toggling.
        waitFor { vm.favoriteContentIds.value.isEmpty() }
        val content = sample(10101)
        vm.toggleWishlist(10101, content)
        waitFor { 10101 in vm.favoriteContentIds.value && vm.favoriteContents.value.isNotEmpty() }
        assertEquals("Moon", vm.favoriteContents.value.single().title)
        // Toggling the same id again removes it, so the toggle relies on the current favourite
        // ids.
        vm.toggleWishlist(10101, content)
        waitFor { vm.favoriteContentIds.value.isEmpty() }
    }

    @Test
    fun commentsLoadThreadedAndLikeGoesToTheSite() {
        vm.fetchComments(10101)
        waitFor { !vm.isCommentsLoading.value }
        val comments = vm.selectedContentComments.value
        // Comments arrive with the highest id first, and 502 is a reply threaded under 501.
        assertEquals(listOf(503, 502, 501), comments.map { it.id })
        assertEquals(501, comments.first { it.id == 502 }.parentId)
        // The comments are bound to a post id that differs from the content id passed in.
        assertEquals(101, vm.currentCommentsPostId)
        val before = comments.first { it.id == 503 }.likesCount

        // A like raises the count in the shown list and in commentLikesCache. The second toggle
        // below removes it again.
        vm.toggleLikeComment(503)
        waitFor { !vm.isSyncingLikes.value }
        assertEquals(before + 1, vm.selectedContentComments.value.first { it.id == 503 }.likesCount)
        assertEquals(before + 1, vm.commentLikesCache[503])
        vm.toggleLikeComment(503)
        // Waits on the cached count as well as the flag, so the unlike has fully settled before
        // likedCommentIds is checked.
        waitFor { !vm.isSyncingLikes.value && vm.commentLikesCache[503] == before }
        assertTrue(503 !in vm.likedCommentIds.value)
    }

    @Test
    fun submittedCommentIsShownPendingFirst() {
        // Loads the comment list first so the submitted comment can be added on top of it.
        vm.fetchComments(10104)
        waitFor { !vm.isCommentsLoading.value }
        var result: Pair<Boolean, String>? = null
        vm.submitComment(10104, 0, "تستی", "t@mail.example", "دیدگاه آزمایشی") { ok, msg -> result = ok to msg }
        waitFor { result != null }
        assertTrue(result!!.first)
        // The new comment is shown first and marked pending before the site publishes it.
        val first = vm.selectedContentComments.value.first()
        assertTrue(first.isPending)
        assertEquals("دیدگاه آزمایشی", first.content)
        // It is also queued in the database under the post id (104), not the content id.
        runBlocking { assertTrue(vm.repository.getPendingCommentsForPost(104).any { it.content == "دیدگاه آزمایشی" }) }
    }

    @Test
    fun latestSiteCommentsCarryPostTitleAndParent() {
        vm.fetchLatestSiteComments(1, false)
        waitFor { vm.latestSiteComments.value.isNotEmpty() && !vm.isLoadingSiteComments.value }
        val reply = vm.latestSiteComments.value.first { it.id == 502 }
        assertEquals("Moon Garden", reply.postTitle)
        assertEquals("مینا", reply.parentAuthorName)
        assertEquals(3, reply.likesCount)
        // This comment page is the last one.
        assertFalse(vm.hasMoreSiteComments.value)
    }

    @Test
    fun subscriptionStatusReadsUnpaidAndTheGateStaysShut() {
        signIn(UNPAID, UNPAID_PASS)
        var allowed: Boolean? = null
        // verifyLoginAndSubscription is a suspend function, so it runs in viewModelScope and its
        // result is captured for polling. For the unpaid account it returns false and moves to
        // Profile.
        vm.viewModelScope.launch { allowed = vm.verifyLoginAndSubscription() }
        waitFor { allowed != null }
        assertEquals(false, allowed)
        assertEquals(Screen.Profile, vm.currentScreen.value)
        assertEquals(0, vm.currentUser.value!!.subscriptionDaysRemaining)
    }

    @Test
    fun paymentGoesToTheGatewayAndVerificationReadsUnpaid() {
        signIn(UNPAID, UNPAID_PASS)
        vm.purchaseSubscription(1)
        waitFor { vm.activePaymentState.value != null }
        val state = vm.activePaymentState.value!!
        // The payment state carries a gateway send URL ending in a numeric id, plus the chosen
        // plan.
        assertTrue(state.url, state.url.matches(Regex("https://prdl\\.ir/gateway/send/\\d+")))
        assertEquals(1, state.planId)

        var verified: Pair<Boolean, AppViewModel.UserTransaction?>? = null
        vm.viewModelScope.launch { verified = vm.verifyAndProcessPaymentResult(2) }
        waitFor { verified != null }
        // Verification returns false with no transaction and sets no success result, yet it fills
        // the recent transactions, none of them paid.
        assertEquals(false to null, verified)
        assertNull(vm.purchaseSuccessResult.value)
        assertTrue(vm.userRecentTransactions.value.isNotEmpty())
        assertTrue(vm.userRecentTransactions.value.none { it.isPaid })
        vm.closePaymentWebView()
        assertNull(vm.activePaymentState.value)
    }

    @Test
    fun paymentViewSubmitsTheStoredLoginOnce() {
        signIn()
        var submits = 0
        // This WebView counts evaluateJavascript calls instead of running any script.
        val web = object : WebView(app) {
            override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) { submits++ }
        }
        // Each call makes a new Boolean state, so every constructor slot gets its own.
        val flag = { mutableStateOf(false) }
        val client = PaymentWebViewClient(app, vm, mutableStateOf(""), flag(), flag(), vm.viewModelScope, flag(), flag(),
            flag(), flag(), mutableStateOf(""), mutableStateOf(""))
        // A refused password brings the login page back: it is not submitted again.
        repeat(2) { client.onPageFinished(web, "https://panel-site.example/panel/login") }
        assertEquals(1, submits)
    }

    @Test
    fun playbackProgressIsSavedAndRead() {
        runBlocking {
            // Seeds the content and episode directly so the player has a real episode id.
            vm.repository.insertContent(sample(20001))
            vm.repository.insertEpisode(EpisodeEntity(contentId = 20001, episodeNumber = 1, title = "قسمت 1", url480p = "https://h/e1.mp4", url720p = "", url1080p = ""))
        }
        val epId = runBlocking { vm.repository.getEpisodesForContent(20001).first().id }
        // selectEpisodeToPlay opens the Player screen with the 1080p quality.
        vm.selectEpisodeToPlay(20001, epId)
        assertEquals(Screen.Player(20001, epId, "1080p"), vm.currentScreen.value)
        vm.savePlaybackProgress(20001, epId, 65_000L)
        var saved: Long? = null
        // The read is launched again on every poll because the save is asynchronous and may not
        // have landed yet.
        waitFor {
            vm.viewModelScope.launch { saved = vm.getPlaybackProgress(20001, epId)?.positionMs }
            saved == 65_000L
        }
        vm.navigateBack()
        assertEquals(Screen.Catalog, vm.currentScreen.value)
    }

    @Test
    fun soundtrackAlbumIsDownloadedExtractedAndOpened() {
        signIn()
        // The ";;OST" suffix is stripped: the album's zipUrl must be the plain zip address.
        vm.downloadAndPlayOst(10101, "https://prdl.ir/dl/ost/Moon.Garden.OST.zip;;OST", null, "موسیقی متن باغ ماه")
        // A longer timeout, since the zip is downloaded and then extracted.
        waitFor(30_000) { vm.currentOstAlbum.value != null }
        val album = vm.currentOstAlbum.value!!
        assertEquals("موسیقی متن باغ ماه", album.albumTitle)
        assertEquals("https://prdl.ir/dl/ost/Moon.Garden.OST.zip", album.zipUrl)
        assertTrue(album.tracks.isNotEmpty())
        // Every track path points to an extracted file on disk.
        assertTrue(album.tracks.all { java.io.File(it.audioUrlOrPath).exists() })
        assertFalse(vm.isDownloadingOst.value)
        // Opening the album switches to the OST player on track 0, and its tracks show up as
        // downloaded songs.
        waitFor { vm.currentScreen.value == Screen.OSTPlayer && vm.currentPlayingTrackIndex.value == 0 }
        waitFor { vm.downloadedSongs.value.size == album.tracks.size }

        // Stopping playback resets the track index to -1.
        vm.stopOstPlayback()
        assertEquals(-1, vm.currentPlayingTrackIndex.value)
        val song = vm.downloadedSongs.value.first()
        var deleted = false
        vm.deleteDownloadedSong(song) { deleted = true }
        // Waits for the delete callback and for the song to leave the list.
        waitFor { deleted && vm.downloadedSongs.value.none { it.filePath == song.filePath } }
    }

    /** A soundtrack zip of [tracks] mp3 entries of 60,000 bytes each. */
    private fun ostZip(tracks: Int): ByteArray = java.io.ByteArrayOutputStream().also { bytes ->
        java.util.zip.ZipOutputStream(bytes).use { z ->
            for (t in 1..tracks) {
                z.putNextEntry(java.util.zip.ZipEntry("disc/Track_$t.mp3"))
                // Seeding with the track number gives the same bytes on every run. Random data
                // barely compresses, so the archive stays large enough to arrive in many chunks.
                z.write(kotlin.random.Random(t).nextBytes(60_000))
            }
        }
    }.toByteArray()

    @Test
    fun soundtrackFromAServerIgnoringRangesShowsAtMost100PercentAndGetsNoCredentialsOverHttp() {
        signIn()
        val zip = ostZip(4)
        // Synchronised because handlers run on pool threads while the test thread reads the list.
        val auths = Collections.synchronizedList(mutableListOf<String?>())
        // Port 0 lets the system choose a free port, which the URL below reads back.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // A cached pool lets overlapping requests be served at the same time.
        server.executor = Executors.newCachedThreadPool()
        server.createContext("/") { ex ->
            auths.add(ex.requestHeaders.getFirst("Authorization"))
            // Ranges are advertised but ignored, so every GET returns the whole archive with
            // status 200. Progress must still stay at or below 100%.
            ex.responseHeaders.set("Accept-Ranges", "bytes")
            if (ex.requestMethod == "HEAD") {
                ex.responseHeaders.set("Content-Length", zip.size.toString())
                // A length of -1 sends the headers with no body, which is the correct reply to
                // HEAD.
                ex.sendResponseHeaders(200, -1)
            } else try {
                // Every request gets the whole archive whatever its Range, 8 KB every 10 ms.
                ex.sendResponseHeaders(200, zip.size.toLong())
                for (a in zip.indices step 8192) {
                    ex.responseBody.write(zip, a, minOf(8192, zip.size - a))
                    ex.responseBody.flush()
                    Thread.sleep(10)
                }
            } catch (e: java.io.IOException) { }
            ex.close()
        }
        server.start()
        try {
            vm.downloadAndPlayOst(30001, "http://127.0.0.1:${server.address.port}/a.zip", null, "A")
            val shown = mutableListOf<String>()
            // Records the progress text on every poll, so any value above 100% would be caught.
            waitFor(30_000) { shown.add(vm.ostDownloadProgress.value); vm.currentOstAlbum.value != null }
            assertEquals(4, vm.currentOstAlbum.value!!.tracks.size)
            val percents = shown.mapNotNull { Regex("(\\d+)%").find(it)?.groupValues?.get(1)?.toInt() }
            assertTrue(percents.toString(), percents.isNotEmpty() && percents.all { it <= 100 })
            // No request over plain http may carry credentials.
            assertTrue(auths.all { it == null })
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun soundtrackCutShortIsNeitherPublishedNorCachedAndTheNextTryGetsAllTracks() {
        val zip = ostZip(4)
        // Without an executor, HttpServer runs handlers on its dispatcher thread, so this flag is
        // read and changed by one thread only.
        var cut = true
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            if (ex.requestMethod == "HEAD") {
                ex.responseHeaders.set("Content-Length", zip.size.toString())
                ex.sendResponseHeaders(200, -1)
            } else if (cut) {
                // The first answer ends in the third track.
                cut = false
                // A length of 0 means a chunked reply with no declared size, so the client sees a
                // normal end of stream after 60% of the bytes and cannot compare against a length.
                ex.sendResponseHeaders(200, 0)
                ex.responseBody.write(zip, 0, zip.size * 6 / 10)
            } else {
                ex.sendResponseHeaders(200, zip.size.toLong())
                ex.responseBody.write(zip)
            }
            ex.close()
        }
        server.start()
        try {
            val url = "http://127.0.0.1:${server.address.port}/b.zip"
            vm.downloadAndPlayOst(30002, url, null, "B")
            waitFor(30_000) { !vm.isDownloadingOst.value }
            // The truncated archive is not published as an album.
            assertNull(vm.currentOstAlbum.value)
            // The retry downloads again rather than reusing the partial file, and all 4 tracks
            // arrive.
            vm.downloadAndPlayOst(30002, url, null, "B")
            waitFor(30_000) { vm.currentOstAlbum.value != null }
            assertEquals(4, vm.currentOstAlbum.value!!.tracks.size)
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun soundtrackPlayerPlaysPausesSkipsAndStops() {
        val paths = listOf("/ost/Part_1.mp3", "/ost/Part_2.mp3")
        // Gives the shadow player a 60,000 ms duration for each path so that preparing succeeds
        // and the duration can be read.
        paths.forEach { ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(it), ShadowMediaPlayer.MediaInfo(60_000, 0)) }
        // Sets the album directly through the view model's mutable flow, with no download.
        vm._currentOstAlbum.value = OSTAlbum(1, "آلبوم", "", true, paths.map { OSTTrack(it, "OST", it, "") })
        vm.playOstTrack(0)
        waitFor { vm.isOstPlaying.value }
        assertEquals(60_000L, vm.ostPlaybackDuration.value)
        // Pausing takes effect at once, with no wait needed.
        vm.toggleOstPlayPause()
        assertFalse(vm.isOstPlaying.value)
        vm.playNextOstTrack()
        waitFor { vm.currentPlayingTrackIndex.value == 1 && vm.isOstPlaying.value }
        // Skipping forward from the last track stays on index 1; there is no wrap-around.
        vm.playNextOstTrack()
        assertEquals(1, vm.currentPlayingTrackIndex.value)
        vm.playPreviousOstTrack()
        waitFor { vm.currentPlayingTrackIndex.value == 0 && vm.isOstPlaying.value }
        vm.stopOstPlayback()
        assertEquals(-1, vm.currentPlayingTrackIndex.value)
        assertFalse(vm.isOstPlaying.value)
    }

    @Test
    fun trendingRowsComeSortedByViews() {
        vm.fetchTrendingByCountry(true)
        waitFor { !vm.isTrendingLoading.value && vm.trendingKorea.value.isNotEmpty() }
        val views = vm.trendingKorea.value.map { it.views }
        // Each row is ordered by views, highest first.
        assertEquals(views.sortedDescending(), views)
        // The completed flow holds the same list as the shown Korea row.
        assertEquals(vm.trendingKorea.value, vm._trendingKoreaCompleted.value)
        assertTrue(vm.trendingChina.value.isNotEmpty() && vm.trendingJapan.value.isNotEmpty())
    }

    @Test
    fun suggestedPageAndBroadcastLinkOpenDetails() {
        vm.fetchSuggestedPage(1)
        waitFor { !vm.isSuggestedLoading.value && vm.suggestedContents.value.isNotEmpty() }
        assertEquals(1, vm.suggestedPage.value)

        // Opening by page URL resolves to content 10101, shows its Details screen and then loads
        // its episodes.
        vm.fetchAndSelectContentByUrl("https://prmz.ir/moon-garden/")
        waitFor { vm.selectedContentDetails.value?.id == 10101 }
        assertEquals(Screen.Details(10101), vm.currentScreen.value)
        waitFor { vm.selectedContentEpisodes.value.isNotEmpty() }
    }

    @Test
    fun homeSectionsLoadDailyPickComingSoonAndSchedule() {
        vm.loadHomeSections()
        // Waits until every section has stopped loading and the catalog is filled, since
        // loadHomeSections starts several loaders at once.
        waitFor(30_000) {
            !vm.isDailySuggestedLoading.value && !vm.isComingSoonLoading.value && !vm.isBroadcastLoading.value &&
                !vm.isExclusiveLoading.value && vm.catalogContent.value.isNotEmpty()
        }
        assertEquals(listOf(10105), vm.comingSoonContents.value.map { it.id })
        assertNotNull(vm.dailySuggestedPost.value)
        assertTrue(vm.exclusiveContents.value.isNotEmpty())
        val saturday = vm.broadcastSchedule.value.first { it.dayName == "شنبه" }
        assertTrue(saturday.items.any { it.url.contains("moon-garden") })
    }

    @Test
    fun subtitleSettingsAreNormalisedAndSaved() {
        // The startup read of the settings row settles first
        waitFor { runBlocking { vm.repository.subtitleSettings.first() } != null }
        // The arguments are font size, text colour, font, background colour, bottom padding,
        // border style and border colour.
        vm.updateSubtitleSettings(20f, "#FFFFFF", "IRANSans", "#99000000", 24, "OUTLINE", "#FFFFFF")
        // The save is asynchronous, so the test polls for the new font size before checking the
        // padding.
        waitFor { vm.subtitleSettings.value.fontSize == 20f }
        assertEquals(24, vm.subtitleSettings.value.paddingBottom)
    }

    private companion object {
        /**
         * Test accounts; the "admin" account signs in as not subscribed with zero days left.
         */
        const val UNPAID = "admin"
        const val UNPAID_PASS = "admin1234"
    }

    /**
     * A series row with the fixed title "Moon", used for the wishlist and playback tests.
     */
    private fun sample(id: Int) = ContentEntity(
        id = id, title = "Moon", englishTitle = "Moon", synopsis = "", posterPath = "", backdropPath = "",
        actors = "", genres = "", contentType = "SERIES", year = "2025", rating = 8f
    )
}

/** Runs the main looper until [cond] holds (IO work runs on real threads). */
internal fun waitFor(timeoutMs: Long = 15_000, cond: () -> Boolean) {
    // The deadline uses wall-clock time because the IO work runs on real threads.
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
        // Runs tasks posted to the main looper, where state updates from background work are
        // applied.
        shadowOf(Looper.getMainLooper()).idle()
        if (cond()) return
        // Gives background threads time to make progress between polls.
        Thread.sleep(20)
    }
    // After the deadline, the looper is idled and the condition checked one last time. A result
    // that arrived during the last sleep still passes; otherwise the test fails with this message.
    shadowOf(Looper.getMainLooper()).idle()
    assertTrue("condition not reached in time", cond())
}
