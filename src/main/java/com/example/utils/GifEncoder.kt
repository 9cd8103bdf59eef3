/*
 * Encodes a series of bitmaps as an animated GIF, written straight to the caller's OutputStream.
 * The setters come first: repeat is read only by the first addFrame, while delay, quality and
 * dither are read on every frame. After that, start writes the signature, addFrame runs once per
 * frame and finish writes the trailer and closes the stream. Each frame's pixels go through
 * buildPalette, then mapPixels, then writeLzw. The public steps return false on an IOException
 * instead of throwing.
 */
package com.example.utils

import android.graphics.Bitmap
import java.io.IOException
import java.io.OutputStream

/**
 * Animated GIF89a writer. Each frame gets its own 256-colour table, made by median cut over every
 * n-th pixel (n = quality), is optionally Floyd-Steinberg dithered, and is LZW-compressed.
 */
class GifEncoder {
    /**
     * out is null before start and after finish, and addFrame and finish return false while it is
     * null.
     */
    private var out: OutputStream? = null
    private var width = 0
    private var height = 0
    private var delayCs = 0
    /**
     * The default of -1 means that, without setRepeat, no loop block is written.
     */
    private var repeat = -1
    private var sampleStep = 10
    private var dither = false
    private var frameCount = 0

    /** Delay of each frame in milliseconds (stored in 1/100 s). */
    fun setDelay(ms: Int) {
        // Rounds to the nearest hundredth: 33 ms gives (33+5)/10 = 3, and 35 ms gives 4.
        delayCs = (ms + 5) / 10
    }

    /** 0 loops forever; a negative count writes no loop block (plays once). */
    fun setRepeat(count: Int) {
        repeat = count
    }

    /** Sample step of the colour quantiser: 1 reads every pixel, larger is faster. */
    fun setQuality(quality: Int) {
        // Zero or negative values become 1, so the histogram loop always moves forward.
        sampleStep = quality.coerceAtLeast(1)
    }

    fun setDither(enabled: Boolean) {
        dither = enabled
    }

    fun start(os: OutputStream): Boolean {
        out = os
        // Resetting this means a reused encoder writes the header again on the next first frame.
        frameCount = 0
        return try {
            os.write("GIF89a".toByteArray(Charsets.US_ASCII))
            true
        } catch (e: IOException) {
            false
        }
    }

    /** The first frame sets the image size; later frames of another size are scaled to it. */
    fun addFrame(bitmap: Bitmap): Boolean {
        val os = out ?: return false
        return try {
            if (frameCount == 0) {
                width = bitmap.width
                height = bitmap.height
                // The logical screen size written to the header is taken from the first frame.
                writeShort(os, width)
                writeShort(os, height)
                os.write(0x70) // no global colour table, 8-bit colour resolution
                os.write(0)
                os.write(0)
                // The loop extension has to come before the first image, so only the first frame
                // writes it.
                if (repeat >= 0) {
                    os.write(byteArrayOf(0x21, 0xFF.toByte(), 11))
                    os.write("NETSCAPE2.0".toByteArray(Charsets.US_ASCII))
                    os.write(byteArrayOf(3, 1))
                    writeShort(os, repeat)
                    os.write(0)
                }
            }
            val frame = if (bitmap.width == width && bitmap.height == height) bitmap
            else Bitmap.createScaledBitmap(bitmap, width, height, true)
            val pixels = IntArray(width * height)
            frame.getPixels(pixels, 0, width, 0, 0, width, height)
            // Only the scaled copy is recycled, and only after its pixels have been read; the
            // caller's bitmap is left alone.
            if (frame !== bitmap) frame.recycle()

            val palette = buildPalette(pixels)
            val indices = mapPixels(pixels, palette)

            // Graphic control extension: no disposal, no transparency, the frame delay.
            os.write(byteArrayOf(0x21, 0xF9.toByte(), 4, 0))
            writeShort(os, delayCs)
            os.write(byteArrayOf(0, 0))
            // Image descriptor with a local 256-entry colour table.
            os.write(0x2C)
            writeShort(os, 0)
            writeShort(os, 0)
            writeShort(os, width)
            writeShort(os, height)
            // The high bit marks a local table and the low three bits (7) give 2^(7+1) = 256
            // entries, which matches the 768-byte table below.
            os.write(0x87)
            // The table always has 256 entries, and entries beyond a shorter palette stay zero
            // (black).
            val table = ByteArray(256 * 3)
            palette.forEachIndexed { i, rgb ->
                table[i * 3] = (rgb shr 16).toByte()
                // toByte keeps the low 8 bits, so each shift picks out one channel.
                table[i * 3 + 1] = (rgb shr 8).toByte()
                table[i * 3 + 2] = rgb.toByte()
            }
            os.write(table)
            writeLzw(os, indices)
            frameCount++
            true
        } catch (e: IOException) {
            false
        }
    }

    /** Writes the trailer and closes the stream. */
    fun finish(): Boolean {
        // Clearing out first means a second finish returns false, even when the write below fails.
        val os = out ?: return false
        out = null
        return try {
            os.write(0x3B)
            os.flush()
            os.close()
            true
        } catch (e: IOException) {
            false
        }
    }

