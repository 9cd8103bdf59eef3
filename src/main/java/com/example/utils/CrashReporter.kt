/*
 * Records uncaught exceptions as JSON in app-private storage and posts them as form data to a
 * crash endpoint on a later launch; handled exceptions are posted at once instead. The crash path
 * runs only through the handler that init installs, and init then tries to upload any report left
 * by an earlier session. The single pending file is the only state shared between the save and
 * upload paths. It is deleted only after an accepted post or when blank. Network calls run in
 * fire-and-forget IO coroutines whose failures are only logged.
 */
package com.example.utils

import android.content.Context
import android.os.Build
import android.util.Log
import com.example.api.RetrofitClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.FormBody
import okhttp3.Request
import org.json.JSONObject
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object CrashReporter {
    private const val TAG = "CrashReporter"
    private const val CRASH_ENDPOINT = "https://crash-reports.example/crash-report.php"
    private const val CRASH_FILE_NAME = "crash_report_pending.json"

    /**
     * Previous process-wide handler, kept so crashes still reach it after this object's handler
     * has run.
     */
    private var defaultHandler: Thread.UncaughtExceptionHandler? = null

    fun init(context: Context) {
        val appContext = context.applicationContext
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler()

        // The report is saved synchronously first, because the delegated handler may end the
        // process before any later work could run.
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            saveCrashLog(appContext, thread, throwable)
            defaultHandler?.uncaughtException(thread, throwable)
        }

        // Check and send any pending crash logs from previous sessions
        sendPendingCrashReports(appContext)
    }

    /**
     * Runs on the crashing thread; every failure is caught so the delegation to the earlier
     * handler still happens.
     */
    private fun saveCrashLog(context: Context, thread: Thread, throwable: Throwable) {
        try {
            val stringWriter = StringWriter()
            val printWriter = PrintWriter(stringWriter)
            throwable.printStackTrace(printWriter)
            val stackTrace = stringWriter.toString()

            val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
            val timestamp = dateFormat.format(Date())

            val crashJson = JSONObject().apply {
                put("app_name", "ProMoviz")
                put("app_version_name", "2.1")
                put("app_version_code", 5)
                put("android_version", Build.VERSION.RELEASE)
                put("sdk_int", Build.VERSION.SDK_INT)
                put("manufacturer", Build.MANUFACTURER)
                put("device_model", Build.MODEL)
                put("thread_name", thread.name)
                put("exception_class", throwable.javaClass.name)
                put("exception_message", throwable.localizedMessage ?: "No message")
                put("stacktrace", stackTrace)
                put("timestamp", timestamp)
            }

            // Persisted so it can be sent on the next launch
            val file = File(context.filesDir, CRASH_FILE_NAME)
            // writeText replaces the file, so only the most recent crash waits for upload.
            file.writeText(crashJson.toString())
            Log.e(TAG, "Uncaught exception logged and saved to ${file.absolutePath}")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to save crash log", e)
        }
    }

    /**
     * Public so it can also be called outside init, for example to retry after an earlier failed
     * upload.
     */
    fun sendPendingCrashReports(context: Context) {
        val appContext = context.applicationContext
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val file = File(appContext.filesDir, CRASH_FILE_NAME)
                if (!file.exists()) return@launch

                val content = file.readText()
                // A blank file has nothing to send, so it is removed rather than parsed.
                if (content.isBlank()) {
                    file.delete()
                    return@launch
                }

                // Malformed JSON throws here, and the catch below leaves the file in place.
                val json = JSONObject(content)

                val formBody = FormBody.Builder()
                    .add("action", "report_crash")
                    .add("app_name", json.optString("app_name", "ProMoviz"))
                    .add("version", "${json.optString("app_version_name")} (${json.optInt("app_version_code")})")
                    .add("device", "${json.optString("manufacturer")} ${json.optString("device_model")}")
                    .add("os", "Android ${json.optString("android_version")} (API ${json.optInt("sdk_int")})")
                    .add("thread", json.optString("thread_name", "main"))
                    .add("exception", "${json.optString("exception_class")}: ${json.optString("exception_message")}")
                    .add("stacktrace", json.optString("stacktrace", ""))
                    .add("timestamp", json.optString("timestamp", ""))
                    .build()

                val request = Request.Builder()
                    .url(CRASH_ENDPOINT)
                    .post(formBody)
                    .build()

                val response = RetrofitClient.okHttpClient.newCall(request).execute()
                // On a non-success status the file is kept, so the report is retried on the next
                // call.
                if (response.isSuccessful || response.code == 200 || response.code == 201) {
                    Log.i(TAG, "Crash report successfully transmitted to server.")
                    file.delete()
                } else {
                    Log.w(TAG, "Crash report server returned status ${response.code}")
                }
                response.close()
            } catch (e: Exception) {
                Log.e(TAG, "Failed to send crash report", e)
            }
        }
    }

    /**
     * Unlike fatal crashes, nothing is written to disk. If the post fails, the report is lost
     * after being logged. tagExtra is sent as the "tag" field and defaults to empty text.
     */
    fun logHandledException(context: Context, throwable: Throwable, tagExtra: String = "") {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val stringWriter = StringWriter()
                val printWriter = PrintWriter(stringWriter)
                throwable.printStackTrace(printWriter)
                val stackTrace = stringWriter.toString()

                val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                val timestamp = dateFormat.format(Date())

                // Device details are read live from Build here rather than from a saved file, and
                // the action value tells the server this is non-fatal.
                val formBody = FormBody.Builder()
                    .add("action", "report_non_fatal")
                    .add("app_name", "ProMoviz")
                    .add("version", "2.1 (5)")
                    .add("device", "${Build.MANUFACTURER} ${Build.MODEL}")
                    .add("os", "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
                    .add("tag", tagExtra)
                    .add("exception", "${throwable.javaClass.name}: ${throwable.localizedMessage}")
                    .add("stacktrace", stackTrace)
                    .add("timestamp", timestamp)
                    .build()

                val request = Request.Builder()
                    .url(CRASH_ENDPOINT)
                    .post(formBody)
                    .build()

                // The response is closed at once without a status check, so a rejected post goes
                // unnoticed.
                RetrofitClient.okHttpClient.newCall(request).execute().close()
            } catch (e: Exception) {
                Log.e(TAG, "Failed to log non-fatal exception", e)
            }
        }
    }
}
