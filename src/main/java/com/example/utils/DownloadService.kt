/*
 * Runs a foreground service whose only work is to show an ongoing, low-priority notification while
 * downloads run elsewhere. Callers use the companion's start and stop helpers. Each start command
 * creates the channel, builds the notification and moves the service to the foreground. Binding is
 * not supported, because onBind returns null.
 */
package com.example.utils

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.example.R

/**
 * Foreground service that keeps the process alive while DownloadManagerEngine downloads.
 */
class DownloadService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels are needed from Android 8. Creating one again with the same ID on a later
            // start command keeps the existing channel.
            val channel = NotificationChannel(CHANNEL_ID, "دانلودها", NotificationManager.IMPORTANCE_LOW)
            (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(channel)
        }
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("در حال دانلود")
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From Android 10 the service type is passed explicitly, and it has to agree with the
            // type declared for the service in the manifest.
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
        // If the system kills the process, the service is not restarted on its own.
        return START_NOT_STICKY
    }

    companion object {
        private const val TAG = "DownloadService"
        private const val CHANNEL_ID = "channel_downloads"
        private const val NOTIFICATION_ID = 4201

        fun start(context: Context) {
            // A start from the background can be refused (Android 12+); the download still runs.
            try {
                ContextCompat.startForegroundService(context, Intent(context, DownloadService::class.java))
            } catch (e: Exception) {
                // A refused start is only logged, so a caller never sees an exception from start.
                Log.w(TAG, "Foreground service not started: ${e.message}")
            }
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, DownloadService::class.java))
        }
    }
}
