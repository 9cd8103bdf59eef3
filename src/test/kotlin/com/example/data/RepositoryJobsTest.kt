/*
 * Checks each data-layer job of Repository against a new in-memory Room database for every test.
 * setUp builds the database and wraps it in a Repository, and tearDown closes it. Each test writes
 * through the repository, or through the DAOs it exposes, and reads back with suspend getters and
 * with Flows, taking their first emission. No rows carry over between tests. The top-level
 * builders at the end fill the required fields with fixed values, so assertions depend only on the
 * arguments each test passes.
 */
package com.example.data

import android.app.Application
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** One test per job of the data layer, on an in-memory Room database. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RepositoryJobsTest {
    /**
     * Kept as a field so tearDown can close it and countRows can run raw SQL past the repository.
     */
    private lateinit var db: AppDatabase
    private lateinit var repo: Repository

    @Before
    fun setUp() {
        // The in-memory database lives only until close, so nothing written here reaches the app's
        // on-disk database.
        db = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext(), AppDatabase::class.java).build()
        repo = Repository(db)
    }

    @After
    fun tearDown() = db.close()

    @Test
    fun contentCacheInsertUpdateGetAndList() = runBlocking {
        // insertContent returns the generated id, which the later reads use. The second insert
        // passes an explicit id, so generated and caller-chosen ids share the table.
        val id = repo.insertContent(content("سریال یک"))
        repo.insertContent(content("Post", id = 10042))
        // The update writes the whole row built by copy. The ";;OST" suffix on ostZipUrl must come
        // back unchanged, as the assertions below check.
        repo.updateContent(repo.getContentById(id)!!.copy(title = "سریال دو", ostZipUrl = "https://h/o.zip;;OST", views = 7))

        val stored = repo.getContentById(id)!!
        assertEquals("سریال دو", stored.title)
        assertEquals("https://h/o.zip;;OST", stored.ostZipUrl)
        assertEquals(7, stored.views)
        // An id that was never inserted reads as null rather than throwing.
        assertNull(repo.getContentById(99))
        // first() takes the Flow's current snapshot, and the comparison uses a set because the
        // order is not under test.
        assertEquals(setOf(id, 10042), repo.allContent.first().map { it.id }.toSet())
    }

    @Test
    fun episodesAndOstSyncKeepsIdsOfSameEpisodeNumbers() = runBlocking {
        val c = repo.insertContent(content("سریال"))
        // insertEpisode returns a Long row id, converted so it can be compared with the Int id of
        // the episode rows.
        val e1 = repo.insertEpisode(episode(c, 1, "old1")).toInt()
        val e2 = repo.insertEpisode(episode(c, 2, "old2")).toInt()
        repo.insertOstPart(OSTPartEntity(contentId = c, title = "Part 1", artist = "OST", url = "https://h/1.mp3"))

        // Parsed lists carry id 0, as LinkParser builds them.
        repo.syncEpisodesAndOst(c, listOf(episode(c, 1, "new1"), episode(c, 3, "new3")),
            listOf(OSTPartEntity(contentId = c, title = "Part 2", artist = "OST", url = "https://h/2.mp3")))

        // After the sync, episode 2 is gone, episode 1 keeps id e1 with the new url, and episode 3
        // is a new row. The OST list is replaced as a whole.
        val eps = repo.getEpisodesForContentFlow(c).first()
        assertEquals(listOf(1, 3), eps.map { it.episodeNumber })
        assertEquals(e1, eps[0].id)
        assertEquals("new1", eps[0].url480p)
        // The added episode must get a fresh id, not reuse the id of the episode that was dropped.
        assertTrue(eps[1].id != e2 && eps[1].id != e1)
        assertEquals(listOf("Part 2"), repo.getOstPartsForContentFlow(c).first().map { it.title })

        // Deleting the content also leaves no episodes or OST parts for it, as the next two
        // assertions require.
        repo.deleteContent(c)
        assertTrue(repo.getEpisodesForContent(c).isEmpty())
        assertTrue(repo.getOstPartsForContentFlow(c).first().isEmpty())
    }

    @Test
    fun usersRegisterFindUpdateAndLogout() = runBlocking {
        // registerUser returns the new row id, which must match the id found by username.
        val id = repo.registerUser(UserEntity(username = "ali", password = "pw"))
        val user = repo.getUserByUsername("ali")!!
        assertEquals(id, user.id)
        repo.updateUser(user.copy(isSubscribed = true, subscriptionDaysRemaining = 30, isAdmin = true))

        val updated = repo.getUserById(id)!!
        assertTrue(updated.isSubscribed && updated.isAdmin)
        assertEquals(30, updated.subscriptionDaysRemaining)
        // With only one user registered, getFirstUser returns that user.
        assertEquals(id, repo.getFirstUser()!!.id)
        repo.deleteAllUsers()
        assertNull(repo.getFirstUser())
    }

    @Test
    fun wishlistFlowPerUserNewestFirst() = runBlocking {
        // Two users own rows for content 10, so the checks below also prove that reads and deletes
        // are scoped to one user.
        repo.insertWishlist(WishlistEntity(userId = 1, contentId = 10, title = "a", addedAt = 100))
        repo.insertWishlist(WishlistEntity(userId = 1, contentId = 11, title = "b", addedAt = 200))
        repo.insertWishlist(WishlistEntity(userId = 2, contentId = 10, title = "a", addedAt = 300))
        // Ordered by addedAt descending: 200 (content 11) before 100 (content 10). User 2's row is
        // excluded.
        assertEquals(listOf(11, 10), repo.getUserWishlistFlow(1).first().map { it.contentId })

        // Removal is keyed by user and content, so user 2's row for content 10 survives.
        repo.removeWishlist(1, 11)
        assertEquals(listOf(10), repo.getUserWishlistFlow(1).first().map { it.contentId })
        assertEquals(1, repo.getUserWishlist(2).size)
    }

    @Test
    fun playbackProgressMovieKeepsOneRowGuestMovesAndDeletes() = runBlocking {
        // The MOVIE type is what makes the two saves below share one row.
        val movie = repo.insertContent(content("فیلم", type = "MOVIE"))
        val ep = repo.insertEpisode(episode(movie, 1, "part")).toInt()
        repo.savePlaybackProgress(PlaybackProgressEntity(userId = 1, contentId = movie, episodeId = ep, positionMs = 60_000))
        // A second save for the same movie under another episode id (555) replaces the first row,
        // so the user still has one row.
        repo.savePlaybackProgress(PlaybackProgressEntity(userId = 1, contentId = movie, episodeId = 555, positionMs = 90_000))
        assertEquals(1, repo.getUserPlaybackProgressFlow(1).first().size)

        // Movies share progress across episode ids; the row is moved to the asked one.
        assertEquals(90_000L, repo.getPlaybackProgress(1, movie, ep)!!.positionMs)
        // The moved row is read straight from the DAO, so the exact entity can be passed to
        // deletePlaybackProgress later.
        val row = repo.playbackProgressDao.getProgress(1, movie, ep)!!

        val other = repo.insertContent(content("سریال"))
        // A userId of 0 marks a guest row. transferGuestProgressToUser(1) reassigns it, so user 1
        // then holds progress for both contents.
        repo.savePlaybackProgress(PlaybackProgressEntity(userId = 0, contentId = other, episodeId = 3, positionMs = 5_000))
        repo.transferGuestProgressToUser(1)
        assertEquals(setOf(movie, other), repo.getUserPlaybackProgressFlow(1).first().map { it.contentId }.toSet())

        // One row is deleted as an entity and the other by user and content; both routes must
        // leave the user's list empty.
        repo.deletePlaybackProgress(row)
        repo.deletePlaybackProgressByContent(1, other)
        assertTrue(repo.getUserPlaybackProgressFlow(1).first().isEmpty())
    }

    @Test
    fun subtitleSettingsStayOneRow() = runBlocking {
        // With no settings saved yet, the Flow emits null rather than a default row.
        assertNull(repo.subtitleSettings.first())
        repo.saveSubtitleSettings(SubtitleSettingEntity(fontSize = 20f))
        // The second save overwrites the first instead of adding a row: the newer values win and
        // the table keeps one row.
        repo.saveSubtitleSettings(SubtitleSettingEntity(fontSize = 24f, borderStyle = "OUTLINE"))

        val s = repo.subtitleSettings.first()!!
        assertEquals(24f, s.fontSize)
        assertEquals("OUTLINE", s.borderStyle)
        // Counted with raw SQL so a second row could not be hidden by a repository query that
        // reads only one.
        assertEquals(1, countRows("subtitle_settings"))
    }

    @Test
    fun genresSeededOnFirstRunThenAddedAndUpdated() = runBlocking {
        // The first run seeds 9 genres and a settings row with a default font colour.
        repo.checkAndPrepopulateDb()
        assertEquals(9, repo.allGenres.first().size)
        assertEquals("#FFEB3B", repo.subtitleSettings.first()!!.fontColor)

        repo.registerUser(UserEntity(username = "u", password = "p"))
        // This second run adds no genres: after one insert the count is 10, not 19.
        repo.checkAndPrepopulateDb()
        val id = repo.insertGenre(GenreEntity(name = "Zombie")).toInt()
        // Updating by the same id renames the row in place, so the old name disappears and the
        // count does not grow.
        repo.updateGenre(GenreEntity(id = id, name = "Apocalypse"))

        val names = repo.allGenres.first().map { it.name }
        assertEquals(10, names.size)
        assertTrue("Apocalypse" in names && "Zombie" !in names)
        repo.deleteGenre(id)
        assertEquals(9, repo.allGenres.first().size)
    }

    @Test
    fun pendingCommentsQueueOldestFirstAndDeleteByIds() = runBlocking {
        // createdAt values are inserted out of order (300, 100, 200) so that the read order can
        // only come from sorting.
        val a = repo.insertPendingComment(comment(7, "a", 300)).toInt()
        val b = repo.insertPendingComment(comment(7, "b", 100)).toInt()
        repo.insertPendingComment(comment(7, "c", 200))
        repo.insertPendingComment(comment(8, "d", 50))
        // Ascending by createdAt gives b (100), c (200), a (300). The post-8 comment is excluded.
        assertEquals(listOf("b", "c", "a"), repo.getPendingCommentsForPost(7).map { it.content })

        repo.deletePendingCommentsByIds(listOf(a, b))
        assertEquals(listOf("c"), repo.getPendingCommentsForPost(7).map { it.content })
        // single() also asserts that post 8 had exactly one pending comment left.
        repo.deletePendingCommentById(repo.getPendingCommentsForPost(8).single().id)
        assertTrue(repo.getPendingCommentsForPost(8).isEmpty())
    }

    @Test
    fun downloadsTableAsTheEngineUsesIt() = runBlocking {
        val dao = repo.downloadDao
        // Batch insert returns one id per inserted row, in this case 2.
        val ids = dao.insertDownloads(listOf(download("u1", 1_000), download("u2", 2_000)))
        assertEquals(2, ids.size)
        val first = dao.getDownloadByUrl("u1")!!
        // updateProgress sets the byte counters, speed and status on one row by id.
        dao.updateProgress(id = first.id, downloadedBytes = 50, totalBytes = 100, speedBytesPerSec = 10, status = "DOWNLOADING")
        val d = dao.getDownloadById(first.id)!!
        assertEquals(listOf(50L, 100L, 10L), listOf(d.downloadedBytes, d.totalBytes, d.speedBytesPerSec))
        // u1 is now DOWNLOADING, so the next pending download is u2 even though u1 was created
        // earlier.
        assertEquals("u2", dao.getNextPendingDownloadAsc()!!.url)

        // After pausing, only u1, the download that had started, is listed as uncompleted; u2 is
        // not returned.
        dao.pauseAllUncompletedDownloads()
        assertEquals(listOf("u1"), dao.getUncompletedDownloads().map { it.url })
        // updateDownload writes the whole row from a copy of d, so the progress values set above
        // are kept alongside the error.
        dao.updateDownload(d.copy(status = "FAILED", errorMessage = "timeout"))
        assertEquals("timeout", dao.getDownloadById(first.id)!!.errorMessage)
        dao.updateStatus(first.id, "COMPLETED")
        // Both downloads belong to content 3 (from the download builder), but only the COMPLETED
        // one is listed.
        assertEquals(listOf("u1"), dao.getCompletedDownloadsForContent(3).map { it.url })
        // The order follows createdAt descending: u2 (2000) comes before u1 (1000).
        assertEquals(listOf("u2", "u1"), dao.getAllDownloadsFlow().first().map { it.url })

        dao.deleteDownloadById(first.id)
        assertNull(dao.getDownloadByUrl("u1"))
        dao.deleteAllDownloads()
        assertTrue(dao.getUserDownloadsFlow(1).first().isEmpty())
    }

    /**
     * The table name is put into the SQL text directly, so callers pass only fixed table names.
     */
    private fun countRows(table: String): Int =
        db.openHelper.readableDatabase.query("SELECT COUNT(*) FROM $table").use { it.moveToFirst(); it.getInt(0) }
}

