/*
 * Checks player logic without composing the screen. A real ExoPlayer built on the Robolectric
 * context is handed to PlayerListener and KeyPressHandler, and these write their results into
 * mutableStateOf holders that the test reads back. Top-level functions are tested directly: the
 * media item with side-loaded subtitles, the subtitle MIME guess, link choice by quality, the
 * resume position and the GIF crop ratios. JUnit builds a new instance for each test, so every
 * test gets its own player and state holders, and tearDown releases the player.
 */
package com.example.ui.screens

import android.net.Uri
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.input.key.KeyEvent
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.common.TrackGroup
import androidx.media3.common.Tracks
import androidx.media3.common.text.Cue
import androidx.media3.exoplayer.ExoPlayer
import androidx.test.core.app.ApplicationProvider
import com.example.data.EpisodeEntity
import com.example.data.PlaybackProgressEntity
import com.example.ui.components.GifAspectRatio
import com.example.ui.components.gifCropRatios
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import android.view.KeyEvent as NativeKeyEvent

/** Rules the player rests on: subtitle choice, key handling, link and resume choice, GIF crop. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class PlayerRulesTest {
    /**
     * Built with no media. Seeks still move currentPosition, which the key test relies on.
     */
    private val exo = ExoPlayer.Builder(ApplicationProvider.getApplicationContext()).build()

    @After
    fun tearDown() = exo.release()

    /**
     * One SubRip text track with an optional language and label, marked as handled. The false is
     * the adaptive-support flag, and selected becomes the group's selection flag.
     */
    private fun textGroup(lang: String?, label: String? = null, selected: Boolean = false) = Tracks.Group(
        TrackGroup(Format.Builder().setSampleMimeType(MimeTypes.APPLICATION_SUBRIP).setLanguage(lang).setLabel(label).build()),
        false, intArrayOf(C.FORMAT_HANDLED), booleanArrayOf(selected)
    )

    private val tracks = mutableStateOf(emptyList<Tracks.Group>())
    /**
     * -1 means no subtitle track is chosen.
     */
    private val selected = mutableStateOf(-1)
    private val text = mutableStateOf("")
    /**
     * Passed positionally. flags[1] is set by a playback error and cleared by STATE_READY, and
     * flags[2] stays false while the network is connected.
     */
    private val flags = List(4) { mutableStateOf(false) }
    /**
     * Every call builds a new listener over the same state holders.
     */
    private fun listener() = PlayerListener(ApplicationProvider.getApplicationContext(), exo, tracks, selected, text, flags[0], flags[1], flags[2], flags[3])

    @Test
    fun subtitleChoicePrefersPersianThenNonEnglishThenFirst() {
        // The player has English selected.
        val en = textGroup("en", "English", selected = true)
        // No language tag: only the label can mark this track as Persian.
        val fa = textGroup(null, "زیرنویس فارسی")
        val l = listener()
        l.onTracksChanged(Tracks(listOf(en, fa)))
        // The listener still picks index 1 over the selected English track.
        assertEquals(1, selected.value)
        // Picking also installs a selection override for that group on the player.
        assertNotNull(exo.trackSelectionParameters.overrides[fa.mediaTrackGroup])

        // Once picked, later reports mirror the player's own selection (none selected here).
        l.onTracksChanged(Tracks(listOf(textGroup("en"), textGroup("fa"))))
        assertEquals(-1, selected.value)

        // A new item picks again; all English falls back to the first track.
        l.onMediaItemTransition(null, 0)
        // Both "eng" and "en" count as English. With no Persian or other language present, index 0
        // wins.
        l.onTracksChanged(Tracks(listOf(textGroup("eng", "ENG"), textGroup("en"))))
        assertEquals(0, selected.value)
    }

    @Test
    fun externalSubtitlesGoPersianFirstWithTheFirstAsDefault() {
        val en = PreparedSub(Uri.parse("file:///s/en.vtt"), MimeTypes.TEXT_VTT, true, "English", "en")
        val fa = PreparedSub(Uri.parse("file:///s/fa.srt"), MimeTypes.APPLICATION_SUBRIP, false, "فارسی", "fa")
        // en is passed first and flagged true, yet the order comes out fa, en.
        val item = buildEpisodeMediaItem("https://u:p@h/v.mp4", listOf(en, fa))
        val subs = item.localConfiguration!!.subtitleConfigurations
        assertEquals(listOf("fa", "en"), subs.map { it.language })
        // Only the first subtitle gets the default flag. The rest get 0, whatever flag was passed
        // in.
        assertEquals(C.SELECTION_FLAG_DEFAULT, subs[0].selectionFlags)
        assertEquals(0, subs[1].selectionFlags)
        // The extension is matched regardless of case. A link with no known extension, as in a
        // query URL, falls back to SubRip.
        assertEquals(MimeTypes.TEXT_SSA, subtitleMimeType("Show.E01.ASS"))
        assertEquals(MimeTypes.APPLICATION_SUBRIP, subtitleMimeType("https://h/sub?id=1"))
    }

    @Test
    fun cuesAndErrorsDriveTheOverlayStates() {
        val l = listener()
        l.onCues(listOf(Cue.Builder().setText("یک").build(), Cue.Builder().setText("دو").build()))
        // Cue texts are joined with newlines, in order.
        assertEquals("یک\nدو", text.value)
        // A network-connection IO error sets the error flag.
        l.onPlayerError(androidx.media3.common.PlaybackException("x", null, androidx.media3.common.PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED))
        assertTrue(flags[1].value)
        assertFalse(flags[2].value) // Robolectric's default network is connected
        // Reaching STATE_READY clears the error.
        l.onPlaybackStateChanged(androidx.media3.common.Player.STATE_READY)
        assertFalse(flags[1].value)
    }

    /**
     * Wraps a native event in Compose's KeyEvent, as a key-down unless told otherwise.
     */
    private fun key(code: Int, action: Int = NativeKeyEvent.ACTION_DOWN) = KeyEvent(NativeKeyEvent(action, code))

    @Test
    fun keysSeekTenSecondsWithinBoundsAndBackHidesControlsFirst() {
        val controls = mutableStateOf(false)
        val fwd = mutableStateOf(false)
        val back = mutableStateOf(false)
        val playing = mutableStateOf(false)
        // The 25 s duration is the upper bound for forward seeks.
        val duration = mutableStateOf(25_000L)
        val h = KeyPressHandler(exo, controls, fwd, back, playing, duration)

        // Back with the controls hidden is not consumed, so the activity can handle it.
        assertFalse(h(key(NativeKeyEvent.KEYCODE_BACK)))
        // Center shows the controls, and the following Back hides them and is consumed.
        assertTrue(h(key(NativeKeyEvent.KEYCODE_DPAD_CENTER)))
        assertTrue(controls.value)
        assertTrue(h(key(NativeKeyEvent.KEYCODE_BACK)))
        assertFalse(controls.value)

        exo.seekTo(20_000L)
        assertTrue(h(key(NativeKeyEvent.KEYCODE_DPAD_RIGHT)))
        // 20 000 + 10 000 = 30 000 ms, clamped to the 25 000 ms duration.
        assertEquals(25_000L, exo.currentPosition)
        // A forward seek also raises the forward indicator and shows the controls.
        assertTrue(fwd.value && controls.value)
        exo.seekTo(4_000L)
        assertTrue(h(key(NativeKeyEvent.KEYCODE_MEDIA_REWIND)))
        // 4 000 − 10 000 ms clamps to 0. The rewind key acts as a backward seek.
        assertEquals(0L, exo.currentPosition)
        assertTrue(back.value)
        // Key-up events are not handled.
        assertFalse(h(key(NativeKeyEvent.KEYCODE_DPAD_LEFT, NativeKeyEvent.ACTION_UP)))
        // DPAD_UP is not consumed by this handler.
        assertFalse(h(key(NativeKeyEvent.KEYCODE_DPAD_UP)))
    }

    @Test
    fun linkByQualityAndResumePosition() {
        val packed = EpisodeEntity(contentId = 1, episodeNumber = 1, title = "e", url480p = "", url720p = "",
            url1080p = "720p|https://h/a.mp4;;1080p SS|https://h/b.ss.mp4")
        // An exact label match returns its link.
        assertEquals("https://h/a.mp4", pickEpisodeUrl(packed, "720p"))
        // With no 480p entry, the 720p link is returned, which is also the first packed entry.
        assertEquals("https://h/a.mp4", pickEpisodeUrl(packed, "480p"))
        val plain = EpisodeEntity(contentId = 1, episodeNumber = 1, title = "e", url480p = "https://h/480.mp4", url720p = "", url1080p = "")
        // Plain fields: 1080p is asked for but only 480p exists, so that link is returned.
        assertEquals("https://h/480.mp4", pickEpisodeUrl(plain, "1080p"))

        fun progress(ms: Long) = PlaybackProgressEntity(userId = 0, contentId = 1, episodeId = 1, positionMs = ms)
        // No saved progress means starting at 0.
        assertEquals(0L, resumePositionMs(null))
        // A saved position of 1 s still resumes from the start.
        assertEquals(0L, resumePositionMs(progress(1000L)))
        // 65 s is returned unchanged.
        assertEquals(65_000L, resumePositionMs(progress(65_000L)))
    }

    @Test
    fun gifCropBoxIsTheLargestOfItsShapeInsideTheFrame() {
        // A square crop on a 16:9 frame uses the full height and 9/16 of the width, a 9×9 box
        // inside 16×9.
        val (sw, sh) = gifCropRatios(GifAspectRatio.SQUARE_1_1, 16f / 9f)
        assertEquals(9f / 16f, sw, 1e-4f)
        assertEquals(1f, sh, 1e-4f)
        // FULL keeps the whole frame.
        assertEquals(1f to 1f, gifCropRatios(GifAspectRatio.FULL, 16f / 9f))
        // A 16:9 crop on a square frame uses the full width and 9/16 of the height.
        val (w, h) = gifCropRatios(GifAspectRatio.WIDE_16_9, 1f)
        assertEquals(1f, w, 1e-4f)
        assertEquals(9f / 16f, h, 1e-4f)
    }
}
