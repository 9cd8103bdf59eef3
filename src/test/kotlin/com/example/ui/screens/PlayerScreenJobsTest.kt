package com.example.ui.screens

import android.net.ConnectivityManager
import android.os.Looper
import android.view.KeyEvent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.performClick
import com.example.MainActivity
import androidx.media3.common.C
import com.example.data.ContentEntity
import com.example.data.EpisodeEntity
import com.example.ui.AppViewModel
import com.example.ui.Screen
import com.example.utils.GifColorGrade
import com.example.utils.VideoCacheManager
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf

/**
 * The player as a user runs it in MainActivity: sara signed in at the stand-in, an episode stored as
 * the details screen stores it, media and subtitles from the stand-in server. No audio/video decoder
 * exists here, so the player runs on its own clock and the side-loaded subtitles are what it renders;
 * the tests see its media through the video cache and its subtitles and position through the screen.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class PlayerScreenJobsTest {
    /** The database and the video cache are one per process: what an earlier test left is cleared. */
    @get:Rule(order = 0)
    val fresh = object : CleanAppState() {
        override fun before() {
            super.before()
            VideoCacheManager.clearCache(app)
        }
    }

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    private lateinit var vm: AppViewModel
    private val video = "https://prdl.ir/dl/series/Moon.Garden/Moon.Garden.S01E0%d.%s.WEB-DL.mp4"

    @Before
    fun setUp() {
        vm = rule.vm()
    }

    /** Signs sara in and stores a two-episode series; returns (contentId, episode ids). */
    private fun seedSeries(subtitles: (Int) -> String = { n ->
        (if (n == 1) "https://media.example/subs/Moon.Garden.S01E01.en.vtt|||" else "") + "https://rozup.ir/info/100$n/Moon.Garden.E0$n.fa"
    }): Pair<Int, List<Int>> {
        var result: String? = null
        rule.runOnUiThread { vm.login("sara", "sara1234") { ok, message -> result = "$ok $message" } }
        rule.waitFor { result != null }
        assertTrue(result!!, result!!.startsWith("true") && vm.currentUser.value?.username == "sara")
        return runBlocking {
            val cid = vm.repository.insertContent(ContentEntity(title = "باغ ماه", englishTitle = "Moon Garden", synopsis = "", posterPath = "",
                backdropPath = "", actors = "", genres = "", contentType = "SERIES", year = "2025", rating = 0f))
            cid to (1..2).map { n ->
                vm.repository.insertEpisode(EpisodeEntity(contentId = cid, episodeNumber = n, title = "قسمت $n", url480p = video.format(n, "480p"),
                    url720p = video.format(n, "720p"), url1080p = video.format(n, "1080p"), subtitleUrl = subtitles(n))).toInt()
            }
        }
    }

    /** Lets the player's own clock and the app's threads run until [done]. */
    private fun runUntil(timeoutMs: Long = 20_000, done: () -> Boolean) = try {
        rule.waitUntil(timeoutMs) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40)); done() }
    } catch (e: Throwable) {
        throw AssertionError("cache: ${VideoCacheManager.getSimpleCache(rule.activity).keys}; shown: ${texts()}", e)
    }

    private fun texts() = rule.onAllNodes(hasText("", substring = true), useUnmergedTree = true).fetchSemanticsNodes()
        .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }.map { it.text }
    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    /** Bytes of [path] are in the video cache under the link with sara's credentials (the stand-in serves them only to her Basic auth). */
    private fun cached(path: String) = VideoCacheManager.getSimpleCache(rule.activity).let { c ->
        c.keys.any { it.endsWith("sara:sara1234@prdl.ir$path") && c.getCachedBytes(it, 0, C.LENGTH_UNSET.toLong()) > 0 }
    }
    private fun press(code: Int) {
        rule.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        rule.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
        rule.waitForIdle()
    }

    @Test
    fun playsTheChosenQualityWithCredentialsThroughTheCacheAndShowsThePersianSubtitle() {
        val (cid, eps) = seedSeries()
        rule.runOnUiThread { vm.selectEpisodeToPlay(cid, eps[0], "720p") }

        runUntil { cached("/dl/series/Moon.Garden/Moon.Garden.S01E01.720p.WEB-DL.mp4") }
        val prepared = File(rule.activity.cacheDir, "subtitles").listFiles().orEmpty()
        assertEquals(2, prepared.size)
        // Persian first: its cue at 1 s is what the overlay shows.
        runUntil { shown("سلام، این قسمت 1 است.") }
        assertTrue(shown("باغ ماه") && shown("قسمت 1"))
    }

    @Test
    fun doubleTapGoesBackTenSecondsAndLeavingSavesThePlaceThatReopeningResumes() {
        val (cid, eps) = seedSeries()
        fun saved() = runBlocking { vm.getPlaybackProgress(cid, eps[0]) }?.positionMs
        rule.runOnUiThread { vm.selectEpisodeToPlay(cid, eps[0], "480p") }
        runUntil { shown("00:03") }
        rule.onRoot().performTouchInput { doubleClick(Offset(width * 0.2f, height * 0.3f)) } // left half: back 10 s
        runUntil { shown("۱۰- ثانیه") && shown("00:00") }
        runUntil { shown("00:02") }

        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        runUntil { vm.currentScreen.value !is Screen.Player }
        runUntil { (saved() ?: 0L) > 1_000L }
        val at = saved()!!
        assertTrue("saved $at", at in 2_000L..5_000L)

        rule.runOnUiThread { vm.selectEpisodeToPlay(cid, eps[0], "480p") }
        runUntil { shown("00:06") } // the player knows the length: it has loaded the episode again
        assertTrue(texts().toString(), !shown("00:00") && (shown(formatPlaybackTime(at)) || shown(formatPlaybackTime(at + 1_000L))))
    }

    @Test
    fun drawerSwitchesToAnotherEpisode() {
        val (cid, eps) = seedSeries()
        rule.runOnUiThread { vm.selectEpisodeToPlay(cid, eps[0], "1080p") }
        runUntil { cached("/dl/series/Moon.Garden/Moon.Garden.S01E01.1080p.WEB-DL.mp4") }

        press(KeyEvent.KEYCODE_DPAD_UP) // shows the controls if they hid
        rule.onAllNodesWithContentDescription("قسمت‌ها").onFirst().performClick()
        rule.onAllNodesWithText("قسمت 2").onFirst().performClick()
        runUntil { cached("/dl/series/Moon.Garden/Moon.Garden.S01E02.1080p.WEB-DL.mp4") }
        runUntil { shown("سلام، این قسمت 2 است.") }
    }

    @Test
    fun gifMakerTakesTheCurrentVideoAndGivesThePlayerBack() {
        val (cid, eps) = seedSeries()
        rule.runOnUiThread { vm.selectEpisodeToPlay(cid, eps[0], "720p") }
        runUntil { shown("00:06") }
        press(KeyEvent.KEYCODE_DPAD_UP)
        rule.onAllNodesWithContentDescription("ساخت گیف").onFirst().performClick()
        runUntil { shown("ساخت گیف از ویدیو") }
        rule.onAllNodesWithText("۱:۱ مربع").onFirst().performClick()
        rule.onAllNodesWithText(GifColorGrade.NATURAL.title).onFirst().performClick()
        rule.onAllNodesWithText("ساخت گیف").onFirst().performClick()
        // No decoder draws frames here, so no GIF can be cut from them: the maker says so.
        runUntil(60_000) { rule.onAllNodes(hasText("خطا", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodesWithContentDescription("بستن").onFirst().performClick()
        runUntil { !shown("ساخت گیف از ویدیو") }
    }

    @Test
    fun playbackErrorsTellOfflineApartAndRetry() {
        val (cid, _) = seedSeries { "" }
        val missing = runBlocking {
            vm.repository.insertEpisode(EpisodeEntity(contentId = cid, episodeNumber = 3, title = "قسمت 3", url480p = "",
                url720p = "https://prdl.ir/dl/series/Moon.Garden/missing.mp4", url1080p = "")).toInt()
        }
        val network = shadowOf(rule.activity.getSystemService(ConnectivityManager::class.java)!!)
        @Suppress("DEPRECATION") val online = rule.activity.getSystemService(ConnectivityManager::class.java)!!.activeNetworkInfo
        network.setActiveNetworkInfo(null)
        rule.runOnUiThread { vm.selectEpisodeToPlay(cid, missing, "720p") }
        runUntil { shown("اتصال اینترنت برقرار نیست") }

        network.setActiveNetworkInfo(online)
        rule.onAllNodesWithText("تلاش مجدد").onFirst().performClick()
        runUntil { shown("خطا در پخش ویدیو") }
    }
}
