/*
 * Tests the download engine end to end under Robolectric: each test rebinds the engine singleton
 * to a fresh application with the sara account stored, enqueues batch items, and polls the
 * download table until rows reach the expected status. Local HttpServer instances answer HEAD with
 * a length and GET with whole or ranged bodies, and record Range and Authorization headers and
 * request order, so the tests can check how the engine fetched the bytes as well as the bytes it
 * wrote. The cases cover credentials, ranged parts for large files, one download at a time with
 * pause and resume from on-disk bytes, short answers, servers that ignore Range or fail a part,
 * and a pause/resume race.
 */
package com.example.utils

import android.app.Application
import android.os.Environment
import androidx.test.core.app.ApplicationProvider
import com.example.data.AppDatabase
import com.example.data.UserEntity
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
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
    /**
     * Read on each access so every test sees the application Robolectric built for it.
     */
    private val ctx: Application get() = ApplicationProvider.getApplicationContext()

    private fun engine(): DownloadManagerEngine {
        // The engine is a process singleton; each test gets one bound to its own application and database.
        DownloadManagerEngine::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        // The sara row is stored before the engine is built, and it is the only place the test's
        // sara:sara1234 Basic credentials come from.
        runBlocking { AppDatabase.getDatabase(ctx).userDao().insertUser(UserEntity(username = "sara", password = "sara1234")) }
        return DownloadManagerEngine.getInstance(ctx)
    }

    /**
     * Polls every 100 ms for up to 30 s and returns the completed rows once their count equals the
     * number of URLs; after the deadline the assertion fails instead of looping forever.
     */
    private fun waitDone(engine: DownloadManagerEngine, urls: List<String>): List<com.example.data.DownloadEntity> {
        val end = System.currentTimeMillis() + 30_000
        while (true) {
            val done = runBlocking { engine.downloadDao.getAllCompletedDownloads() }.filter { it.url in urls }
            if (done.size == urls.size) return done
            assertTrue("downloads not finished", System.currentTimeMillis() < end)
            Thread.sleep(100)
        }
    }

    /** Runs [block] with the base URL of a local server: HEAD gets the [length] of its URI, other requests [answer]. */
    private fun withServer(length: (java.net.URI) -> Int, answer: (HttpExchange) -> Unit, block: (String) -> Unit) {
        // Port 0 lets the OS pick a free port, which is read back through server.address.port when
        // the base URL is built.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Without an executor, HttpServer handles every exchange on its one dispatcher thread, so
        // parallel ranged parts and a slow answer would block each other.
        server.executor = Executors.newCachedThreadPool()
        server.createContext("/") { ex ->
            if (ex.requestMethod == "HEAD") {
                ex.responseHeaders.set("Content-Length", length(ex.requestURI).toString())
                ex.sendResponseHeaders(200, -1)
            } else try { answer(ex) } catch (e: java.io.IOException) { }
            ex.close()
        }
        server.start()
        // stop(0) runs in finally so the port is released even when an assertion in block fails.
        try { block("http://127.0.0.1:${server.address.port}") } finally { server.stop(0) }
    }

    @Test
    fun `queued episodes download with the user's credentials into Downloads`() {
        val engine = engine()
        val base = "https://prdl.ir/dl/series/Moon.Garden/Moon.Garden.S01E0"
        val items = (1..2).map { BatchDownloadItem("قسمت $it", "720p", "$base$it.720p.WEB-DL.mp4", false) }
        // enqueueBatchDownloads returns how many items it queued; both are new here, so 2.
        assertEquals(2, runBlocking { engine.enqueueBatchDownloads(1, 10101, "Moon Garden", "", items) })
        val done = waitDone(engine, items.map { it.url })
        // The reference bytes are the file under stubs/out/media whose path mirrors the requested
        // host and path.
        val expected = File(System.getProperty("user.dir"), "stubs/out/media/prdl.ir/dl/series/Moon.Garden/Moon.Garden.S01E01.720p.WEB-DL.mp4")
        val file = File(done.first { it.url.contains("E01") }.localFilePath)
        // The finished file sits directly in the public Downloads directory, not in a subfolder.
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), file.parentFile)
        assertTrue(file.readBytes().contentEquals(expected.readBytes()))
        // The same URLs again are not queued twice.
        assertEquals(0, runBlocking { engine.enqueueBatchDownloads(1, 10101, "Moon Garden", "", items) })
    }

    @Test
    fun `large files come in ranged parts and credentials stay with their origin`() {
        // Bytes follow i mod 251, a cycle that does not divide the part sizes, so a part written
        // at the wrong offset would change the content.
        val body = ByteArray(1_500_000) { (it % 251).toByte() }
        val ranges = Collections.synchronizedList(mutableListOf<String>())
        // Keeps the last Authorization header seen per path, or null when none was sent.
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
                    // Range is parsed as inclusive bytes=a-b, so the part holds b - a + 1 bytes;
                    // for example bytes=0-374999 is 375,000 bytes.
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
            // Four ranged GETs arrived, one for each of the four parts into which the 1,500,000
            // bytes were split.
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
        // 400,000 bytes at 4,096 bytes every 20 ms make about 98 writes, close to 2 s for a whole
        // file.
        val body = ByteArray(400_000) { (it % 249).toByte() }
        val gets = Collections.synchronizedList(mutableListOf<String>())
        withServer({ body.size }, { ex ->
            val from = ex.requestHeaders.getFirst("Range")?.removePrefix("bytes=")?.removeSuffix("-")?.toInt() ?: 0
            gets.add("${ex.requestURI.path} $from")
            ex.sendResponseHeaders(if (from > 0) 206 else 200, (body.size - from).toLong())
            // A whole file comes slowly (4 KB every 20 ms), so it is still running while the test looks.
            for (a in from until body.size step 4096) {
                ex.responseBody.write(body, a, minOf(4096, body.size - a))
                ex.responseBody.flush()
                // Only fresh downloads are slowed; a resumed answer streams at full speed.
                if (from == 0) Thread.sleep(20)
            }
        }) { base ->
            val engine = engine()
            val urls = listOf("$base/q1.mp4", "$base/q2.mp4")
            runBlocking { engine.enqueueBatchDownloads(1, 2, "Queue", "", urls.map { BatchDownloadItem("e", "720p", it, false) }) }
            fun row(u: String) = runBlocking { engine.downloadDao.getDownloadByUrl(u)!! }
            val end = System.currentTimeMillis() + 30_000
            // Waits for the first GET, which shows which of the two rows the engine started.
            while (gets.isEmpty()) { assertTrue(System.currentTimeMillis() < end); Thread.sleep(20) }
            // Both rows are queued in the same instant; whichever the engine took first must run alone.
            val first = base + gets[0].substringBefore(' ')
            val second = (urls - first).single()
            val file = File(row(first).localFilePath)
            // Once bytes reach disk, the first download is truly running, so the other row must
            // still be PENDING.
            while (file.length() == 0L) { assertTrue(System.currentTimeMillis() < end); Thread.sleep(20) }
            assertEquals("PENDING", row(second).status)

            engine.pauseDownload(row(first).id)
            waitDone(engine, listOf(second))
            // The paused row keeps PAUSED while the second download runs to completion.
            assertEquals("PAUSED", row(first).status)
            val kept = file.length()
            Thread.sleep(300)
            // The length stays unchanged across 300 ms, which shows that no writer is still
            // appending after the pause.
            assertEquals(kept, file.length())
            assertTrue(kept < body.size)

            engine.startDownload(row(first).id)
            waitDone(engine, listOf(first))
            assertTrue(file.readBytes().contentEquals(body))
            // The exact request order checks the queue (one at a time) and resumption: the resumed
            // GET starts at kept, the number of bytes already on disk.
            assertEquals(listOf("$first 0", "$second 0", "$first $kept").map { it.removePrefix(base) }, gets.toList())
        }
    }

    /**
     * Polls every 100 ms for up to 30 s; a missing row counts as not yet having the status.
     */
    private fun waitStatus(engine: DownloadManagerEngine, url: String, status: String) {
        val end = System.currentTimeMillis() + 30_000
        while (runBlocking { engine.downloadDao.getDownloadByUrl(url) }?.status != status) {
            assertTrue("not $status", System.currentTimeMillis() < end)
            Thread.sleep(100)
        }
    }

    @Test
    fun `an answer that ends short is not completed but resumed, and URLs differing in their query keep their own files`() {
        val short = ByteArray(400_000) { (it % 253).toByte() }
        // Query bodies are 300,000 bytes of i mod (240 + last digit), so q=1 and q=2 give
        // different content and a mixed-up file fails the check.
        fun body(q: String?) = if (q == null) short else ByteArray(300_000) { (it % (240 + q.last().digitToInt())).toByte() }
        withServer({ body(it.query).size }, { ex ->
            val q = ex.requestURI.query
            val body = body(q)
            // Any Range, even bytes=0-, gets status 206 and every byte from its start offset to
            // the end, so after the short answer only a ranged request can complete the file.
            val from = ex.requestHeaders.getFirst("Range")?.removePrefix("bytes=")?.substringBefore('-')?.toInt()
            if (from != null) {
                ex.sendResponseHeaders(206, (body.size - from).toLong())
                ex.responseBody.write(body, from, body.size - from)
            } else if (q == null) {
                // The whole-file answer ends 10,000 bytes short of the length HEAD gave.
                ex.sendResponseHeaders(200, 0)
                // Length 0 makes HttpServer send a chunked body, which has no Content-Length, so
                // the missing 10,000 bytes can be noticed only against the HEAD length.
                ex.responseBody.write(body, 0, 390_000)
            } else {
                ex.sendResponseHeaders(200, body.size.toLong())
                ex.responseBody.write(body)
            }
        }) { base ->
            val engine = engine()
            // Two URLs differ only in their query; each must end with its own file and content.
            val urls = listOf("$base/short.mp4", "$base/v.mp4?q=1", "$base/v.mp4?q=2")
            runBlocking { engine.enqueueBatchDownloads(1, 3, "Short", "", urls.map { BatchDownloadItem("e", "720p", it, false) }) }
            // The first attempt at the short file must end FAILED, not COMPLETED.
            waitStatus(engine, urls[0], "FAILED")
            // Restarting the failed row must complete it from the server's ranged answer.
            engine.startDownload(runBlocking { engine.downloadDao.getDownloadByUrl(urls[0])!! }.id)
            val done = waitDone(engine, urls).associateBy { it.url }
            assertTrue(File(done.getValue(urls[0]).localFilePath).readBytes().contentEquals(short))
            for (q in 1..2) {
                val file = File(done.getValue(urls[q]).localFilePath)
                assertTrue(file.readBytes().contentEquals(ByteArray(300_000) { (it % (240 + q)).toByte() }))
            }
        }
    }

    @Test
    fun `a server that ignores Range or fails a part once still gives the whole large file`() {
        val body = ByteArray(1_500_000) { (it % 247).toByte() }
        // Read by server threads on each request; set to false before the failing-part cases
        // below.
        var ignoreRange = true
        val failOnce = ConcurrentHashMap.newKeySet<Int>()
        withServer({ body.size }, { ex ->
            val range = ex.requestHeaders.getFirst("Range")
            // While ignoreRange holds, even ranged requests get the whole file with status 200.
            if (range == null || ignoreRange) {
                ex.sendResponseHeaders(200, body.size.toLong())
                ex.responseBody.write(body)
            } else {
                val (a, b) = range.removePrefix("bytes=").split("-").map { it.toInt() }
                // remove is true only the first time for that offset, so each add makes exactly
                // one part request fail with status 500.
                if (failOnce.remove(a)) {
                    ex.sendResponseHeaders(500, -1)
                } else {
                    ex.sendResponseHeaders(206, (b - a + 1).toLong())
                    ex.responseBody.write(body, a, b - a + 1)
                }
            }
        }) { base ->
            val engine = engine()
            // Goes through the queue and checks the finished file byte for byte.
            fun viaEngine(name: String) {
                runBlocking { engine.enqueueBatchDownloads(1, 4, name, "", listOf(BatchDownloadItem("e", "1080p", "$base/$name.mkv", false))) }
                assertTrue(File(waitDone(engine, listOf("$base/$name.mkv")).single().localFilePath).readBytes().contentEquals(body))
            }
            // Calls downloadInChunks directly with 4 parts, bypassing the queue, and returns the
            // file it wrote into the cache directory.
            fun inChunks(name: String): File {
                val file = File(ctx.cacheDir, name)
                val entity = com.example.data.DownloadEntity(contentTitle = "", episodeTitle = "", quality = "", url = "$base/$name", localFilePath = file.path)
                runBlocking { downloadInChunks(file, body.size.toLong(), 4, engine, entity) }
                return file
            }
            // With Range ignored, both the engine and the direct chunked call still end with the
            // whole body.
            viaEngine("whole")
            assertTrue(inChunks("whole.bin").readBytes().contentEquals(body))
            ignoreRange = false
            // Through the engine, one 500 on the part starting at 375,000 still yields the whole
            // file.
            failOnce.add(375_000)
            viaEngine("fail")
            failOnce.add(375_000)
            // The same single failure makes a direct downloadInChunks call throw, so recovery from
            // a failed part happens in the engine's path.
            assertTrue(runCatching { inChunks("fail.bin") }.isFailure)
        }
    }

    @Test
    fun `a download paused and resumed at once while its old job still waits on the network has one writer and stays tracked`() {
        val body = ByteArray(300_000) { (it % 241).toByte() }
        // Two latches: oldHeld parks the first r1 answer (offset 0), and newHeld parks the resumed
        // one.
        val oldHeld = CountDownLatch(1)
        val newHeld = CountDownLatch(1)
        val gets = Collections.synchronizedList(mutableListOf<String>())
        withServer({ body.size }, { ex ->
            val from = ex.requestHeaders.getFirst("Range")?.removePrefix("bytes=")?.removeSuffix("-")?.toInt() ?: 0
            gets.add("${ex.requestURI.path} $from")
            ex.sendResponseHeaders(if (from > 0) 206 else 200, (body.size - from).toLong())
            if (ex.requestURI.path == "/r1.mp4") {
                // Each answer of r1 stops after 64 KB until the test lets it go on.
                ex.responseBody.write(body, from, 65_536)
                ex.responseBody.flush()
                (if (from == 0) oldHeld else newHeld).await()
                ex.responseBody.write(body, from + 65_536, body.size - from - 65_536)
            } else {
                ex.responseBody.write(body, from, body.size - from)
            }
        }) { base -> try {
            val engine = engine()
            val (r1, r2) = listOf("$base/r1.mp4", "$base/r2.mp4")
            runBlocking { engine.enqueueBatchDownloads(1, 5, "Resume", "", listOf(BatchDownloadItem("e", "720p", r1, false))) }
            fun row(u: String) = runBlocking { engine.downloadDao.getDownloadByUrl(u)!! }
            val end = System.currentTimeMillis() + 30_000
            // The first 64 KB are on disk, so the old job is now blocked in its read.
            while (File(row(r1).localFilePath).length() < 65_536) { assertTrue(System.currentTimeMillis() < end); Thread.sleep(20) }
            engine.pauseDownload(row(r1).id)
            // Pause and start come back to back while the old GET is still parked, so two jobs
            // exist for one row.
            engine.startDownload(row(r1).id)
            // The resumed job has requested from 65,536, the bytes already on disk.
            while ("/r1.mp4 65536" !in gets) { assertTrue(System.currentTimeMillis() < end); Thread.sleep(20) }
            // r2 is queued while r1 is running, so it must wait.
            runBlocking { engine.enqueueBatchDownloads(1, 5, "Resume", "", listOf(BatchDownloadItem("e", "720p", r2, false))) }
            // The old job's answer goes on: it stops there, and the new job still counts as the running download.
            oldHeld.countDown()
            Thread.sleep(1_000)
            // One second later r2 is still PENDING, so the new r1 job still counts as the running
            // download.
            assertEquals("PENDING", row(r2).status)
            // The stale job must not have marked r1 COMPLETED.
            assertNotEquals("COMPLETED", row(r1).status)
            newHeld.countDown()
            waitDone(engine, listOf(r1, r2))
            // The finished file matches the body exactly, which shows that only one job wrote it.
            assertTrue(File(row(r1).localFilePath).readBytes().contentEquals(body))
        } finally {
            // The latches are released in finally so no handler thread stays parked when an
            // assertion fails.
            oldHeld.countDown()
            newHeld.countDown()
        } }
    }
}
