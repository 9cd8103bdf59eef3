package com.example.utils

import android.content.Context
import android.util.Log
import com.example.data.AppDatabase
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Receives registration token refreshes and incoming messages, and turns each message into a
 * softsub notification.
 */
class FirebaseNotificationService : FirebaseMessagingService() {

    companion object {
        private const val TAG = "FCM_Notification"
        const val KEY_FCM_TOKEN = "fcm_token"
        const val FCM_PREFS = "fcm_prefs"

        // Target standard subscription topics
        const val TOPIC_SOFTSUBS = "softsubs"
        const val TOPIC_MOVIES = "movies"
        const val TOPIC_SERIES = "series"
        const val TOPIC_ALL = "all"

        /**
         * Creates the notification channel, subscribes to the default topics
         * and stores the current registration token in shared preferences.
         */
        fun initializeFCM(context: Context) {
            // Only synchronous errors land in this catch; the token listener runs later and is not
            // covered by it.
            try {
                // Ensure notification channel is active
                SoftsubNotificationManager.createNotificationChannel(context)

                // Subscribe to topics
                subscribeToTopics()

                // Retrieve current device registration token
                FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                    if (!task.isSuccessful) {
                        Log.w(TAG, "Fetching FCM registration token failed", task.exception)
                        // On failure the previously stored token is left in place.
                        return@addOnCompleteListener
                    }

                    // Get new FCM registration token
                    val token = task.result
                    Log.d(TAG, "FCM Registered Token received")

                    // Save to SharedPreferences
                    val prefs = context.getSharedPreferences(FCM_PREFS, Context.MODE_PRIVATE)
                    // apply() writes asynchronously; onNewToken writes the same key, so the later
                    // write wins.
                    prefs.edit().putString(KEY_FCM_TOKEN, token).apply()
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error initializing FCM: ${e.message}")
            }
        }

        /**
         * Subscribes to the softsubs and all topics.
         */
        fun subscribeToTopics() {
            // subscribeToTopic returns a Task whose result is ignored, so a failed subscription is
            // never logged here.
            try {
                FirebaseMessaging.getInstance().subscribeToTopic(TOPIC_SOFTSUBS)
                FirebaseMessaging.getInstance().subscribeToTopic(TOPIC_ALL)
            } catch (e: Exception) {
                Log.e(TAG, "Error subscribing to FCM topics: ${e.message}")
            }
        }
    }

    /**
     * Topic subscriptions belong to a token, so they are renewed whenever the token changes.
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Log.d(TAG, "New FCM Token received")

        // Sync update token into SharedPreferences
        getSharedPreferences(FCM_PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_FCM_TOKEN, token)
            .apply()

        // Subscribe to topics again for the new token
        subscribeToTopics()
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        Log.d(TAG, "FCM Message received from: ${remoteMessage.from}, data: ${remoteMessage.data}")

        // Parse the payload and dispatch the notification off the main thread
        serviceScope.launch {
            // This catch keeps a failure local to this message's job, and SupervisorJob leaves
            // other jobs running.
            try {
                val data = remoteMessage.data
                val notification = remoteMessage.notification

                // Each field falls back through alternative keys, then the notification block
                val postIdStr = data["post_id"] ?: data["postId"] ?: data["id"] ?: "0"
                // Non-numeric ids become 0, e.g. "abc" -> 0, which skips the database lookup
                // below.
                val postId = postIdStr.toIntOrNull() ?: 0

                // Data keys take priority over the notification block.
                val titleText = data["title"] ?: notification?.title ?: "سافت\u200cساب جدید اضافه شد"
                val messageBody = data["message"] ?: data["body"] ?: data["description"] ?: notification?.body ?: "قسمت جدید با زیرنویس سافت ساب در دسترس است."

                var posterUrlStr = data["poster_url"] ?: data["poster"] ?: data["image"] ?: notification?.imageUrl?.toString()
                // Only a missing or non-numeric content_id falls through to contentId; "0" stops
                // at 0.
                var contentIdInt = data["content_id"]?.toIntOrNull() ?: data["contentId"]?.toIntOrNull() ?: 0

                // Resolve content ID and poster from the local database using postId if no content ID was given
                if (contentIdInt == 0 && postId > 0) {
                    try {
                        val db = AppDatabase.getDatabase(applicationContext)
                        val item = db.contentDao().getContentById(postId + 10000)
                        if (item != null) {
                            contentIdInt = item.id
                            // A poster from the payload wins; the database poster fills in only
                            // when it is blank.
                            if (posterUrlStr.isNullOrBlank()) {
                                posterUrlStr = item.posterPath
                            }
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "Error resolving content from DB: ${e.message}")
                    }
                }

                // Fall back to the post's local id if no content ID could be resolved
                if (contentIdInt == 0) {
                    // Example: no content id and post 42 not in the database gives 10042; with postId
                    // 0 it stays 0.
                    contentIdInt = if (postId > 0) postId + 10000 else 0
                }

                // Dispatch using SoftsubNotificationManager
                SoftsubNotificationManager.dispatchSoftsubNotification(
                    applicationContext,
                    postId,
                    contentIdInt,
                    titleText,
                    messageBody,
                    posterUrlStr
                )

            } catch (e: Exception) {
                // Any failure here means no notification is shown for this message.
                Log.e(TAG, "Error processing FCM notification: ${e.message}", e)
            }
        }
    }

    // Coroutine scope bounded to SupervisorJob lifetime
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
}
