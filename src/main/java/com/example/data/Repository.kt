/*
 * Gives the app one entry point to its local database by wrapping the data-access objects that
 * AppDatabase provides. Suspend methods switch to Dispatchers.IO before touching a DAO, while the
 * Flow getters are handed straight through from the DAOs. Most methods are single calls, but a few
 * hold real rules: syncEpisodesAndOst keeps stored episode ids across a refresh,
 * getPlaybackProgress shares progress between episodes, savePlaybackProgress drops saves that look
 * like trailers, and checkAndPrepopulateDb seeds settings and genres. All of them share the DAO
 * fields taken from db at construction, except the OST part DAO, which is fetched from db on each
 * use.
 */
package com.example.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow

/**
 * db is internal, so code in the same module can reach DAOs that are not cached as fields here,
 * such as the OST part DAO.
 */
class Repository(internal val db: AppDatabase) {
    /**
     * Each DAO is read once when the repository is built and kept for its lifetime. They are
     * public vals, so callers can also use them directly, without the IO switch the suspend
     * methods add.
     */
    val contentDao = db.contentDao()
    val episodeDao = db.episodeDao()
    val userDao = db.userDao()
    val playbackProgressDao = db.playbackProgressDao()
    val subtitleSettingDao = db.subtitleSettingDao()
    val genreDao = db.genreDao()
    val wishlistDao = db.wishlistDao()
    val pendingCommentDao = db.pendingCommentDao()
    val downloadDao = db.downloadDao()

    // Flows
    val allContent: Flow<List<ContentEntity>> = contentDao.getAllContentFlow()
    /**
     * The Flow getters do not use withContext. They return the DAO's Flow unchanged, so no
     * dispatcher switch happens here.
     */
    fun getEpisodesForContentFlow(contentId: Int): Flow<List<EpisodeEntity>> = episodeDao.getEpisodesForContentFlow(contentId)
    val subtitleSettings: Flow<SubtitleSettingEntity?> = subtitleSettingDao.getSettingsFlow()
    val allGenres: Flow<List<GenreEntity>> = genreDao.getAllGenresFlow()

    // Content dao Suspend
    suspend fun getContentById(id: Int): ContentEntity? = withContext(Dispatchers.IO) {
        contentDao.getContentById(id)
    }

    suspend fun getEpisodesForContent(contentId: Int): List<EpisodeEntity> = withContext(Dispatchers.IO) {
        episodeDao.getEpisodesForContent(contentId)
    }

    /**
     * toInt keeps only the low 32 bits of the Long row id returned by the DAO, to match the Int
     * ids this class takes elsewhere.
     */
    suspend fun insertContent(content: ContentEntity): Int = withContext(Dispatchers.IO) {
        contentDao.insertContent(content).toInt()
    }

    suspend fun updateContent(content: ContentEntity) = withContext(Dispatchers.IO) {
        contentDao.updateContent(content)
    }

    suspend fun deleteContent(contentId: Int) = withContext(Dispatchers.IO) {
        // Remove episodes and OST parts before the content row itself
        episodeDao.deleteEpisodesForContent(contentId)
        db.ostPartDao().deleteOstPartsByContentId(contentId)
        contentDao.deleteContentById(contentId)
    }

    // Episodes dao Suspend
    suspend fun insertEpisode(episode: EpisodeEntity): Long = withContext(Dispatchers.IO) {
        episodeDao.insertEpisode(episode)
    }

    suspend fun deleteEpisode(episodeId: Int) = withContext(Dispatchers.IO) {
        episodeDao.deleteEpisodeById(episodeId)
    }

    // OST Parts Flow & Suspend
    fun getOstPartsForContentFlow(contentId: Int): Flow<List<OSTPartEntity>> = 
        db.ostPartDao().getOstPartsForContentFlow(contentId)

    /**
     * The OST part DAO has no field, so every OST method, including deleteContent and
     * clearAllContents, gets it from db again.
     */
    suspend fun insertOstPart(part: OSTPartEntity): Long = withContext(Dispatchers.IO) {
        db.ostPartDao().insertOstPart(part)
    }

    suspend fun deleteOstPart(part: OSTPartEntity) = withContext(Dispatchers.IO) {
        db.ostPartDao().deleteOstPart(part)
    }

    // Auth & User
    suspend fun getUserByUsername(username: String): UserEntity? = withContext(Dispatchers.IO) {
        userDao.getUserByUsername(username)
    }

    suspend fun getFirstUser(): UserEntity? = withContext(Dispatchers.IO) {
        userDao.getFirstUser()
    }

    suspend fun getUserById(userId: Int): UserEntity? = withContext(Dispatchers.IO) {
        userDao.getUserById(userId)
    }

