package com.example.utils

import android.app.Notification
import android.app.NotificationManager
import android.media.session.MediaSession
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import com.example.MainActivity
import com.example.ui.OSTAlbum
import com.example.ui.OSTTrack
import com.example.ui.showOstPlayer
import com.example.ui.screens.vm
import com.example.ui.screens.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** The soundtrack's media notification (issue 4) while the OST player plays in MainActivity; its buttons reach the player through OstMediaReceiver. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class OstNotificationTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val notifications get() = shadowOf(rule.activity.getSystemService(NotificationManager::class.java)).allNotifications
    private fun press(label: String) = notifications.single().actions.first { it.title == label }.actionIntent.send()
    private fun miniShows(title: String) = rule.onAllNodesWithText(title).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun playingPostsAMediaNotificationWhoseButtonsDriveThePlayerAndTheMiniPlayer() {
        ShadowMediaPlayer.setMediaInfoProvider { _: DataSource -> ShadowMediaPlayer.MediaInfo(30_000, 0) }
        val vm = rule.vm()
        val tracks = listOf("Moonlight", "Night Bloom").mapIndexed { i, t ->
            OSTTrack(t, "Kim Ha-na", "https://prdl.ir/dl/ost/Moon.Garden.OST.Part.${i + 1}.mp3", "")
        }
        vm._currentOstAlbum.value = OSTAlbum(10101, "باغ ماه OST", "", true, tracks)
        rule.runOnUiThread { vm.showOstPlayer() }
        rule.waitFor { vm.isOstPlaying.value && notifications.isNotEmpty() }

        val n = notifications.single()
        assertEquals(OstMediaNotificationManager.CHANNEL_ID, n.channelId)
        assertEquals("Moonlight", n.extras.getString(Notification.EXTRA_TITLE))
        assertNotNull(n.extras.getParcelable(Notification.EXTRA_MEDIA_SESSION, MediaSession.Token::class.java))
        assertEquals(listOf("قبلی", "توقف", "بعدی"), n.actions.map { it.title.toString() })
        assertTrue(n.flags and Notification.FLAG_ONGOING_EVENT != 0)

        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() } // the mini player takes over
        rule.waitFor { miniShows("Moonlight") }
        press("بعدی")
        rule.waitFor { vm.currentPlayingTrackIndex.value == 1 && vm.isOstPlaying.value && miniShows("Night Bloom") }
        press("توقف")
        rule.waitFor { !vm.isOstPlaying.value && notifications.single().actions[1].title == "پخش" }
        assertEquals(0, notifications.single().flags and Notification.FLAG_ONGOING_EVENT)
        press("قبلی")
        rule.waitFor { vm.currentPlayingTrackIndex.value == 0 && vm.isOstPlaying.value && miniShows("Moonlight") }
    }
}
