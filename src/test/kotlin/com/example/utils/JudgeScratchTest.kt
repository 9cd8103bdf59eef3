package com.example.utils

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class JudgeScratchTest {
    @Test
    fun judge() {
        val ctx = ApplicationProvider.getApplicationContext<Application>()
        val body = ByteArray(2_000_000) { (it % 251).toByte() }
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            if (ex.requestMethod == "HEAD") { ex.responseHeaders.set("Content-Length", body.size.toString()); ex.sendResponseHeaders(200, -1) }
            else {
                ex.sendResponseHeaders(200, body.size.toLong())
                try {
                    if (ex.requestURI.path == "/slow.mkv") { for (i in 0 until body.size step 20000) { ex.responseBody.write(body, i, 20000); ex.responseBody.flush(); Thread.sleep(100) } }
                    else ex.responseBody.write(body)
                } catch (e: Exception) {}
            }
            ex.close()
        }
        server.start()
        DownloadManagerEngine::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        val engine = DownloadManagerEngine.getInstance(ctx)
        val p = server.address.port
        runBlocking { engine.enqueueBatchDownloads(1, 1, "J", "", listOf(BatchDownloadItem("e1", "1080p", "http://127.0.0.1:$p/norange.mkv", false))) }
        Thread.sleep(5000)
        val rows = runBlocking { engine.downloadDao.getAllCompletedDownloads() }
        rows.forEach { println("JUDGE6b ${it.url} ${it.status} file=${File(it.localFilePath).length()} same=${File(it.localFilePath).readBytes().contentEquals(body)}") }
        runBlocking { engine.enqueueBatchDownloads(1, 1, "J", "", listOf(BatchDownloadItem("e2", "1080p", "http://127.0.0.1:$p/slow.mkv", false))) }
        Thread.sleep(1500)
        val id = runBlocking { engine.downloadDao.getDownloadByUrl("http://127.0.0.1:$p/slow.mkv") }!!.id
        engine.pauseDownload(id)
        for (i in 0 until 4) { Thread.sleep(500); println("JUDGEP3 t=${i * 500} " + runBlocking { engine.downloadDao.getDownloadById(id) }!!.status) }
        engine.startDownload(id)
        Thread.sleep(1000); println("JUDGEP3 resumed " + runBlocking { engine.downloadDao.getDownloadById(id) }!!.status)
        server.stop(0)
    }
}
