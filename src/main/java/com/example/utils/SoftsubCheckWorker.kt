/*
 * Runs SoftsubChecker.checkPage1Softsubs in the background through WorkManager. schedulePeriodic
 * enqueues one named periodic request that waits for a connected network. Each run of doWork
 * reports success, or asks WorkManager to retry if the check throws.
 */
package com.example.utils

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

class SoftsubCheckWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        try {
            SoftsubChecker.checkPage1Softsubs(applicationContext)
            return Result.success()
        } catch (e: Exception) {
            return Result.retry()
        }
    }

    companion object {
        private const val UNIQUE_WORK_NAME = "SoftsubPeriodicCheckWork"

        fun schedulePeriodic(context: Context) {
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            val periodicRequest = PeriodicWorkRequestBuilder<SoftsubCheckWorker>(
                15, TimeUnit.MINUTES, // repeatInterval
                5, TimeUnit.MINUTES   // flexInterval
            )
                .setConstraints(constraints)
                .build()

            // KEEP leaves a request already enqueued under this name untouched, so calling
            // schedulePeriodic on every start does not restart the 15-minute cycle.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                UNIQUE_WORK_NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                periodicRequest
            )
        }
    }
}
