/*
 * Checks Repository's rules on a fresh in-memory Room database per test. For the migration tests,
 * it uses a real database file instead: built at the current schema, cut back to an old one with
 * raw SQLite, then reopened through AppDatabase.getDatabase. The last test checks
 * WpCategoryRepository's fixed year and country lookups. The plain Application in @Config runs
 * without the app's own startup.
 */
package com.example.data

import android.app.Application
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Rules and branches the data jobs rest on. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DataRulesTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    /**
     * Each call gets its own in-memory database, closed in finally even when the block throws;
     * runBlocking is needed because the repository calls suspend.
     */
    private fun <T> withRepo(block: suspend (Repository) -> T): T {
        val db = Room.inMemoryDatabaseBuilder(ctx, AppDatabase::class.java).build()
        try {
            return runBlocking { block(Repository(db)) }
        } finally {
            db.close()
        }
    }

    @Test
    fun trailersTeasersAndComingSoonAreNeverSaved() = withRepo { repo ->
        val cases = listOf(
            content("سریال", status = "COMING_SOON") to episode(0, 1, "https://h/e1.mkv"),
            content("Official Trailer") to episode(0, 1, "https://h/e1.mkv"),
            content("سریال") to episode(0, 1, "https://h/e1.mkv", duration = "تیزر رسمی"),
            content("سریال") to episode(0, 1, "https://h/e1.mkv", title = "Preview 1"),
            content("سریال") to episode(0, 1, "https://dl.uptrailer.ir/x.mp4"),
            content("سریال", trailerUrl = "https://h/clip.mp4") to episode(0, 1, "https://h/CLIP.mp4"),
            content("سریال") to episode(0, 1, "https://h/e1.mkv")
        )
        // Each case inserts its content and episode, saves 10 s of progress, then asks whether the
        // user's progress list holds it; only the last, plain case should be kept.
        val saved = cases.map { (c, e) ->
            val cid = repo.insertContent(c)
            // The episode is pointed at the id insertContent returned, so the progress row refers
            // to a real pair.
            val eid = repo.insertEpisode(e.copy(contentId = cid)).toInt()
            repo.savePlaybackProgress(PlaybackProgressEntity(userId = 1, contentId = cid, episodeId = eid, positionMs = 10_000))
            repo.getUserPlaybackProgressFlow(1).first().any { it.contentId == cid }
        }
        assertEquals(listOf(false, false, false, false, false, false, true), saved)
    }

    @Test
    fun seriesShareProgressOnlyBetweenSameEpisodeNumber() = withRepo { repo ->
        val c = repo.insertContent(content("سریال"))
        val ss = repo.insertEpisode(episode(c, 1, "https://h/e1.ss.mkv")).toInt()
        val tv = repo.insertEpisode(episode(c, 1, "https://h/e1.tv.mkv")).toInt()
        val e2 = repo.insertEpisode(episode(c, 2, "https://h/e2.mkv")).toInt()
        repo.savePlaybackProgress(PlaybackProgressEntity(userId = 1, contentId = c, episodeId = ss, positionMs = 5_000))

        // Progress saved on the ss file of episode 1 is found when asking for the tv file of the
        // same episode number.
        assertEquals(5_000L, repo.getPlaybackProgress(1, c, tv)!!.positionMs)
        // The DAO row read for tv carries tv's own id, not ss's.
        assertEquals(tv, repo.playbackProgressDao.getProgress(1, c, tv)!!.episodeId)
        // Episode 2 shares nothing with episode 1.
        assertNull(repo.getPlaybackProgress(1, c, e2))

        repo.savePlaybackProgress(PlaybackProgressEntity(userId = 1, contentId = c, episodeId = e2, positionMs = 7_000))
        // Saving for episode 2 adds an entry rather than replacing episode 1's.
        assertEquals(2, repo.getUserPlaybackProgressFlow(1).first().size)
    }

    @Test
    fun progressAtOrUnderOneSecondIsNotShared() = withRepo { repo ->
        val movie = repo.insertContent(content("فیلم", type = "MOVIE"))
        val ep = repo.insertEpisode(episode(movie, 1, "https://h/m.mkv")).toInt()
        repo.savePlaybackProgress(PlaybackProgressEntity(userId = 1, contentId = movie, episodeId = ep, positionMs = 1_000))

        // Exactly 1 000 ms is not shared to another episode id (77), yet it stays stored for its
        // own episode.
        assertNull(repo.getPlaybackProgress(1, movie, 77))
        assertEquals(1_000L, repo.getPlaybackProgress(1, movie, ep)!!.positionMs)
    }

    @Test
    fun syncWithExplicitIdsUpdatesInPlaceAndEmptyOstListClearsParts() = withRepo { repo ->
        val c = repo.insertContent(content("سریال"))
        val e1 = repo.insertEpisode(episode(c, 1, "a")).toInt()
        repo.insertEpisode(episode(c, 2, "b"))
        repo.insertOstPart(OSTPartEntity(contentId = c, title = "Part 1", artist = "OST", url = "u"))

        // Passing an existing id keeps that row and takes the new number: e1 becomes episode 5,
        // episode 2 is removed, and the call with no OST list leaves no parts.
        repo.syncEpisodesAndOst(c, listOf(episode(c, 5, "renumbered").copy(id = e1)))

        val eps = repo.getEpisodesForContent(c)
        assertEquals(listOf(e1 to 5), eps.map { it.id to it.episodeNumber })
        assertTrue(repo.getOstPartsForContentFlow(c).first().isEmpty())
    }

    @Test
    fun positionFallbackNeverTakesAnIdKeptByNumberOrTitle() = withRepo { repo ->
        val c = repo.insertContent(content("سریال"))
        repo.insertEpisode(episode(c, 1, "a"))
        val e2 = repo.insertEpisode(episode(c, 2, "b")).toInt()
        val a = repo.insertOstPart(OSTPartEntity(contentId = c, title = "A", artist = "OST", url = "a")).toInt()
        repo.insertOstPart(OSTPartEntity(contentId = c, title = "B", artist = "OST", url = "b"))

        // The episode matching number 2 keeps e2's id and 3 is added; "A" keeps id a by title, and
        // "X", first in the list, must not take A's old id by position.
        syncEpisodesAndOst(repo, c, listOf(episode(c, 2, "b"), episode(c, 3, "c")),
            listOf(OSTPartEntity(contentId = c, title = "X", artist = "OST", url = "x"), OSTPartEntity(contentId = c, title = "A", artist = "OST", url = "a")))

        assertEquals(listOf(2, 3), repo.getEpisodesForContent(c).map { it.episodeNumber })
        assertEquals(e2, repo.getEpisodesForContent(c).first().id)
        assertEquals(setOf("X", "A" to a), repo.getOstPartsForContentFlow(c).first().map { if (it.title == "A") it.title to it.id else it.title }.toSet())
    }

    @Test
    fun version15DatabaseMigratesTo18KeepingRows() = withOldFile(15) { repo ->
        assertEquals("قدیمی", repo.getContentById(10001)!!.title)
        assertEquals(0, repo.getContentById(10001)!!.views)
        assertEquals("", repo.getUserWishlist(1).single().country)
        val s = repo.subtitleSettings.first()!!
        assertEquals(30f, s.fontSize)
        assertEquals("NONE" to "#000000", s.borderStyle to s.borderColor)
    }

    /**
     * Version 14 has no migration path, so the database comes back empty rather than failing to
     * open.
     */
    @Test
    fun versionWithoutMigrationPathIsRecreatedEmpty() = withOldFile(14) { repo ->
        assertNull(repo.getContentById(10001))
        assertTrue(repo.getUserWishlist(1).isEmpty())
    }

    /** Builds the database file with one row per table, takes it back to [version]'s schema, then opens it as the app does. */
    private fun withOldFile(version: Int, check: suspend (Repository) -> Unit) {
        val name = "annyeong_cinema_db"
        // Removes any file left by an earlier run so the build below starts from an empty
        // database.
        ctx.deleteDatabase(name)
        val fresh = Room.databaseBuilder(ctx, AppDatabase::class.java, name).build()
        runBlocking {
            val repo = Repository(fresh)
            repo.insertContent(content("قدیمی", id = 10001))
            repo.insertWishlist(WishlistEntity(userId = 1, contentId = 10001, country = "کره"))
            repo.saveSubtitleSettings(SubtitleSettingEntity(fontSize = 30f, borderStyle = "OUTLINE"))
        }
        // Closed before raw SQLite opens the same file, so Room holds no connection while its
        // schema changes.
        fresh.close()
        // The version 15 schema lacks the three columns added by the migrations.
        SQLiteDatabase.openDatabase(ctx.getDatabasePath(name).path, null, SQLiteDatabase.OPEN_READWRITE).use { old ->
            listOf("wishlists" to "country", "contents" to "views", "subtitle_settings" to "borderStyle",
                "subtitle_settings" to "borderColor").forEach { (t, col) -> old.execSQL("ALTER TABLE $t DROP COLUMN $col") }
            // With this version stored, Room sees an old database on open and runs migrations, or
            // recreates it when no path exists.
            old.version = version
        }
        // Without the reset, getDatabase could return an instance built earlier instead of opening
        // the altered file.
        resetSingleton()
        val db = AppDatabase.getDatabase(ctx)
        try {
            runBlocking { check(Repository(db)) }
        } finally {
            db.close()
            resetSingleton()
            ctx.deleteDatabase(name)
        }
    }

    @Test
    fun categoryLookupsByYearAndCountry() {
        // Fixed table lookups: 2017 maps to id 74, 1990 to nothing, and a country not in the table
        // also gives null.
        assertEquals(74, WpCategoryRepository.getCategoryForYear(2017)!!.id)
        assertNull(WpCategoryRepository.getCategoryForYear(1990))
        assertEquals(1, WpCategoryRepository.getCategoryForCountry("کره جنوبی")!!.id)
        assertEquals(2146, WpCategoryRepository.getCategoryForCountry("ژاپن")!!.id)
        assertNull(WpCategoryRepository.getCategoryForCountry("ایران"))
    }

    private fun resetSingleton() {
        // Clears AppDatabase's static INSTANCE by reflection, so the next getDatabase call builds
        // a new database.
        AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
    }
}
