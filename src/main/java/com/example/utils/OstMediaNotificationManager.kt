/*
 * Shows a media player on the lock screen and in the notification shade for one track at a time,
 * and routes its buttons back to lambdas supplied by the caller. `init` creates the notification
 * channel and one shared `MediaSession`, whose callbacks forward to `onPrev`, `onTogglePlayPause`,
 * `onNext` and `onStop`. `showOrUpdateNotification` calls `init` itself, pushes metadata and
 * playback state into that session, then posts a notification under one fixed id. That
 * notification's buttons send broadcasts to `OstMediaReceiver`, which calls the same lambdas. If a
 * lambda is unset when its button is pressed, the press does nothing.
 */
package com.example.utils

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.MediaMetadata
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.os.Build
import com.example.MainActivity

object OstMediaNotificationManager {
    /**
     * A fixed id, so each show call replaces the previous notification instead of adding another
     * one.
     */
    private const val NOTIFICATION_ID = 4001
    const val CHANNEL_ID = "ost_media_channel"

    // Intent actions handled by OstMediaReceiver
    const val ACTION_PREV = "com.example.ACTION_OST_PREV"
    const val ACTION_TOGGLE = "com.example.ACTION_OST_TOGGLE"
    const val ACTION_NEXT = "com.example.ACTION_OST_NEXT"
    const val ACTION_STOP = "com.example.ACTION_OST_STOP"

    // Callbacks invoked by notification and media session controls
    var onPrev: (() -> Unit)? = null
    var onTogglePlayPause: (() -> Unit)? = null
    var onNext: (() -> Unit)? = null
    var onStop: (() -> Unit)? = null

    /**
     * Created once by `init` and never released here. The same object is shared by every show call
     * and reused after `dismissNotification`.
     */
    private var mediaSession: MediaSession? = null

    /**
     * Can be called repeatedly: creating a channel with an existing id only updates that channel,
     * and the session is built only while it is still null.
     */
    fun init(context: Context) {
        val appContext = context.applicationContext
        
        // Setup Notification channel for Android 8.0+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channelName = "پخش‌کننده OST"
            val channelDesc = "کنترل‌های پخش موسیقی روی صفحه قفل و اعلان‌ها"
            val channel = NotificationChannel(
                CHANNEL_ID,
                channelName,
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = channelDesc
                setShowBadge(false)
            }
            val notificationManager = appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }

