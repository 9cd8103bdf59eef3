package com.example.ui.screens

import android.net.ConnectivityManager
import android.os.Looper
import android.view.KeyEvent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.activity.ComponentActivity
import com.example.data.ContentEntity
import com.example.data.EpisodeEntity
import com.example.data.UserEntity
import com.example.ui.AppViewModel
import com.example.ui.Screen
import com.example.ui.theme.MyApplicationTheme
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
 * The player as a user runs it: the screen as MainActivity shows it for Screen.Player (the start
 * screen is left out: its search field needs library strings this host's resource table lacks),
 * an episode stored as the details screen stores it, media and subtitles from the stand-in server.
 * No audio/video decoder exists here, so the player runs on its own clock and the side-loaded
 * subtitles are what it renders.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp", application = android.app.Application::class)
class PlayerScreenJobsTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    private lateinit var vm: AppViewModel
    private val video = "https://prdl.ir/dl/series/Moon.Garden/Moon.Garden.S01E0%d.%s.WEB-DL.mp4"

    @Before
    fun setUp() {
        vm = AppViewModel(rule.activity.application)
        rule.setContent {
            MyApplicationTheme {
                val screen by vm.currentScreen.collectAsState()
                (screen as? Screen.Player)?.let { PlayerScreen(vm, it.contentId, it.episodeId, it.selectedQuality, Modifier.fillMaxSize()) }
            }
        }
    }

    /** Signs sara in and stores a two-episode series; returns (contentId, episode ids). */
    private fun seedSeries(subtitles: (Int) -> String = { n ->
        (if (n == 1) "https://media.example/subs/Moon.Garden.S01E01.en.vtt|||" else "") + "https://rozup.ir/info/100$n/Moon.Garden.E0$n.fa"
    }): Pair<Int, List<Int>> = runBlocking {
        val userId = vm.repository.registerUser(UserEntity(username = "sara", password = "sara1234"))
        vm._currentUser.value = vm.repository.getUserById(userId)
        val cid = vm.repository.insertContent(ContentEntity(title = "باغ ماه", englishTitle = "Moon Garden", synopsis = "", posterPath = "",
            backdropPath = "", actors = "", genres = "", contentType = "SERIES", year = "2025", rating = 0f))
        cid to (1..2).map { n ->
            vm.repository.insertEpisode(EpisodeEntity(contentId = cid, episodeNumber = n, title = "قسمت $n", url480p = video.format(n, "480p"),
                url720p = video.format(n, "720p"), url1080p = video.format(n, "1080p"), subtitleUrl = subtitles(n))).toInt()
        }
    }

    /** Lets the player's own clock and the app's threads run until [done]. */
    private fun runUntil(timeoutMs: Long = 20_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out; cache: ${VideoCacheManager.getSimpleCache(rule.activity).keys}; shown: ${texts()}" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40))
            Thread.sleep(15)
        }
    }

    private fun texts() = rule.onAllNodes(hasText("", substring = true), useUnmergedTree = true).fetchSemanticsNodes()
        .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }.map { it.text }
    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    private fun cached(path: String) = VideoCacheManager.getSimpleCache(rule.activity).keys.any { it.endsWith("sara:sara1234@prdl.ir$path") }
    private fun press(code: Int) {
        rule.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        rule.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
        rule.waitForIdle()
    }

    @Test
    fun gifMakerTakesTheCurrentVideoAndGivesThePlayerBack() {
        val (cid, eps) = seedSeries()
        vm.selectEpisodeToPlay(cid, eps[0], "720p")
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
        vm.selectEpisodeToPlay(cid, missing, "720p")
        runUntil { shown("اتصال اینترنت برقرار نیست") }

        network.setActiveNetworkInfo(online)
        rule.onAllNodesWithText("تلاش مجدد").onFirst().performClick()
        runUntil { shown("خطا در پخش ویدیو") }
    }
}
