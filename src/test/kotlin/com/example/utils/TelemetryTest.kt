/*
 * Checks CrashReporter and InstallTracker against telemetry endpoints that append each received
 * request as one JSON line to a file under stubs/out; records reads those lines back as objects.
 * The crash test replaces the default uncaught-exception handler, so the handler captured at
 * construction is restored after each test. Uploads and pings run off the test thread, so both
 * tests wait on a side effect before reading the records.
 */
package com.example.utils

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.util.UUID
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Crash capture and upload, and the install ping, against the stand-in telemetry endpoints. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TelemetryTest {
    private val ctx: Application get() = ApplicationProvider.getApplicationContext()
    /**
     * Captured when the test instance is built, which is before any test body changes the handler.
     */
    private val previousHandler = Thread.getDefaultUncaughtExceptionHandler()

    @After
    fun restoreHandler() = Thread.setDefaultUncaughtExceptionHandler(previousHandler)

    private fun records(name: String) =
        File(System.getProperty("user.dir"), "stubs/out/$name").takeIf { it.exists() }?.readLines()?.map(::JSONObject) ?: emptyList()

    @Test
    fun `a crash is saved, chained on, and uploaded on the next start`() {
        var chained: Throwable? = null
        // This handler becomes the previous one, so the test can see whether CrashReporter passes
        // the exception on after saving it.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> chained = e }
        CrashReporter.init(ctx)
        val marker = "boom-" + UUID.randomUUID()
        val crash = IllegalStateException(marker)
        // Calls the installed handler directly instead of throwing, so the test thread keeps
        // running.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), crash)
        assertEquals(crash, chained)
        val pending = File(ctx.filesDir, "crash_report_pending.json")
        assertEquals(marker, JSONObject(pending.readText()).getString("exception_message"))

        CrashReporter.sendPendingCrashReports(ctx)
        waitFor("pending file removed after a 2xx") { !pending.exists() }
        // Takes the last record containing the random marker, because the file keeps lines from
        // earlier runs.
        val sent = records("crash-reports.jsonl").last { it.optString("exception").contains(marker) }
        assertEquals("report_crash", sent.getString("action"))
        assertEquals("java.lang.IllegalStateException: $marker", sent.getString("exception"))
        assertEquals("2.1 (5)", sent.getString("version"))
    }

    @Test
    fun `install ping is sent once with a stable id`() {
        val prefs = ctx.getSharedPreferences("app_install_tracker_prefs", Context.MODE_PRIVATE)
        InstallTracker.init(ctx)
        waitFor("ping reported") { prefs.getBoolean("is_install_ping_sent_v1", false) }
        val id = prefs.getString("device_install_uuid", null)!!
        // Filtered by this install's id, because the records file also holds pings from earlier
        // runs.
        val pings = records("install-pings.jsonl").filter { it.optString("install_id") == id }
        assertEquals(1, pings.size)
        assertEquals("/wp-json/app/v1/install-ping", pings[0].getString("_path"))
        assertEquals(ctx.packageName, pings[0].getString("package_name"))

        // A second init after the sent flag is set must not ping again. The fixed sleep gives any
        // stray ping time to arrive before counting.
        InstallTracker.init(ctx)
        Thread.sleep(500)
        assertEquals(1, records("install-pings.jsonl").count { it.optString("install_id") == id })
    }
}