        // Initialize Media Session for lock-screen controls and media buttons
        if (mediaSession == null) {
            mediaSession = MediaSession(appContext, "OstMediaSession").apply {
                setCallback(object : MediaSession.Callback() {
                    // Both play and pause map to the same toggle, so the callback must check the
                    // player's current state to decide what to do.
                    override fun onPlay() {
                        onTogglePlayPause?.invoke()
                    }
                    override fun onPause() {
                        onTogglePlayPause?.invoke()
                    }
                    override fun onSkipToNext() {
                        onNext?.invoke()
                    }
                    override fun onSkipToPrevious() {
                        onPrev?.invoke()
                    }
                    override fun onStop() {
                        onStop?.invoke()
                    }
                })
                // The session must be active for the system to route media buttons and lock-screen
                // controls to these callbacks.
                isActive = true
            }
        }
    }

    /**
     * Each call rebuilds the whole notification from its arguments; nothing from the previous call
     * is kept except the session. The defaults of 0 give a position of 0 and an unknown duration.
     */
    fun showOrUpdateNotification(
        context: Context,
        trackTitle: String,
        artistName: String,
        albumTitle: String,
        isPlaying: Boolean,
        positionMs: Long = 0, // current playback position in ms
        durationMs: Long = 0  // total duration in ms
    ) {
        val appContext = context.applicationContext
        // Lets this method work without a prior `init` call; after the first time, it only
        // refreshes the channel.
        init(appContext)

        // Not null once `init` has run; the elvis operator just gives a non-null local.
        val session = mediaSession ?: return

        // 1. Update Media Metadata for Lock-Screen
        val metadataBuilder = MediaMetadata.Builder()
            .putString(MediaMetadata.METADATA_KEY_TITLE, trackTitle)
            .putString(MediaMetadata.METADATA_KEY_ARTIST, artistName.ifBlank { albumTitle })
            .putString(MediaMetadata.METADATA_KEY_ALBUM, albumTitle)
            .putLong(MediaMetadata.METADATA_KEY_DURATION, if (durationMs > 0) durationMs else -1)
        // The artist falls back to the album title when blank, for example artist "" and album "X"
        // gives "X". A duration of 0 or less is stored as -1 instead of the raw value.
        session.setMetadata(metadataBuilder.build())

        // 2. Update Playback State for Lock-Screen controls
        val stateBuilder = PlaybackState.Builder()
            .setActions(
                PlaybackState.ACTION_PLAY_PAUSE or
                PlaybackState.ACTION_PLAY or
                PlaybackState.ACTION_PAUSE or
                PlaybackState.ACTION_SKIP_TO_NEXT or
                PlaybackState.ACTION_SKIP_TO_PREVIOUS or
                PlaybackState.ACTION_STOP
            )
            .setState(
                if (isPlaying) PlaybackState.STATE_PLAYING else PlaybackState.STATE_PAUSED,
                positionMs,
                1.0f
            )
        // The action mask lists every control the lock screen may offer. Speed 1.0 with
        // `STATE_PLAYING` lets the system advance the shown position from `positionMs`. Setting
        // `isActive` again here reactivates the session after `dismissNotification`.
        session.setPlaybackState(stateBuilder.build())
        session.isActive = true

        // 3. Prepare Notification PendingIntents
        val mainActivityIntent = Intent(appContext, MainActivity::class.java).apply {
            // `SINGLE_TOP` reuses `MainActivity` when it is already on top instead of stacking a
            // new copy.
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // Each `PendingIntent` gets its own request code, from 0 to 4. `FLAG_IMMUTABLE` keeps
        // other apps from altering the wrapped intent, and a mutability flag is required when
        // targeting Android 12 or later.
        val contentPendingIntent = PendingIntent.getActivity(
            appContext,
            0,
            mainActivityIntent,
            PendingIntent.FLAG_IMMUTABLE
        )

        // An explicit intent to `OstMediaReceiver`; only the action string decides which callback
        // runs there.
        val prevIntent = Intent(appContext, OstMediaReceiver::class.java).apply {
            action = ACTION_PREV
        }
        val prevPendingIntent = PendingIntent.getBroadcast(
            appContext,
            1,
            prevIntent,
            PendingIntent.FLAG_IMMUTABLE
        )

        val toggleIntent = Intent(appContext, OstMediaReceiver::class.java).apply {
            action = ACTION_TOGGLE
        }
        val togglePendingIntent = PendingIntent.getBroadcast(
            appContext,
            2,
            toggleIntent,
            PendingIntent.FLAG_IMMUTABLE
        )

        val nextIntent = Intent(appContext, OstMediaReceiver::class.java).apply {
            action = ACTION_NEXT
        }
        val nextPendingIntent = PendingIntent.getBroadcast(
            appContext,
            3,
            nextIntent,
            PendingIntent.FLAG_IMMUTABLE
        )

        val stopIntent = Intent(appContext, OstMediaReceiver::class.java).apply {
            action = ACTION_STOP
        }
        // Also used as the delete intent, so swiping the notification away fires `onStop`.
        val stopPendingIntent = PendingIntent.getBroadcast(
            appContext,
            4,
            stopIntent,
            PendingIntent.FLAG_IMMUTABLE
        )

        // 4. Build Media Style Notification
        val notificationBuilder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A channel id is required from Android 8 on; older versions use the constructor
            // without one.
            Notification.Builder(appContext, CHANNEL_ID)
        } else {
            Notification.Builder(appContext)
        }

        // `setOngoing(isPlaying)` keeps the notification from being swiped away only while
        // playing. Once paused, a swipe sends the stop broadcast through the delete intent.
        notificationBuilder
            .setContentTitle(trackTitle)
            .setContentText(artistName.ifBlank { albumTitle })
            .setSubText(albumTitle)
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentIntent(contentPendingIntent)
            .setDeleteIntent(stopPendingIntent)
            .setOngoing(isPlaying)
            .setVisibility(Notification.VISIBILITY_PUBLIC)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // `MediaStyle` is applied only from Android 8 on, so older versions show a plain
            // notification with the buttons. Indices 0, 1 and 2 refer to the actions in the order
            // they are added below: previous, toggle, next.
            val mediaStyle = Notification.MediaStyle()
                .setMediaSession(session.sessionToken)
                .setShowActionsInCompactView(0, 1, 2) // Show prev, play/pause, and next in compact view
            notificationBuilder.setStyle(mediaStyle)
        }

        // Add notification Actions
        // Action 1: Previous
        notificationBuilder.addAction(
            Notification.Action.Builder(
                android.R.drawable.ic_media_previous,
                "قبلی",
                prevPendingIntent
            ).build()
        )

        // Action 2: Play/Pause toggle
        if (isPlaying) {
            // The icon shows pause while playing and play while paused, but both send the same
            // toggle broadcast.
            notificationBuilder.addAction(
                Notification.Action.Builder(
                    android.R.drawable.ic_media_pause,
                    "توقف",
                    togglePendingIntent
                ).build()
            )
        } else {
            notificationBuilder.addAction(
                Notification.Action.Builder(
                    android.R.drawable.ic_media_play,
                    "پخش",
                    togglePendingIntent
                ).build()
            )
        }

        // Action 3: Next
        notificationBuilder.addAction(
            Notification.Action.Builder(
                android.R.drawable.ic_media_next,
                "بعدی",
                nextPendingIntent
            ).build()
        )

        val notificationManager = appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Any exception from posting is printed and ignored, so the session metadata and state set
        // above remain even when no notification appears.
        try {
            notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Removes the notification and deactivates the session so the lock-screen controls go away.
     * The session and callbacks are kept, and the next show call reactivates them.
     */
    fun dismissNotification(context: Context) {
        val appContext = context.applicationContext
        val notificationManager = appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        try {
            notificationManager.cancel(NOTIFICATION_ID)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        mediaSession?.isActive = false
    }
}
