/*
 * Receives the broadcasts sent by the notification's buttons, or by swiping it away, and runs the
 * matching `OstMediaNotificationManager` callback.
 */
package com.example.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class OstMediaReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        // Intents with no action, or with an action not listed below, are ignored. A null callback
        // also makes the press do nothing.
        val action = intent?.action ?: return
        when (action) {
            OstMediaNotificationManager.ACTION_PREV -> {
                OstMediaNotificationManager.onPrev?.invoke()
            }
            OstMediaNotificationManager.ACTION_TOGGLE -> {
                OstMediaNotificationManager.onTogglePlayPause?.invoke()
            }
            OstMediaNotificationManager.ACTION_NEXT -> {
                OstMediaNotificationManager.onNext?.invoke()
            }
            OstMediaNotificationManager.ACTION_STOP -> {
                OstMediaNotificationManager.onStop?.invoke()
            }
        }
    }
}