    private fun writeShort(os: OutputStream, value: Int) {
        os.write(value and 0xFF)
        os.write((value shr 8) and 0xFF)
    }

    /**
     * Keeps the top 5 bits of each channel: white (255, 255, 255) gives 31 in each field, which is
     * key 32767.
     */
    private fun key15(r: Int, g: Int, b: Int): Int = ((r shr 3) shl 10) or ((g shr 3) shl 5) or (b shr 3)

    /**
     * Channel 0, 1 or 2 selects red, green or blue, with shifts of 10, 5 and 0.
     */
    private fun channel(key: Int, ch: Int): Int = (key shr (10 - 5 * ch)) and 31

    /** Median cut over a 15-bit histogram; returns up to 256 colours as 0xRRGGBB. */
    private fun buildPalette(pixels: IntArray): IntArray {
        val hist = IntArray(32768)
        var i = 0
        // Only every sampleStep-th pixel is counted; with quality 10, a 100-pixel frame counts
        // pixels 0, 10, ..., 90.
        while (i < pixels.size) {
            val p = pixels[i]
            hist[key15((p shr 16) and 0xFF, (p shr 8) and 0xFF, p and 0xFF)]++
            i += sampleStep
        }
        // Each colour seen appears once, in key order, and a box is the range [starts[b], ends[b])
        // of this array.
        val cols = (0 until 32768).filter { hist[it] > 0 }.toIntArray()
        val starts = mutableListOf(0)
        val ends = mutableListOf(cols.size)
        // Each pass splits one box, and each box becomes one palette entry, so there are at most
        // 256 colours.
        while (starts.size < 256) {
            var best = -1
            var bestRange = 0
            var bestCh = 0
            for (b in starts.indices) {
                // A box holding fewer than two colours cannot be split.
                if (ends[b] - starts[b] < 2) continue
                for (ch in 0..2) {
                    var lo = 31
                    var hi = 0
                    for (k in starts[b] until ends[b]) {
                        val v = channel(cols[k], ch)
                        if (v < lo) lo = v
                        if (v > hi) hi = v
                    }
                    // The box and channel with the widest spread win, with ties kept by the first
                    // one found.
                    if (hi - lo > bestRange) {
                        bestRange = hi - lo
                        best = b
                        bestCh = ch
                    }
                }
            }
            // This ends the splitting once every box holds a single colour, so a frame with few
            // colours gets a short palette.
            if (best < 0) break
            val s = starts[best]
            val e = ends[best]
            // Sorts the box in place by the chosen channel, so the split below separates low
            // values from high ones.
            cols.copyOfRange(s, e).sortedBy { channel(it, bestCh) }.forEachIndexed { k, c -> cols[s + k] = c }
            val total = (s until e).sumOf { hist[cols[it]].toLong() }
            var acc = 0L
            // Splits where the counted pixels first reach half of the box's total, with m between
            // s+1 and e-1 so both halves are non-empty. Counts 1, 1, 6 (total 8) never reach half
            // before the last colour, so m = s+2 and the heavy colour gets a box of its own.
            var m = s + 1
            for (k in s until e - 1) {
                acc += hist[cols[k]]
                m = k + 1
                if (acc * 2 >= total) break
            }
            ends[best] = m
            starts.add(m)
            ends.add(e)
        }
        // Each entry is the mean of its box's colours, weighted by pixel count.
        return IntArray(starts.size) { b ->
            var r = 0L
            var g = 0L
            var bl = 0L
            var n = 0L
            for (k in starts[b] until ends[b]) {
                val c = cols[k]
                val w = hist[c].toLong()
                r += w * expand(channel(c, 0))
                g += w * expand(channel(c, 1))
                bl += w * expand(channel(c, 2))
                n += w
            }
            if (n == 0L) 0 else (((r / n).toInt() shl 16) or ((g / n).toInt() shl 8) or (bl / n).toInt())
        }
    }

    /**
     * Widens 5 bits back to 8 by repeating the top bits: 31 becomes 255 and 16 becomes 128 + 4 =
     * 132.
     */
    private fun expand(v5: Int): Int = (v5 shl 3) or (v5 shr 2)

