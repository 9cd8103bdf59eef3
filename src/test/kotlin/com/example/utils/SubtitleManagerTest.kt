/*
 * Exercises SubtitleManager.prepareSubtitleFile, which turns a remote subtitle URL and an optional
 * episode number into a local file Uri or null. It also covers processLocalSubtitleUri, which
 * unpacks a picked archive into named subtitle files. Remote hosts answer from files under
 * stubs/out/media in the working directory, laid out by host and path. That lets a test place an
 * archive there before a call and delete it afterwards. Results are checked by reading the
 * returned file as UTF-8, whatever the source encoding was.
 */
package com.example.utils

import android.app.Application
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.example.data.AppDatabase
import com.example.data.UserEntity
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Subtitle preparation for the player, from the stand-in media hosts, and a manual subtitle archive. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SubtitleManagerTest {
    private val ctx: Application get() = ApplicationProvider.getApplicationContext()

    /**
     * Blocks on the suspend call. The last argument is always passed empty here.
     */
    private fun prepare(url: String, ep: Int? = null) = runBlocking { SubtitleManager.prepareSubtitleFile(ctx, url, ep, "") }

    /**
     * Builds an in-memory zip with its entries in argument order. An entry's bytes may themselves
     * be a zip, which the nested-archive test relies on.
     */
    private fun zip(vararg entries: Pair<String, ByteArray>): ByteArray = ByteArrayOutputStream().also { bos ->
        ZipOutputStream(bos).use { z -> entries.forEach { (name, bytes) -> z.putNextEntry(ZipEntry(name)); z.write(bytes); z.closeEntry() } }
    }.toByteArray()

    @Test
    fun `a range archive gives the requested episode, decoded from windows-1256`() {
        // The file name covers episodes 1 to 3 and episode 2 is requested, so the manager must
        // pick the matching entry out of the range archive.
        val uri = prepare("https://uupload.ir/files/Moon.Garden.E01-E03.Persian.zip", 2)!!
        val text = File(uri.path!!).readText()
        assertTrue(text, text.contains("قسمت 2"))
        // The next request is served from the cache file named by URL hash and episode.
        assertTrue(uri.path!!.endsWith("_ep2.srt"))
        // The same URL and episode give an equal Uri, which shows the second call reuses the cache
        // file instead of fetching again.
        assertEquals(uri, prepare("https://uupload.ir/files/Moon.Garden.E01-E03.Persian.zip", 2))
    }

    @Test
    fun `an upload page link is rewritten and its redirect followed`() {
        // The text starts with the first SRT cue, so the manager ended on the subtitle body and
        // not on the HTML behind the page link.
        val uri = prepare("https://rozup.ir/info/1001/Moon.Garden.E01.fa")!!
        assertTrue(File(uri.path!!).readText().startsWith("1\n00:00:01,000 --> 00:00:02,500\nسلام"))
    }

    @Test
    fun `a Persian subtitle in an archive wins over an English one with fa inside a word`() {
        // The English name contains "fa" inside "Fall", so a plain substring test for the language
        // tag could not tell the two entries apart.
        val eng = "Fall.In.Love.S01E02.eng.srt" to "1\nhello".toByteArray()
        val file = File(System.getProperty("user.dir"), "stubs/out/media/uupload.ir/files/Fall.In.Love.S01E02.zip")
        file.apply { parentFile!!.mkdirs() }.writeBytes(zip(eng, "Fall.In.Love.S01E02.fa.srt" to "1\nسلام".toByteArray()))
        val uri = prepare("https://uupload.ir/files/Fall.In.Love.S01E02.zip", 2)!!
        // The archive is deleted right after the call so it does not leak into other tests; the
        // result is read from the manager's own copy.
        file.delete()
        assertEquals("1\nسلام", File(uri.path!!).readText())
    }

    @Test
    fun `the stored credentials go to the own media host, not to another subtitle host`() {
        // A saved user supplies the credentials that the manager may attach to its requests.
        runBlocking { AppDatabase.getDatabase(ctx).userDao().insertUser(UserEntity(username = "sara", password = "sara1234")) }
        val auths = mutableListOf<String?>()
        // Port 0 lets the OS pick a free port. The handler records each request's Authorization
        // header, which is null when the header is absent.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            auths.add(ex.requestHeaders.getFirst("Authorization"))
            val body = "1\n00:00:01,000 --> 00:00:02,000\nhi".toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.start()
        val other = try {
            runBlocking { SubtitleManager.prepareSubtitleFile(ctx, "http://localhost:${server.address.port}/a.srt") }
        } finally {
            server.stop(0)
        }
        // A file Uri comes back after exactly one request that had no Authorization header, so the
        // saved credentials were not sent to this host.
        assertEquals("file" to listOf<String?>(null), other?.scheme to auths)
        // The own host answers only with the credentials.
        val own = File(System.getProperty("user.dir"), "stubs/out/media/prdl.ir/dl/subs/a.srt")
        own.apply { parentFile!!.mkdirs() }.writeText("1\n00:00:01,000 --> 00:00:02,000\nسلام")
        val uri = runBlocking { SubtitleManager.prepareSubtitleFile(ctx, "https://prdl.ir/dl/subs/a.srt") }
        own.delete()
        assertTrue(File(uri!!.path!!).readText().endsWith("سلام"))
    }

    @Test
    fun `html pages and subtitle sites are no subtitle`() {
        // Neither URL names a subtitle or archive file; a plain page and a subtitle site both
        // yield null rather than a file.
        assertNull(prepare("https://catalog.example/moon-garden/"))
        assertNull(prepare("https://subscene.com/subtitles/moon-garden"))
    }

    @Test
    fun `a manual archive with a nested archive is extracted and decoded`() {
        val persian = "1\nسلام".toByteArray(charset("windows-1256"))
        // ep1 is UTF-8 with a byte order mark and ep2 is windows-1256. Both must come out as plain
        // text, and the mark must not survive.
        val bom = byteArrayOf(0xEF.toByte(), 0xBB.toByte(), 0xBF.toByte()) + "1\nhello".toByteArray()
        val outer = zip("inner.zip" to zip("ep2.fa.srt" to persian), "ep1.en.srt" to bom, "notes.jpg" to byteArrayOf(1, 2))
        val file = File(ctx.cacheDir, "picked.zip").apply { writeBytes(outer) }
        val subs = runBlocking { SubtitleManager.processLocalSubtitleUri(ctx, Uri.fromFile(file)) }
        // ep1 comes before ep2 even though the inner archive is listed first in the outer zip, and
        // notes.jpg is left out.
        assertEquals(listOf("ep1.en.srt", "ep2.fa.srt"), subs.map { it.name })
        assertEquals("1\nhello", File(subs[0].uri.path!!).readText())
        assertEquals("1\nسلام", File(subs[1].uri.path!!).readText())
    }
}