    /**
     * The new user's Long row id is narrowed to Int the same way as in insertContent.
     */
    suspend fun registerUser(user: UserEntity): Int = withContext(Dispatchers.IO) {
        userDao.insertUser(user).toInt()
    }

    suspend fun updateUser(user: UserEntity) = withContext(Dispatchers.IO) {
        userDao.updateUser(user)
    }

    /**
     * Once this leaves no users, the next checkAndPrepopulateDb call sees a count of 0 and writes
     * the default settings and genres again.
     */
    suspend fun deleteAllUsers() = withContext(Dispatchers.IO) {
        userDao.deleteAllUsers()
    }

    // Sync episodes and OST parts of one content
    suspend fun syncEpisodesAndOst(contentId: Int, newEpisodes: List<EpisodeEntity>, newOstParts: List<OSTPartEntity> = emptyList()) = withContext(Dispatchers.IO) {
        // Reads the stored episodes once, up front. The rest of the sync compares the new list
        // against this snapshot.
        val existingEpisodes = episodeDao.getEpisodesForContent(contentId)
        // Parsed lists carry id 0: such an entry takes the stored id of the same episode number
        // (each stored id once), so a refresh keeps the ids that playback progress points at.
        val unclaimed = existingEpisodes.associateBy { it.episodeNumber }.toMutableMap()
        // Example: stored episodes 1 (id 7) and 2 (id 8), parsed numbers 1, 1, 3 all with id 0.
        // The first 1 becomes id 7, the second 1 stays 0 because id 7 was already removed from
        // unclaimed, and 3 stays 0. Entries with a nonzero id pass through unchanged. This val
        // shadows the parameter, so the later steps only see the resolved list.
        val newEpisodes = newEpisodes.map { ep -> if (ep.id == 0) unclaimed.remove(ep.episodeNumber)?.let { ep.copy(id = it.id) } ?: ep else ep }
        val newEpIds = newEpisodes.map { it.id }.toSet()

        // 1. Delete episodes removed
        existingEpisodes.forEach { existing ->
            if (!newEpIds.contains(existing.id)) {
                // In the example above, id 8 is deleted, since no new entry claimed episode 2.
                episodeDao.deleteEpisodeById(existing.id)
            }
        }

        // 2. Insert or update remaining
        newEpisodes.forEach { ep ->
            if (ep.id == 0) {
                // Entries still at id 0 are inserted as new rows. Every other entry updates the
                // stored row with that id, replacing all of its fields with the parsed values.
                episodeDao.insertEpisode(ep)
            } else {
                episodeDao.updateEpisode(ep)
            }
        }

        // 3. Sync OST parts (delete old, insert new)
        val ostDao = db.ostPartDao()
        // OST parts are replaced as a whole rather than matched, so they get fresh rows on every
        // sync. Passing the default empty list removes all parts of the content.
        ostDao.deleteOstPartsByContentId(contentId)
        newOstParts.forEach { ostDao.insertOstPart(it) }
    }

    suspend fun getPlaybackProgress(userId: Int, contentId: Int, episodeId: Int): PlaybackProgressEntity? = withContext(Dispatchers.IO) {
        val existingProgress = playbackProgressDao.getProgress(userId, contentId, episodeId)
        
        // 1. If a meaningful progress already exists for this exact state, return it immediately
        if (existingProgress != null && existingProgress.positionMs > 1000L) {
            // Only positions above 1000 ms count as real progress. A row at 1000 ms or less falls
            // through and can be answered with another row's progress.
            return@withContext existingProgress
        }
        
        // 2. Fetch content info and episodes to check content type
        val content = contentDao.getContentById(contentId)
        val episodes = episodeDao.getEpisodesForContent(contentId)
        
        // A series is content that is not of movie type, has no "فیلم" in its title and has more than 1 episode.
        val isSeries = content?.contentType != "MOVIE" && (content?.title?.contains("فیلم") != true) && episodes.size > 1
        
        // With null content, the type and title checks both pass, so the episode count alone
        // decides. Example: a non-movie content with 3 episodes is a series, while one with a
        // single episode takes the shared branch.
        if (isSeries) {
            // Series keep progress per episode, shared only between episodes with the same episode number
            val currentEpisode = episodes.find { it.id == episodeId } ?: return@withContext existingProgress
            val allProgress = playbackProgressDao.getAllProgressForContent(userId, contentId)
            for (candidate in allProgress) {
                if (candidate.positionMs > 1000L) {
                    val candidateEpisode = episodes.find { it.id == candidate.episodeId }
                    // A candidate qualifies only if its episode still exists and has the requested
                    // episode number. The first match in the order the DAO returns wins.
                    if (candidateEpisode != null && candidateEpisode.episodeNumber == currentEpisode.episodeNumber) {
                        if (candidate.episodeId != episodeId) {
                            // The copy keeps the candidate's own id, changing only episodeId and
                            // the timestamp.
                            playbackProgressDao.saveProgress(
                                candidate.copy(
                                    episodeId = episodeId,
                                    lastUpdated = System.currentTimeMillis()
                                )
                            )
                        }
                        // Returns the candidate as stored, still with its old episodeId, not the
                        // re-keyed copy that was just saved.
                        return@withContext candidate
                    }
                }
            }
            return@withContext existingProgress
        } else {
            // Movie contents or single-part contents share progress across all episode IDs
            val latestAny = playbackProgressDao.getLatestProgressForContent(userId, contentId)
            if (latestAny != null && latestAny.positionMs > 1000L) {
                // Move the stored progress to the requested episode ID if they differ
                if (latestAny.episodeId != episodeId && episodeId != 0) {
                    playbackProgressDao.saveProgress(
                        latestAny.copy(
                            episodeId = episodeId,
                            lastUpdated = System.currentTimeMillis()
                        )
                    )
                }
                // As in the series branch, the caller gets the row before re-keying.
                return@withContext latestAny
            }
            return@withContext existingProgress
        }
    }

