/*
 * Exercises the jobs that MainApplication starts, and how their results reach the user, through
 * the real application object rather than a plain Application. waitFor polls a condition every 50
 * ms until it holds or 15 s pass, because the checker and message service finish their work on the
 * app's own threads. Each test reads posted notifications through the Robolectric shadow of
 * NotificationManager. It reads the in-app banner through
 * SoftsubNotificationManager.currentInAppNotification, whose value is shared across tests. Content
 * ids in notifications and intents are post ids offset by 10000.
 */
package com.example.utils

import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import com.example.MainApplication
import com.example.data.AppDatabase
import com.example.data.ContentEntity
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Jobs started by the application: start-up, the softsub check of page 1, FCM messages, the OST media
 * notification. The application is MainApplication (from the manifest), so its onCreate has run.
 */
/** Waits up to 15 s for [check] (work that the app runs on its own threads); also used by TelemetryTest. */
internal fun waitFor(what: String, check: () -> Boolean) {
    // The deadline is fixed once before polling starts, so a check that never holds fails with its
    // label instead of hanging the run.
    val end = System.currentTimeMillis() + 15_000
    while (!check()) {
        assertTrue("timed out: $what", System.currentTimeMillis() < end)
        Thread.sleep(50)
    }
}

@RunWith(RobolectricTestRunner::class)
class SoftsubJobsTest {
    private val ctx: Application get() = ApplicationProvider.getApplicationContext()
    /**
     * This is a getter, so every use looks the shadow up again from the current application
     * context.
     */
    private val notifications get() = shadowOf(ctx.getSystemService(NotificationManager::class.java))

    /**
     * currentInAppNotification outlives a single test, so the banner left by an FCM test is
     * dismissed here. Otherwise the next test's wait for a non-null value would pass at once.
     */
    @After
    fun clearBanner() = SoftsubNotificationManager.dismissInAppNotification()

    @Test
    fun `start-up leaves the channel, the periodic work and the one-time check`() {
        assertTrue(ctx is MainApplication)
        assertNotNull(ctx.getSystemService(NotificationManager::class.java)!!.getNotificationChannel(SoftsubNotificationManager.CHANNEL_ID))
        val wm = WorkManager.getInstance(ctx)
        // A count of one for each unique name shows that start-up enqueued each work under its
        // name with no duplicate.
        assertEquals(1, wm.getWorkInfosForUniqueWork("SoftsubPeriodicCheckWork").get().size)
        assertEquals(1, wm.getWorkInfosForUniqueWork("SoftsubOneTimeCheckWork").get().size)
        // Start-up also installs a default uncaught-exception handler; only its presence is
        // checked here.
        assertNotNull(Thread.getDefaultUncaughtExceptionHandler())
    }

    @Test
    fun `softsub check stores first, then notifies each changed post once`() {
        // The first run stores the page's texts with no earlier state to compare against. The
        // second run finds them unchanged, so neither run may post anything.
        runBlocking { SoftsubChecker.checkPage1Softsubs(ctx) }
        runBlocking { SoftsubChecker.checkPage1Softsubs(ctx) }
        assertTrue(notifications.allNotifications.isEmpty())

        // Post 101's stored line differs from the site's, as after an update on the site.
        val prefs = ctx.getSharedPreferences("softsub_checker_prefs", Context.MODE_PRIVATE)
        // Key 10101 is post 101's content id, as the assertions below confirm. Changing only its
        // stored text makes the next run see that one post as updated while every other post still
        // matches.
        val stored = JSONObject(prefs.getString("page1_update_texts", null)!!).put("10101", "قسمت 2 اضافه شد")
        // commit writes synchronously, so no edit is still pending when the checker reads the same
        // preferences.
        prefs.edit().putString("page1_update_texts", stored.toString()).commit()
        runBlocking { SoftsubChecker.checkPage1Softsubs(ctx) }

        // Only the changed post notifies. Its notification id is its content id, and its text is
        // the site's current line, not the stored one.
        assertEquals(1, notifications.allNotifications.size)
        val n = notifications.getNotification(10101)
        assertEquals("قسمت 3 اضافه شد", n.extras.getString("android.text"))
        val intent = shadowOf(n.contentIntent).savedIntent
        // The tap intent carries the content id 10101 and the post id 101, paired so that one
        // assertion compares both.
        assertEquals(10101 to 101, intent.getIntExtra("TARGET_CONTENT_ID", -1) to intent.getIntExtra("TARGET_POST_ID", -1))
    }

    @Test
    fun `an FCM message is a banner in the foreground and a notification opening the content in the background`() {
        // The service is built through Robolectric so that its create callback runs; messages are
        // then handed straight to onMessageReceived.
        val service = Robolectric.buildService(FirebaseNotificationService::class.java).create().get()
        fun message(postId: Int) = RemoteMessage.Builder("app@fcm.googleapis.com")
            .addData("post_id", "$postId").addData("title", "باغ ماه").addData("message", "قسمت 4 با زیرنویس").build()

        // A started and resumed activity puts the app in the foreground, so message 42 becomes a
        // banner and the tray stays empty.
        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        service.onMessageReceived(message(42))
        waitFor("banner") { SoftsubNotificationManager.currentInAppNotification.value != null }
        // The local content id is the post id + 10000 (slip P1).
        assertEquals(10042, SoftsubNotificationManager.currentInAppNotification.value!!.contentId)
        assertTrue(notifications.allNotifications.isEmpty())

        // Pausing and stopping the only activity moves the app to the background, so message 43
        // goes to the tray as notification 10043.
        activity.pause().stop()
        service.onMessageReceived(message(43))
        waitFor("system notification") { notifications.allNotifications.isNotEmpty() }
        val intent = shadowOf(notifications.getNotification(10043).contentIntent).savedIntent
        assertEquals("OPEN_CONTENT_DETAILS", intent.action)
        assertEquals(10043, intent.getIntExtra("TARGET_CONTENT_ID", -1))
    }

    @Test
    fun `an FCM message without poster takes it from the local content of that post`() {
        // Post 44 maps to content id 10044. The row at id 44 carries a different poster, so the
        // test fails if the lookup uses the raw post id.
        val row = ContentEntity(id = 10044, title = "t", englishTitle = "t", synopsis = "", posterPath = "poster-10044",
            backdropPath = "", actors = "", genres = "", contentType = "SERIES", year = "2025", rating = 8f)
        runBlocking {
            AppDatabase.getDatabase(ctx).contentDao().insertContent(row)
            AppDatabase.getDatabase(ctx).contentDao().insertContent(row.copy(id = 44, posterPath = "unrelated"))
        }
        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        Robolectric.buildService(FirebaseNotificationService::class.java).create().get()
            .onMessageReceived(RemoteMessage.Builder("app@fcm.googleapis.com").addData("id", "44").build())
        waitFor("banner") { SoftsubNotificationManager.currentInAppNotification.value != null }
        assertEquals("poster-10044", SoftsubNotificationManager.currentInAppNotification.value!!.posterUrl)
        activity.pause().stop()
    }

}