    private fun mapPixels(pixels: IntArray, palette: IntArray): ByteArray {
        // Caches the nearest palette index for each 15-bit key, so each distinct key is searched
        // only once per frame.
        val lookup = IntArray(32768) { -1 }
        val result = ByteArray(pixels.size)
        // Error rows (x16) for Floyd-Steinberg, one slot of padding on each side.
        var errCur = IntArray((width + 2) * 3)
        var errNext = IntArray((width + 2) * 3)
        for (y in 0 until height) {
            for (x in 0 until width) {
                val p = pixels[y * width + x]
                var r = (p shr 16) and 0xFF
                var g = (p shr 8) and 0xFF
                var b = p and 0xFF
                // The +1 skips the left padding slot of the error rows.
                val e = (x + 1) * 3
                if (dither) {
                    // Errors are stored multiplied by 16 so the 7, 3, 5 and 1 sixteenths stay
                    // whole numbers until they are applied here.
                    r = (r + errCur[e] / 16).coerceIn(0, 255)
                    g = (g + errCur[e + 1] / 16).coerceIn(0, 255)
                    b = (b + errCur[e + 2] / 16).coerceIn(0, 255)
                }
                val key = key15(r, g, b)
                var idx = lookup[key]
                if (idx < 0) {
                    // The search uses the widened key rather than the exact pixel, so pixels that
                    // share a key always get the same index.
                    idx = nearest(palette, expand(channel(key, 0)), expand(channel(key, 1)), expand(channel(key, 2)))
                    lookup[key] = idx
                }
                result[y * width + x] = idx.toByte()
                if (dither) {
                    val c = palette[idx]
                    // The error is measured from the dithered value that was actually quantised.
                    val errs = intArrayOf(r - ((c shr 16) and 0xFF), g - ((c shr 8) and 0xFF), b - (c and 0xFF))
                    for (ch in 0..2) {
                        // Pushes 7/16 to the right, 3/16 below-left, 5/16 below and 1/16
                        // below-right; at the row ends the outer share lands in a padding slot and
                        // is never read.
                        errCur[e + 3 + ch] += errs[ch] * 7
                        errNext[e - 3 + ch] += errs[ch] * 3
                        errNext[e + ch] += errs[ch] * 5
                        errNext[e + 3 + ch] += errs[ch]
                    }
                }
            }
            // Swaps the rows and clears the one that will collect the following row's errors.
            val t = errCur
            errCur = errNext
            errNext = t
            errNext.fill(0)
        }
        return result
    }

    /**
     * Linear search by squared RGB distance, where the strict comparison lets ties go to the
     * lowest index.
     */
    private fun nearest(palette: IntArray, r: Int, g: Int, b: Int): Int {
        var best = 0
        var bestDist = Int.MAX_VALUE
        for (i in palette.indices) {
            val c = palette[i]
            val dr = ((c shr 16) and 0xFF) - r
            val dg = ((c shr 8) and 0xFF) - g
            val db = (c and 0xFF) - b
            val d = dr * dr + dg * dg + db * db
            if (d < bestDist) {
                bestDist = d
                best = i
            }
        }
        return best
    }

    /** GIF LZW: 8-bit minimum code size, codes of 9 to 12 bits, data in sub-blocks of <= 255 bytes. */
    private fun writeLzw(os: OutputStream, indices: ByteArray) {
        val clearCode = 256
        val endCode = 257
        val hashSize = 5003
        // Open addressing: keys holds prefix*256+next, codes holds the assigned code, and -1 marks
        // an empty slot.
        val keys = IntArray(hashSize) { -1 }
        val codes = IntArray(hashSize)
        var codeSize = 9
        // Codes 0 to 255 are the pixel indices and 256 and 257 are clear and end, so new strings
        // start at 258.
        var nextCode = 258
        val block = ByteArray(255)
        var blockLen = 0
        var bitBuf = 0
        var bitCount = 0

        fun flushBlock() {
            if (blockLen > 0) {
                os.write(blockLen)
                os.write(block, 0, blockLen)
                blockLen = 0
            }
        }

        fun writeCode(code: Int) {
            // Codes are packed least significant bit first, and each full byte moves into the
            // current sub-block.
            bitBuf = bitBuf or (code shl bitCount)
            bitCount += codeSize
            while (bitCount >= 8) {
                block[blockLen++] = bitBuf.toByte()
                // A full 255-byte block is written straight away with its length byte.
                if (blockLen == 255) flushBlock()
                bitBuf = bitBuf ushr 8
                bitCount -= 8
            }
        }

        os.write(8)
        writeCode(clearCode)
        // prefix holds the code of the longest string matched so far.
        var prefix = indices[0].toInt() and 0xFF
        for (i in 1 until indices.size) {
            val c = indices[i].toInt() and 0xFF
            val key = (prefix shl 8) or c
            var h = key % hashSize
            // Linear probing moves on until it finds a free slot or the same key.
            while (keys[h] != -1 && keys[h] != key) h = (h + 1) % hashSize
            if (keys[h] == key) {
                // A known string is extended instead of being written.
                prefix = codes[h]
                continue
            }
            writeCode(prefix)
            // Codes above 4095 do not fit in 12 bits, so when the table is full a clear code is
            // sent and the table restarts at 9-bit codes.
            if (nextCode < 4096) {
                keys[h] = key
                codes[h] = nextCode++
                if (nextCode > (1 shl codeSize) && codeSize < 12) codeSize++
            } else {
                writeCode(clearCode)
                keys.fill(-1)
                codeSize = 9
                nextCode = 258
            }
            prefix = c
        }
        writeCode(prefix)
        // The decoder adds one more entry after reading the last code and may widen before the end code.
        if (nextCode >= (1 shl codeSize) && codeSize < 12) codeSize++
        writeCode(endCode)
        // The last partial byte is written with its unused high bits as zeros.
        if (bitCount > 0) {
            block[blockLen++] = bitBuf.toByte()
            if (blockLen == 255) flushBlock()
        }
        flushBlock()
        // A zero-length block ends the image data.
        os.write(0)
    }
}