/**
 * Visible to other tests in the module. An id of 0 lets Room generate one, while a nonzero id is
 * stored as given.
 */
internal fun content(title: String, type: String = "SERIES", id: Int = 0, status: String = "ON_THE_AIR_K_C_J", trailerUrl: String = "") =
    ContentEntity(id = id, title = title, englishTitle = "", synopsis = "", posterPath = "", backdropPath = "", actors = "",
        genres = "", contentType = type, year = "2024", rating = 8f, status = status, trailerUrl = trailerUrl)

/**
 * The id is left to its default, like the parsed lists that syncEpisodesAndOst receives.
 */
internal fun episode(contentId: Int, number: Int, url: String, title: String = "قسمت $number", duration: String = "60 دقیقه") =
    EpisodeEntity(contentId = contentId, episodeNumber = number, title = title, url480p = url, url720p = "", url1080p = "", duration = duration)

private fun comment(postId: Int, text: String, at: Long) =
    PendingCommentEntity(postId = postId, authorName = "n", authorEmail = "e@x", content = text, createdAt = at)

/**
 * Every download belongs to content 3, and createdAt is the only ordering input the tests vary.
 */
private fun download(url: String, at: Long) =
    DownloadEntity(contentId = 3, contentTitle = "T", episodeTitle = "E", isSoftSub = true, quality = "720p", url = url, createdAt = at)
