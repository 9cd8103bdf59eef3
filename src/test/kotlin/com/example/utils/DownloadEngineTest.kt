package com.example.utils

import android.app.Application
import android.os.Environment
import androidx.test.core.app.ApplicationProvider
import com.example.data.AppDatabase
import com.example.data.UserEntity
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.Collections
import java.util.concurrent.Executors
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Episode downloads through DownloadManagerEngine: the stand-in's credential-gated media, and a local server for large files. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DownloadEngineTest {
    private val ctx: Application get() = ApplicationProvider.getApplicationContext()

    private fun engine(): DownloadManagerEngine {
        // The engine is a process singleton; each test gets one bound to its own application and database.
        DownloadManagerEngine::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        runBlocking { AppDatabase.getDatabase(ctx).userDao().insertUser(UserEntity(username = "sara", password = "sara1234")) }
        return DownloadManagerEngine.getInstance(ctx)
    }

    private fun waitDone(engine: DownloadManagerEngine, urls: List<String>): List<com.example.data.DownloadEntity> {
        val end = System.currentTimeMillis() + 30_000
        while (true) {
            val done = runBlocking { engine.downloadDao.getAllCompletedDownloads() }.filter { it.url in urls }
            if (done.size == urls.size) return done
            assertTrue("downloads not finished", System.currentTimeMillis() < end)
            Thread.sleep(100)
        }
    }

    @Test
    fun `queued episodes download with the user's credentials into Downloads`() {
        val engine = engine()
        val base = "https://prdl.ir/dl/series/Moon.Garden/Moon.Garden.S01E0"
        val items = (1..2).map { BatchDownloadItem("قسمت $it", "720p", "$base$it.720p.WEB-DL.mp4", false) }
        assertEquals(2, runBlocking { engine.enqueueBatchDownloads(1, 10101, "Moon Garden", "", items) })
        val done = waitDone(engine, items.map { it.url })
        val expected = File(System.getProperty("user.dir"), "stubs/out/media/prdl.ir/dl/series/Moon.Garden/Moon.Garden.S01E01.720p.WEB-DL.mp4")
        val file = File(done.first { it.url.contains("E01") }.localFilePath)
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), file.parentFile)
        assertTrue(file.readBytes().contentEquals(expected.readBytes()))
        // The same URLs again are not queued twice.
        assertEquals(0, runBlocking { engine.enqueueBatchDownloads(1, 10101, "Moon Garden", "", items) })
    }

    @Test
    fun `large files come in ranged parts and credentials stay with their origin`() {
        val body = ByteArray(1_500_000) { (it % 251).toByte() }
        val ranges = Collections.synchronizedList(mutableListOf<String>())
        val auths = Collections.synchronizedMap(mutableMapOf<String, String?>())
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            auths[ex.requestURI.path] = ex.requestHeaders.getFirst("Authorization")
            if (ex.requestURI.path == "/moved") {
                ex.responseHeaders.add("Location", "http://localhost:${server.address.port}/big.mkv")
                ex.sendResponseHeaders(302, -1)
            } else {
                val range = ex.requestHeaders.getFirst("Range")
                if (ex.requestMethod == "HEAD") {
                    ex.responseHeaders.set("Content-Length", body.size.toString())
                    ex.sendResponseHeaders(200, -1)
                } else if (range == null) {
                    ex.sendResponseHeaders(200, body.size.toLong())
                    ex.responseBody.write(body)
                } else {
                    ranges.add(range)
                    val (a, b) = range.removePrefix("bytes=").split("-").map { it.toInt() }
                    ex.responseHeaders.add("Content-Range", "bytes $a-$b/${body.size}")
                    ex.sendResponseHeaders(206, (b - a + 1).toLong())
                    ex.responseBody.write(body, a, b - a + 1)
                }
            }
            ex.close()
        }
        server.start()
        try {
            val engine = engine()
            val url = "http://127.0.0.1:${server.address.port}/moved"
            runBlocking { engine.enqueueBatchDownloads(1, 1, "Big", "", listOf(BatchDownloadItem("e1", "1080p", url, false))) }
            val done = waitDone(engine, listOf(url)).single()
            assertTrue(File(done.localFilePath).readBytes().contentEquals(body))
            assertEquals(4, ranges.size)
            assertEquals("Basic " + java.util.Base64.getEncoder().encodeToString("sara:sara1234".toByteArray()), auths["/moved"])
            // The redirect went to another host name, which gets no credentials.
            assertNull(auths["/big.mkv"])
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun `one download runs at a time, pausing starts the next and resuming continues from the bytes on disk`() {
        val body = ByteArray(400_000) { (it % 249).toByte() }
        val gets = Collections.synchronizedList(mutableListOf<String>())
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.executor = Executors.newCachedThreadPool()
        server.createContext("/") { ex ->
            val from = ex.requestHeaders.getFirst("Range")?.removePrefix("bytes=")?.removeSuffix("-")?.toInt() ?: 0
            if (ex.requestMethod == "HEAD") {
                ex.responseHeaders.set("Content-Length", body.size.toString())
                ex.sendResponseHeaders(200, -1)
            } else try {
                gets.add("${ex.requestURI.path} $from")
                ex.sendResponseHeaders(if (from > 0) 206 else 200, (body.size - from).toLong())
                // A whole file comes slowly (4 KB every 20 ms), so it is still running while the test looks.
                for (a in from until body.size step 4096) {
                    ex.responseBody.write(body, a, minOf(4096, body.size - a))
                    ex.responseBody.flush()
                    if (from == 0) Thread.sleep(20)
                }
            } catch (e: java.io.IOException) { }
            ex.close()
        }
        server.start()
        try {
            val engine = engine()
            val base = "http://127.0.0.1:${server.address.port}"
            val urls = listOf("$base/q1.mp4", "$base/q2.mp4")
            runBlocking { engine.enqueueBatchDownloads(1, 2, "Queue", "", urls.map { BatchDownloadItem("e", "720p", it, false) }) }
            fun row(u: String) = runBlocking { engine.downloadDao.getDownloadByUrl(u)!! }
            val end = System.currentTimeMillis() + 30_000
            while (gets.isEmpty()) { assertTrue(System.currentTimeMillis() < end); Thread.sleep(20) }
            // Both rows are queued in the same instant; whichever the engine took first must run alone.
            val first = base + gets[0].substringBefore(' ')
            val second = (urls - first).single()
            val file = File(row(first).localFilePath)
            while (file.length() == 0L) { assertTrue(System.currentTimeMillis() < end); Thread.sleep(20) }
            assertEquals("PENDING", row(second).status)

            engine.pauseDownload(row(first).id)
            waitDone(engine, listOf(second))
            assertEquals("PAUSED", row(first).status)
            val kept = file.length()
            Thread.sleep(300)
            assertEquals(kept, file.length())
            assertTrue(kept < body.size)

            engine.startDownload(row(first).id)
            waitDone(engine, listOf(first))
            assertTrue(file.readBytes().contentEquals(body))
            assertEquals(listOf("$first 0", "$second 0", "$first $kept").map { it.removePrefix(base) }, gets.toList())
        } finally {
            server.stop(0)
        }
    }
}
