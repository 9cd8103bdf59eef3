/*
 * Builds a one-time SoftsubCheckWorker request that first waits delaySeconds and then also waits
 * for a connected network, and enqueues it with WorkManager under one fixed unique name.
 */
package com.example.utils

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

/**
 * Schedules one softsub check (SoftsubCheckWorker) after a delay; a newer schedule replaces a
 * pending one.
 */
object SoftsubAlarmScheduler {
    private const val UNIQUE_WORK_NAME = "SoftsubOneTimeCheckWork"

    fun scheduleNext(context: Context, delaySeconds: Long) {
        val request = OneTimeWorkRequestBuilder<SoftsubCheckWorker>()
            .setInitialDelay(delaySeconds, TimeUnit.SECONDS)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        // With REPLACE, the earlier request's delay is dropped: scheduling 600 s and then 60 s
        // leaves one run, 60 s after the second call.
        WorkManager.getInstance(context).enqueueUniqueWork(UNIQUE_WORK_NAME, ExistingWorkPolicy.REPLACE, request)
    }
}