    fun getUserPlaybackProgressFlow(userId: Int): Flow<List<PlaybackProgressEntity>> = 
        playbackProgressDao.getUserPlaybackProgressFlow(userId)

    suspend fun savePlaybackProgress(progress: PlaybackProgressEntity) = withContext(Dispatchers.IO) {
        val content = contentDao.getContentById(progress.contentId)
        val episodes = episodeDao.getEpisodesForContent(progress.contentId)
        // An unknown episode id falls back to the first episode, so the checks below still look at
        // one episode when any exist. With no episodes at all, checks 3 to 6 are skipped.
        val currentEpisode = episodes.find { it.id == progress.episodeId } ?: episodes.firstOrNull()

        // ── TRAILER / COMING_SOON filter ──────────────────────────────────────────
        // Double-check every possible trailer signal before writing anything.
        
        // 1. ContentEntity status
        if (content?.status == "COMING_SOON") return@withContext

        // 2. ContentEntity title
        val titleLower = content?.title?.lowercase() ?: ""
        // Every return in this filter exits quietly: the save is dropped, with no error and
        // nothing written.
        if (titleLower.contains("تیزر") || titleLower.contains("تریلر") || titleLower.contains("آنونس") || titleLower.contains("teaser") || titleLower.contains("trailer") || titleLower.contains("preview")) return@withContext

        // 3. Episode.duration == "تیزر رسمی"
        if (currentEpisode != null) {
            // This is an exact match, with no trimming or case folding, unlike the title checks
            // below.
            if (currentEpisode.duration == "تیزر رسمی") return@withContext
            
            // 4. Episode title

            val epTitleLower = currentEpisode.title.trim().lowercase()
            if (epTitleLower.startsWith("تیزر")) return@withContext
            if (
                epTitleLower.contains("تیزر") ||
                epTitleLower.contains("تریلر") ||
                epTitleLower.contains("آنونس") ||
                epTitleLower.contains("teaser") ||
                epTitleLower.contains("trailer") ||
                epTitleLower.contains("preview")
            ) return@withContext

            // 5. Video URL patterns (uptrailer.ir / teaser / trailer keywords)
            val urls = listOf(currentEpisode.url480p, currentEpisode.url720p, currentEpisode.url1080p)
            // Each of the three quality URLs is lowercased and checked. A match in any one of them
            // drops the save.
            if (urls.any { url ->
                val u = url.lowercase()
                u.contains("uptrailer.ir") ||
                u.contains("teaser")   ||
                u.contains("trailer")  ||
                u.contains("/trailer/") ||
                u.contains("/teaser/") ||
                u.contains("preview")
            }) return@withContext

            // 6. trailerUrl field on ContentEntity
            val trailerUrl = content?.trailerUrl
            // trailerUrl is compared case-insensitively but untrimmed, and blank episode URLs are
            // left out of the comparison.
            if (!trailerUrl.isNullOrBlank() && urls.any { url -> url.isNotBlank() && url.equals(trailerUrl, ignoreCase = true) }) return@withContext
        }
        // ─────────────────────────────────────────────────────────────────────────

        val existing = playbackProgressDao.getProgress(progress.userId, progress.contentId, progress.episodeId)
        
        // By De Morgan's laws this is exactly the negation of isSeries in getPlaybackProgress,
        // including for null content. Both methods therefore classify a content the same way.
        val isMovieOrSingle = content?.contentType == "MOVIE" ||
                             (content?.title?.contains("فیلم") == true) ||
                             (episodes.size <= 1)

        // For a series, a missing row for this exact episode leads to a new row. For a movie or
        // single-part content, the content's latest row is reused, so a save under a new episode
        // id overwrites that row instead of adding one.
        val existingToUpdate = existing ?: if (isMovieOrSingle) {
            playbackProgressDao.getLatestProgressForContent(progress.userId, progress.contentId)
        } else null

        val updatedProgress = if (existingToUpdate != null) {
            // Only id and lastUpdated come from the stored row. Everything else, episodeId
            // included, comes from the caller's progress.
            progress.copy(id = existingToUpdate.id, lastUpdated = System.currentTimeMillis())
        } else {
            progress.copy(lastUpdated = System.currentTimeMillis())
        }
        
        playbackProgressDao.saveProgress(updatedProgress)
    }

