/*
 * Drives OSTPlayerScreen in a bare ComponentActivity. setUp composes the screen only while
 * currentScreen is Screen.OSTPlayer, so a test must call showOstPlayer before anything renders.
 * The album is written straight into the view model. The test then clicks the next, previous and
 * track-row controls and checks each result twice: against currentPlayingTrackIndex, and against
 * how many nodes show the current title. The shadow MediaPlayer gets its media info before the
 * view model is created.
 */
package com.example.ui.screens

import androidx.compose.ui.test.assertIsDisplayed
import androidx.activity.ComponentActivity
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.example.ui.AppViewModel
import com.example.ui.OSTAlbum
import com.example.ui.OSTTrack
import com.example.ui.Screen
import com.example.ui.showOstPlayer
import com.example.ui.theme.MyApplicationTheme
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** The soundtrack player as MainActivity shows it for Screen.OSTPlayer: the album's tracks, the current one, next / previous / pick. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp", application = android.app.Application::class)
class OstPlayerScreenJobsTest {
    /**
     * The rule's activity supplies the application the view model is built on.
     */
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    /**
     * Created in setUp, after the media info provider is installed.
     */
    private lateinit var vm: AppViewModel
    /**
     * Three tracks whose links differ only in the part number i + 1.
     */
    private val tracks = listOf("Moonlight", "Night Bloom", "Garden Walk").mapIndexed { i, t ->
        OSTTrack(t, "Kim Ha-na", "https://prdl.ir/dl/ost/Moon.Garden.OST.Part.${i + 1}.mp3", "")
    }

    @Before
    fun setUp() {
        // Robolectric's MediaPlayer plays nothing; it needs to be told each source's length.
        ShadowMediaPlayer.setMediaInfoProvider { _: DataSource -> ShadowMediaPlayer.MediaInfo(30_000, 0) }
        vm = AppViewModel(rule.activity.application)
        rule.setContent {
            MyApplicationTheme {
                // Collecting currentScreen makes the content recompose when showOstPlayer switches
                // screens.
                val screen by vm.currentScreen.collectAsState()
                if (screen == Screen.OSTPlayer) OSTPlayerScreen(vm)
            }
        }
    }

    @Test
    fun albumTracksPlayTheCurrentOneHighlightedAndNextPreviousPick() {
        // Set directly on the internal flow, so no loading step runs before the screen opens.
        vm._currentOstAlbum.value = OSTAlbum(10101, "باغ ماه OST", "https://prdl.ir/dl/ost/Moon.Garden.OST.zip", true, tracks)
        // Switches currentScreen, which lets the composable from setUp render.
        vm.showOstPlayer()
        rule.waitForIdle()

        assertEquals(Screen.OSTPlayer, vm.currentScreen.value)
        rule.onNodeWithText("باغ ماه OST").assertIsDisplayed()
        // A count of 2 shows that track 0 is current.
        assertEquals(2, rule.onAllNodesWithText("Moonlight").fetchSemanticsNodes().size) // header + its row
        // Exactly one row carries the now-playing label.
        assertEquals(1, rule.onAllNodesWithText("در حال پخش").fetchSemanticsNodes().size)

        // Next moves the index from 0 to 1, and the header title follows, giving Night Bloom two
        // nodes.
        rule.onNodeWithContentDescription("آهنگ بعدی").performClick()
        rule.waitForIdle()
        assertEquals(1, vm.currentPlayingTrackIndex.value)
        assertEquals(2, rule.onAllNodesWithText("Night Bloom").fetchSemanticsNodes().size)

        // Tapping a row selects that track directly.
        rule.onNodeWithText("Garden Walk").performClick()
        rule.waitForIdle()
        assertEquals(2, vm.currentPlayingTrackIndex.value)
        // Previous from index 2 goes back to 1.
        rule.onNodeWithContentDescription("آهنگ قبلی").performClick()
        rule.waitForIdle()
        assertEquals(1, vm.currentPlayingTrackIndex.value)
    }
}
