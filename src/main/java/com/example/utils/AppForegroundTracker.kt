package com.example.utils

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Tells whether any activity of the app is started (visible), which decides between the in-app
 * banner and a system notification.
 */
object AppForegroundTracker {
    // Started minus stopped activities; the callbacks run on the main thread.
    private var startedActivities = 0

    @Volatile
    var isForeground: Boolean = false
        private set

    fun init(app: Application) {
        startedActivities = 0
        isForeground = false
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityStarted(activity: Activity) {
                startedActivities++
                isForeground = true
            }

            override fun onActivityStopped(activity: Activity) {
                startedActivities = (startedActivities - 1).coerceAtLeast(0)
                isForeground = startedActivities > 0
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }
}