    suspend fun deletePlaybackProgressById(id: Int) = withContext(Dispatchers.IO) {
        playbackProgressDao.deleteProgressById(id)
    }

    /**
     * Only the id is used; the entity's other fields are ignored.
     */
    suspend fun deletePlaybackProgress(progress: PlaybackProgressEntity) = deletePlaybackProgressById(progress.id)

    suspend fun deletePlaybackProgressByContent(userId: Int, contentId: Int) = withContext(Dispatchers.IO) {
        playbackProgressDao.deleteProgressForContent(userId, contentId)
    }

    suspend fun transferGuestProgressToUser(newUserId: Int) = withContext(Dispatchers.IO) {
        playbackProgressDao.transferGuestProgressToUser(newUserId)
    }

    suspend fun saveSubtitleSettings(settings: SubtitleSettingEntity) = withContext(Dispatchers.IO) {
        subtitleSettingDao.insertSettings(settings)
    }

    // Genres
    suspend fun insertGenre(genre: GenreEntity): Long = withContext(Dispatchers.IO) {
        genreDao.insertGenre(genre)
    }

    suspend fun updateGenre(genre: GenreEntity) = withContext(Dispatchers.IO) {
        genreDao.updateGenre(genre)
    }

    suspend fun deleteGenre(id: Int) = withContext(Dispatchers.IO) {
        genreDao.deleteGenreById(id)
    }

    // Wishlist dao Suspend
    fun getUserWishlistFlow(userId: Int): Flow<List<WishlistEntity>> = wishlistDao.getUserWishlistFlow(userId)

    suspend fun getUserWishlist(userId: Int): List<WishlistEntity> = withContext(Dispatchers.IO) {
        wishlistDao.getUserWishlist(userId)
    }

    suspend fun insertWishlist(wishlist: WishlistEntity): Long = withContext(Dispatchers.IO) {
        wishlistDao.insertWishlist(wishlist)
    }

    /**
     * Removes by the user and content pair rather than by wishlist row id.
     */
    suspend fun removeWishlist(userId: Int, contentId: Int) = withContext(Dispatchers.IO) {
        wishlistDao.removeWishlist(userId, contentId)
    }


    // PendingComments Suspend
    suspend fun getPendingCommentsForPost(postId: Int): List<PendingCommentEntity> = withContext(Dispatchers.IO) {
        pendingCommentDao.getPendingCommentsForPost(postId)
    }

    suspend fun insertPendingComment(comment: PendingCommentEntity): Long = withContext(Dispatchers.IO) {
        pendingCommentDao.insertPendingComment(comment)
    }

    suspend fun deletePendingCommentById(id: Int) = withContext(Dispatchers.IO) {
        pendingCommentDao.deletePendingCommentById(id)
    }

    suspend fun deletePendingCommentsByIds(ids: List<Int>) = withContext(Dispatchers.IO) {
        pendingCommentDao.deletePendingCommentsByIds(ids)
    }

    // Clears contents, episodes and OST parts; users, progress and wishlist are kept
    suspend fun clearAllContents() = withContext(Dispatchers.IO) {
        contentDao.deleteAllContent()
        episodeDao.deleteAllEpisodes()
        db.ostPartDao().deleteAllOstParts()
    }

    // Initial Database Seeder & Setup
    suspend fun checkAndPrepopulateDb() = withContext(Dispatchers.IO) {
        // Collect initial count
        val userCount = userDao.getUserCount()
        // Seeding depends on the user count, not on the settings or genre tables. It runs whenever
        // no user exists and inserts the genre list each time.
        if (userCount == 0) {
            // Seed Settings
            subtitleSettingDao.insertSettings(SubtitleSettingEntity(1, 16f, "#FFEB3B", "IRANSans", "#99000000", 16))

            // Insert default genres
            val standardGenres = listOf(
                "2026",
                "در حال پخش",
                "عاشقانه",
                "کمدی",
                "درام",
                "خانوادگی",
                "هیجان انگیز",
                "اکشن",
                "برنامه‌های متنوع"
            )
            // Each genre is built with only a name, leaving id and any other fields to
            // GenreEntity's defaults.
            standardGenres.forEach { name ->
                genreDao.insertGenre(GenreEntity(name = name))
            }
        }
    }
}
