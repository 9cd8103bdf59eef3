package com.example.utils

import android.app.Application
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.test.core.app.ApplicationProvider
import com.example.api.RetrofitClient
import com.example.data.UserEntity
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Parsers, countdowns and URL helpers, fed by the stand-in content site where they read posts. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ParsersTest {
    private val ctx: Application get() = ApplicationProvider.getApplicationContext()

    private fun post(slug: String): JSONObject {
        val req = Request.Builder().url("https://prmz.ir/wp-json/wp/v2/posts?slug=$slug&_embed=1").build()
        return RetrofitClient.okHttpClient.newCall(req).execute().use { JSONArray(it.body!!.string()).getJSONObject(0) }
    }

    @Test
    fun `a post becomes content, episodes with their subtitles and soundtrack parts`() {
        val parsed = PrmzParser.parsePostJson(post("moon-garden"), 3, true)!!
        val c = parsed.content
        assertEquals(10101, c.id)
        assertEquals("باغ ماه", c.title)
        assertEquals("Moon Garden", c.englishTitle)
        assertEquals("ON_THE_AIR_K_C_J", c.status)
        assertEquals("قسمت 3 اضافه شد", c.lastSubtitleEpisode)
        assertEquals(listOf("https://dl.uptrailer.ir/trailer/Moon.Garden.Teaser.mp4"), parsed.trailersLinks.map { it.second })
        // Soundtracks go to ostLinks only, never to subtitles (slip P4).
        assertTrue(parsed.subtitleLinks.none { it.contains(".mp3") || it.contains("OST") })
        assertEquals(4, parsed.ostLinks.size)

        val eps = LinkParser.parseEpisodeLinks(c.id, parsed.episodeLinks.joinToString("\n"), parsed.subtitleLinks)
        assertEquals(listOf("قسمت 1", "قسمت 2", "قسمت 3"), eps.map { it.title })
        val ep2 = eps[1]
        assertEquals("https://prdl.ir/dl/series/Moon.Garden/Moon.Garden.S01E02.480p.WEB-DL.mp4", ep2.url480p)
        assertEquals(listOf("480p", "720p", "1080p", "720p (سافت‌ساب)", "1080p (سافت‌ساب)"),
            ep2.url1080p.split(";;").map { it.substringBefore("|") })
        assertEquals(listOf("http://rozup.ir/download/1002/Moon.Garden.E02.fa.srt", "https://uupload.ir/files/Moon.Garden.E01-E03.Persian.zip"),
            ep2.getAllSubtitleUrls())
        // The English subtitle of episode 1 comes last and is marked.
        assertEquals("https://media.example/subs/Moon.Garden.S01E01.en.vtt#lang=en", eps[0].getAllSubtitleUrls().last())

        val ost = LinkParser.parseOstLinks(c.id, parsed.ostLinks.joinToString("\n"))
        assertEquals("Part 1 - Kim Ha-na Moonlight", ost[0].title)
        assertEquals("https://prdl.ir/dl/ost/Moon.Garden.OST.zip", ost[3].url)
    }

    @Test
    fun `status, type and free episodes follow the post`() {
        val movie = PrmzParser.parsePostJson(post("the-last-letter"), 0, false)!!
        assertEquals(Triple("MOVIE", "MOVIE", 0), movie.content.let { Triple(it.status, it.contentType, it.freeEpisodesCount) })
        assertTrue(movie.episodeLinks.isEmpty() && movie.subtitleLinks.isEmpty() && movie.ostLinks.isEmpty())
        val soon = PrmzParser.parsePostJson(post("spring-letter"), 0, false)!!.content
        assertEquals("COMING_SOON" to 99, soon.status to soon.freeEpisodesCount)
        assertNull(PrmzParser.parsePostJson(JSONObject("""{"id":0,"title":"x"}""")))
        // Likes fall back to a figure derived from views: 100 / 18 + 100 % 11.
        val plain = PrmzParser.parsePostJson(JSONObject("""{"id":5,"title":"دانلود سریال Sample 2021","content":"<p>x</p>","views":100}"""))!!
        assertEquals(6, plain.content.likes)
        assertEquals("Sample", PrmzParser.parseCleanTitle("دانلود سریال Sample 2021"))
    }

    @Test
    fun `episode links with seasons, ranges, qualities and a range subtitle`() {
        val text = """
            https://prdl.ir/dl/Show.S02E01.720p.x265.mkv;;anchor:720p
            https://prdl.ir/dl/Show.S02E01.1080p.mkv;;anchor:1080p
            https://prdl.ir/dl/Show.S02E02-E03.720p.mkv;;anchor:720p
            https://prdl.ir/dl/Show.S02E04.480p.mkv;;anchor:480p;;SRC:TV
        """.trimIndent()
        val subs = listOf("https://uupload.ir/files/Show.S02.E01-E04.zip;;anchor:قسمت 1 تا 4;;lang:fa")
        val eps = LinkParser.parseEpisodeLinks(7, text, subs)
        assertEquals(3, eps.size)
        assertTrue(eps.all { it.getAllSubtitleUrls() == listOf("https://uupload.ir/files/Show.S02.E01-E04.zip") })
        assertTrue(eps[0].url1080p.contains("1080p|"))
        assertTrue(eps[1].title, eps[1].title.contains("2") && eps[1].title.contains("3"))
        assertTrue(LinkParser.parseEpisodeLinks(7, "  ", subs).isEmpty())
        assertEquals("12", LinkParser.normalizeDigits("۱٢"))
        // A season-episode subtitle goes to that season's episode only.
        val s2 = LinkParser.parseEpisodeLinks(7, "https://prdl.ir/dl/Show.S01E03.mkv\nhttps://prdl.ir/dl/Show.S02E03.mkv",
            listOf("https://uupload.ir/files/Show.S02E03.srt"))
        assertEquals(listOf("", "https://uupload.ir/files/Show.S02E03.srt"), s2.map { it.subtitleUrl })
        // A zipped video is a download link, not a subtitle.
        val zip = """{"id":6,"title":"Sample","content":"<p><a href='https://prdl.ir/dl/Sample.1080p.zip'>Sample</a></p>"}"""
        val zipped = PrmzParser.parsePostJson(JSONObject(zip))!!
        assertTrue(zipped.subtitleLinks.isEmpty() && zipped.episodeLinks.single().startsWith("https://prdl.ir/dl/Sample.1080p.zip"))
    }

    @Test
    fun `soundtrack parts and a Various Artists album`() {
        val ost = LinkParser.parseOstLinks(7, "https://prdl.ir/dl/ost/Nova.Part.2.mp3\nhttps://prdl.ir/dl/ost/VA.Show.OST.zip")
        assertEquals(listOf("موسیقی متن - پارت 2", "آلبوم کامل (Various Artists)"), ost.map { it.title })
    }

    @Test
    fun `countdown days, tomorrow, today, released, unknown and the Jalali calendar`() {
        val in74 = ComingSoonUtils.calculateCountdown("74 روز دیگر")
        assertEquals(74L, in74.daysRemaining)
        assertFalse(in74.isReleased || in74.isToday)
        assertEquals("فردا پخش می‌شود", ComingSoonUtils.calculateCountdown("1 روز مانده").badgeText)
        assertTrue(ComingSoonUtils.calculateCountdown("0 روز مانده").isToday)
        assertTrue(ComingSoonUtils.calculateCountdown("2020-01-05").isReleased)
        // An impossible date and teaser-only text are unknown.
        assertTrue(ComingSoonUtils.calculateCountdown("2026-02-31").isUnknown)
        assertTrue(ComingSoonUtils.calculateCountdown("بزودی تیزر").isUnknown)
        val d = ComingSoonUtils.jalaliToGregorian(1403, 1, 1)
        assertEquals(listOf(2024, 3, 20), listOf(d.year, d.monthValue, d.dayOfMonth))
        assertEquals(Triple(1403, 12, 30), ComingSoonUtils.gregorianToJalali(2025, 3, 20))
        assertEquals("۱۴۰۵", ComingSoonUtils.toPersianDigits("1405"))
    }

    @Test
    fun `month and season dates with Persian digits, ordinal days, a year alone and the 31st`() {
        fun shown(text: String) = ComingSoonUtils.calculateCountdown(text).targetDateDisplay
        assertEquals("۱۱ فروردین ۱۴۰۷", shown("۱۱ فروردین ۱۴۰۷"))
        assertEquals("۱ مهر ۱۴۰۷", shown("مهر 1407"))
        assertEquals("۱۱ فروردین ۱۴۰۷", shown("یازدهم فروردین 1407"))
        assertEquals("۲۲ فروردین ۱۴۰۷", shown("بیست و دوم فروردین 1407"))
        assertEquals("پاییز ۱۴۰۷", shown("پاییز ۱۴۰۷"))
        assertTrue(ComingSoonUtils.calculateCountdown("بزودی پخش می شود").isUnknown)
        val aug1 = ComingSoonUtils.calculateCountdown("1 august 2027").daysRemaining!!
        assertEquals(aug1 - 1, ComingSoonUtils.calculateCountdown("31 july 2027").daysRemaining)
    }

    @Test
    fun `media links get the stored password and keep given credentials`() {
        SecurityUtils.getEncryptedPrefs(ctx).edit().putString("secure_password_sara", "p@ss word").apply()
        val sara = UserEntity(username = "sara", password = "old")
        assertEquals("https://sara:p%40ss%20word@prdl.ir/dl/a.mp4", UrlUtils.formatAuthenticatedUrl("https://prdl.ir/dl/a.mp4#ss", sara, ctx))
        assertEquals("https://u:p@prdl.ir/a.mp4", UrlUtils.formatAuthenticatedUrl("https://u:p@prdl.ir/a.mp4", sara, ctx))
        assertEquals("https://prdl.ir/a.mp4", UrlUtils.formatAuthenticatedUrl("https://prdl.ir/a.mp4", null, ctx))
    }

    @androidx.annotation.OptIn(UnstableApi::class)
    @Test
    fun `video cache keeps what was played and clears it`() {
        val url = "https://commondatastorage.googleapis.com/gtv-videos-bucket/sample/ForBiggerBlazes.mp4"
        val source = VideoCacheManager.createCacheDataSourceFactory(ctx, DefaultHttpDataSource.Factory()).createDataSource()
        source.open(DataSpec(android.net.Uri.parse(url)))
        val buf = ByteArray(4096)
        while (source.read(buf, 0, buf.size) != -1) Unit
        source.close()
        val cache = VideoCacheManager.getSimpleCache(ctx)
        assertTrue(cache.keys.contains(url) && cache.cacheSpace > 0)
        VideoCacheManager.clearCache(ctx)
        assertTrue(cache.keys.isEmpty())
    }
}
