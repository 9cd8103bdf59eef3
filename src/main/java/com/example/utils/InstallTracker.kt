/*
 * Reports the app's first launch once per install. `init` reads a stored flag and, if it is unset,
 * runs `reportFirstLaunch` on an IO coroutine. `reportFirstLaunch` builds the same device fields
 * twice, as a JSON body and as a form body, and posts them to two endpoints in turn, stopping at
 * the first 2xx reply. The flag is written to shared preferences only after a 2xx reply, so a
 * launch where every post fails or throws leaves it unset and the next `init` tries again. A
 * random install id is stored before sending and reused on every retry.
 */
package com.example.utils

import android.content.Context
import android.util.Log
import com.example.api.RetrofitClient
import kotlinx.coroutines.launch
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Sends a one-time install ping on first launch.
 * Retries on later launches until one endpoint accepts the ping.
 */
object InstallTracker {
    private const val TAG = "InstallTracker"
    private const val TRACKER_ENDPOINT_REST = "https://install-tracker.example/wp-json/app/v1/install-ping"
    private const val TRACKER_ENDPOINT_PHP = "https://install-tracker.example/install-tracker.php"
    private const val PREFS_NAME = "app_install_tracker_prefs"
    /**
     * Becomes true only after an endpoint answers with a 2xx status; while it is false, every
     * `init` starts another attempt.
     */
    private const val KEY_INSTALL_REPORTED = "is_install_ping_sent_v1"
    /**
     * Holds the random id created on the first attempt and kept across failed attempts, so each
     * retry sends the same id.
     */
    private const val KEY_INSTALL_UUID = "device_install_uuid"

    /**
     * Returns at once, because the network work runs off the caller's thread. Only the application
     * context is passed on, so the coroutine holds no activity.
     */
    fun init(context: Context) {
        val appContext = context.applicationContext
        val prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val isReported = prefs.getBoolean(KEY_INSTALL_REPORTED, false)
        
        if (isReported) {
            Log.d(TAG, "Install ping already transmitted previously. Skipping.")
            return
        }

        // Each call creates its own scope with no lifecycle owner, so the coroutine runs to its
        // end even if the caller goes away.
        kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.IO).launch {
            reportFirstLaunch(appContext)
        }
    }

    /**
     * Makes blocking HTTP calls one after another, so it must stay off the main thread, as `init`
     * arranges. The flag is checked again here before any work.
     */
    private fun reportFirstLaunch(context: Context) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        
        // Check if already sent
        if (prefs.getBoolean(KEY_INSTALL_REPORTED, false)) return
        
        // Get or generate unique Install UUID
        var installId = prefs.getString(KEY_INSTALL_UUID, null)
        // `apply` writes to disk in the background, but the in-memory preferences hold the id at
        // once, so a later read in this process sees it.
        if (installId == null) {
            installId = java.util.UUID.randomUUID().toString()
            prefs.edit().putString(KEY_INSTALL_UUID, installId).apply()
        }

        // Format current timestamp
        val dateStr = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US)
            .format(java.util.Date())

        // Capitalises only the first character, using the US locale. For example, "acme" becomes
        // "Acme"; the rest of the string is left as is.
        val manufacturer = android.os.Build.MANUFACTURER
            .replaceFirstChar {
                if (it.isLowerCase()) it.titlecase(java.util.Locale.US)
                else it.toString()
            }
        
        val model = android.os.Build.MODEL
        val version = android.os.Build.VERSION.RELEASE
        val sdkInt = android.os.Build.VERSION.SDK_INT
        val lang = java.util.Locale.getDefault().language

        Log.i(TAG, "Preparing first-launch install ping: $manufacturer $model (Android $version, v2.1)")

        val rawBody = FormBody.Builder()
            .add("action", "install_ping")
            .add("install_id", installId)
            .add("app_name", "ProMoviz")
            .add("package_name", context.packageName)
            .add("version_name", "2.1")
            .add("version_code", 5.toString())
            .add("manufacturer", manufacturer)
            .add("device_model", model)
            .add("device", "$manufacturer $model")
            .add("android_version", version)
            .add("sdk_int", sdkInt.toString())
            .add("os", "Android $version (API $sdkInt)")
            .add("language", lang)
            .add("install_time", dateStr)
            .build()

        // Carries the same fields as the form body, but `version_code` and `sdk_int` stay numbers
        // in JSON, while the form sends them as strings.
        val jsonPayload = org.json.JSONObject().apply {
            put("action", "install_ping")
            put("install_id", installId)
            put("app_name", "ProMoviz")
            put("package_name", context.packageName)
            put("version_name", "2.1")
            put("version_code", 5)
            put("manufacturer", manufacturer)
            put("device_model", model)
            put("device", "$manufacturer $model")
            put("android_version", version)
            put("sdk_int", sdkInt)
            put("os", "Android $version (API $sdkInt)")
            put("language", lang)
            put("install_time", dateStr)
        }
        val jsonBody = jsonPayload.toString()
            .toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull())

        // The order matters: the JSON endpoint is tried first, and the form endpoint is used only
        // if the first one returns a non-2xx status or throws.
        val endpointsToTry = listOf(
            TRACKER_ENDPOINT_REST to jsonBody,
            TRACKER_ENDPOINT_PHP to rawBody
        )

        for ((url, body) in endpointsToTry) {
            try {
                val request = Request.Builder()
                    .url(url)
                    .post(body)
                    .header("User-Agent", "ProMoviz-App/2.1 (Android $version; $manufacturer $model)")
                    .build()

                // `execute` blocks until the reply arrives. The response is closed straight away
                // because only the status code is read.
                val response = RetrofitClient.okHttpClient.newCall(request).execute()
                val code = response.code
                response.close()
                
                // Any status from 200 to 299 counts as delivered; any other status falls through
                // to the next endpoint.
                if (code in 200..299) {
                    Log.i(TAG, "Install ping successfully transmitted to $url (Status $code)")
                    // Set only on success; this is what stops later `init` calls from sending
                    // again.
                    prefs.edit().putBoolean(KEY_INSTALL_REPORTED, true).apply()
                    Log.d(TAG, "Install status marked as reported successfully.")
                    return // Stop further attempts upon success
                } else {
                    Log.w(TAG, "Install ping to $url returned status $code")
                }
            } catch (e: Exception) {
                // Errors are caught per endpoint, so the loop still tries the next one.
                Log.w(TAG, "Failed sending install ping to $url: ${e.localizedMessage}")
            }
        }
        
        // Reached only when no endpoint returned 2xx; the flag stays false.
        Log.w(TAG, "Install ping could not be sent right now. Will retry on next app launch.")
    }
}
