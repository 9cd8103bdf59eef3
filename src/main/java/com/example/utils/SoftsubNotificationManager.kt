/*
 * Delivers softsub and new-episode alerts in one of two ways, chosen by
 * dispatchSoftsubNotification from AppForegroundTracker. In the foreground, the alert is published
 * to a StateFlow that holds at most one InAppNotificationData for an in-app banner. In the
 * background, sendSystemNotification first ensures the channel exists. It then builds a tap intent
 * to MainActivity's details screen, optionally downloads the poster, strips a repeated title from
 * the message and posts the notification.
 */
package com.example.utils

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import com.example.MainActivity
import com.example.R
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext

object SoftsubNotificationManager {
    const val CHANNEL_ID = "channel_softsub_updates"
    private const val CHANNEL_NAME = "اطلاع‌رسانی سافت‌ساب و قسمت‌های جدید"
    private const val CHANNEL_DESC = "اعلان‌ها هنگام اضافه شدن سافت‌ساب یا قسمت‌های جدید به فیلم‌ها و سریال‌های صفحه اول"

    /**
     * Each show call overwrites the banner rather than queueing it, and null means no banner is
     * shown.
     */
    private val _currentInAppNotification = MutableStateFlow<InAppNotificationData?>(null)
    val currentInAppNotification: StateFlow<InAppNotificationData?> = _currentInAppNotification.asStateFlow()

    fun showInAppNotification(data: InAppNotificationData) {
        _currentInAppNotification.value = data
    }

    fun dismissInAppNotification() {
        _currentInAppNotification.value = null
    }

    /**
     * Channels exist only from API 26, so this does nothing on older versions. Creating a channel
     * with an existing ID leaves it in place, so sendSystemNotification can call this every time.
     */
    fun createNotificationChannel(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val importance = NotificationManager.IMPORTANCE_HIGH
            val channel = NotificationChannel(CHANNEL_ID, CHANNEL_NAME, importance).apply {
                description = CHANNEL_DESC
                enableLights(true)
                enableVibration(true)
                // Durations in milliseconds alternate off and on: wait 0, vibrate 300, pause 150,
                // vibrate 300.
                vibrationPattern = longArrayOf(0, 300, 150, 300)
                setShowBadge(true)
                lockscreenVisibility = android.app.Notification.VISIBILITY_PUBLIC
            }

            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }

    /**
     * Dispatches a softsub/episode notification.
     * If the app is in foreground, shows an in-app banner.
     * If the app is in background, shows a system notification.
     */
    suspend fun dispatchSoftsubNotification(
        context: Context,
        postId: Int,
        contentId: Int,
        title: String,
        messageText: String,
        posterUrl: String? = null
    ) {
        if (AppForegroundTracker.isForeground) {
            showInAppNotification(
                InAppNotificationData(
                    postId = postId,
                    contentId = contentId,
                    title = title,
                    messageText = messageText,
                    posterUrl = posterUrl
                )
            )
        } else {
            sendSystemNotification(context, postId, contentId, title, messageText, posterUrl)
        }
    }

    suspend fun sendSystemNotification(
        context: Context,
        postId: Int,
        contentId: Int,
        title: String,
        messageText: String,
        posterUrl: String? = null
    ) {
        createNotificationChannel(context)

        val intent = Intent(context, MainActivity::class.java).apply {
            action = "OPEN_CONTENT_DETAILS"
            putExtra("TARGET_SCREEN", "DETAILS")
            putExtra("TARGET_CONTENT_ID", contentId)
            putExtra("TARGET_POST_ID", postId)
            // Reuses a MainActivity already at the top of its task, delivering the intent to it
            // instead of stacking a new copy.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }

        // One ID per post, so a second alert for the same post replaces the first; postId 42 posts
        // as 10042.
        val notificationId = (postId + 10000)
        // A per-post request code keeps separate PendingIntents. With a shared code,
        // FLAG_UPDATE_CURRENT would rewrite the extras of earlier notifications, so every one
        // would open the latest post.
        val pendingIntent = PendingIntent.getActivity(
            context,
            postId, // distinct requestCode per post
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Load poster image asynchronously if URL is provided
        var bitmap: Bitmap? = null
        // Only http and https URLs are fetched; any other or blank value leaves the notification
        // without a large icon.
        if (!posterUrl.isNullOrBlank() && (posterUrl.startsWith("http://") || posterUrl.startsWith("https://"))) {
            bitmap = withContext(Dispatchers.IO) {
                try {
                    val url = URL(posterUrl)
                    val connection = url.openConnection() as HttpURLConnection
                    connection.doInput = true
                    connection.connectTimeout = 5000
                    connection.readTimeout = 5000
                    connection.connect()
                    // An undecodable stream gives null and network errors are caught below, so the
                    // notification still posts without a poster.
                    connection.inputStream.use { BitmapFactory.decodeStream(it) }.also { connection.disconnect() }
                } catch (e: Exception) {
                    null
                }
            }
        }

        val cleanTitle = title.trim()
        var cleanMessage = messageText.trim()
        if (cleanTitle.isNotBlank()) {
            // Remove the redundant leading title prefix from the message body
            if (cleanMessage.startsWith("$cleanTitle:", ignoreCase = true)) {
                cleanMessage = cleanMessage.drop(cleanTitle.length + 1).trim()
            } else if (cleanMessage.startsWith("$cleanTitle -", ignoreCase = true)) {
                // The title plus space and dash is removed, so "Show - Episode 5" becomes "Episode
                // 5".
                cleanMessage = cleanMessage.drop(cleanTitle.length + 2).trim()
            } else if (cleanMessage.startsWith(cleanTitle, ignoreCase = true)) {
                // Covers any other text after the title, such as "Show :"; a leftover leading
                // colon or dash is stripped.
                cleanMessage = cleanMessage.drop(cleanTitle.length).trim().removePrefix(":").removePrefix("-").trim()
            }
        }
        // If nothing is left, for example when the message only repeats the title, the body uses
        // the same fixed label as the subtext.
        val displayMessage = cleanMessage.ifBlank { "سافت‌ساب جدید" }

        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(cleanTitle)
            .setContentText(displayMessage)
            .setSubText("سافت‌ساب جدید")
            .setStyle(NotificationCompat.BigTextStyle().bigText(displayMessage))
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setVibrate(longArrayOf(0, 300, 150, 300))
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)

        if (bitmap != null) {
            builder.setLargeIcon(bitmap)
        }

        // A failure to post is only logged and never thrown to the caller.
        try {
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.notify(notificationId, builder.build())
        } catch (e: Exception) {
            Log.e("SoftsubNotification", "Failed to post softsub notification: ${e.message}", e)
        }
    }
}
