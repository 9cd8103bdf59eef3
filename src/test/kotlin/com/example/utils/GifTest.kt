/*
 * Tests GIF output from GifMaker's frame pipeline and from the GifEncoder directly, reading every
 * result back with the JDK's ImageIO GIF reader. Solid-colour frames make decoded pixels easy to
 * predict, and a noisy frame covers dithering on large images. The encoder is driven as start,
 * addFrame for each frame, then finish, with every call expected to return true.
 */
package com.example.utils

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.Random
import javax.imageio.ImageIO
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** GIF making: GifMaker's frame pipeline and the GifEncoder it writes with, read back by the JDK's GIF reader. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GifTest {
    /**
     * Frame i is solid rgb(40i, 200 - 40i, 90); for example frame 2 is rgb(80, 120, 90), the
     * colour checked in the encoder test.
     */
    private fun frames(n: Int, w: Int = 64, h: Int = 36) = (0 until n).map { i ->
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(40 * i, 200 - 40 * i, 90)) }
    }

    /**
     * getNumImages(true) scans the whole stream, so every frame is decoded.
     */
    private fun decode(bytes: ByteArray) = ImageIO.getImageReadersByFormatName("gif").next().run {
        input = ImageIO.createImageInputStream(ByteArrayInputStream(bytes))
        (0 until getNumImages(true)).map { read(it) }
    }

    /**
     * Each encoder call returns a success flag, and each one is asserted so a failed step surfaces
     * here.
     */
    private fun encode(frames: List<Bitmap>, dither: Boolean): ByteArray {
        val out = ByteArrayOutputStream()
        val enc = GifEncoder()
        enc.setDelay(120)
        enc.setRepeat(0)
        enc.setQuality(1)
        enc.setDither(dither)
        assertTrue(enc.start(out))
        frames.forEach { assertTrue(enc.addFrame(it)) }
        assertTrue(enc.finish())
        return out.toByteArray()
    }

    @Test
    fun `frames become an animated GIF through GifMaker`() {
        val ctx = ApplicationProvider.getApplicationContext<Application>()
        val progress = mutableListOf<Float>()
        // createGifFromBitmaps reports progress on the main thread, so the main looper is run while it works.
        val job = CoroutineScope(Dispatchers.IO).async {
            GifMaker.createGifFromBitmaps(ctx, frames(4), delayMs = 120, cropWidthRatio = 0.5f) { progress.add(it) }
        }
        // Runs the main looper until the IO job ends, so progress callbacks posted there are
        // delivered.
        while (!job.isCompleted) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        val file = runBlocking { job.await() }!!
        val bytes = file.readBytes()
        assertEquals("GIF89a", String(bytes, 0, 6, Charsets.US_ASCII))
        val images = decode(bytes)
        assertEquals(4, images.size)
        // A crop at most 0.7 wide gets 400 px: 32x36 scales to 400x450.
        assertEquals(400 to 450, images[0].width to images[0].height)
        // Progress ends at exactly 1.
        assertEquals(1f, progress.last())
    }

    @Test
    fun `encoder writes loop, delay and colours that decode back`() {
        val bytes = encode(frames(3), dither = false)
        val text = String(bytes, Charsets.ISO_8859_1)
        assertTrue(text.contains("NETSCAPE2.0"))
        // Graphic control block with a delay of 12/100 s.
        assertTrue(text.contains(String(byteArrayOf(0x21, 0xF9.toByte(), 4, 0, 12, 0), Charsets.ISO_8859_1)))
        assertEquals(0x3B, bytes.last().toInt())
        val images = decode(bytes)
        assertEquals(3, images.size)
        val rgb = images[2].getRGB(10, 10)
        // Frame 2 was rgb(80, 120, 90); red and green may differ by up to 8 after palette
        // quantisation.
        assertTrue(Integer.toHexString(rgb), Math.abs((rgb shr 16 and 0xFF) - 80) < 9 && Math.abs((rgb shr 8 and 0xFF) - 120) < 9)
    }

    @Test
    fun `noisy large frames with dithering stay decodable (code widths and table resets)`() {
        // A fixed seed makes the noise the same on every run.
        val rnd = Random(7)
        val noisy = Bitmap.createBitmap(320, 200, Bitmap.Config.ARGB_8888).apply {
            // Random ints with the alpha byte forced to 0xFF give opaque noise.
            setPixels(IntArray(320 * 200) { rnd.nextInt() or (0xFF shl 24) }, 0, 320, 0, 0, 320, 200)
        }
        val images = decode(encode(listOf(noisy, frames(1, 100, 50)[0]), dither = true))
        assertEquals(2, images.size)
        // The second frame, drawn at 100x50, reads back at the first frame's 320x200.
        assertEquals(320 to 200, images[1].width to images[1].height)
    }
}
