package com.example.data

import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import javax.annotation.processing.Generated
import kotlin.reflect.KClass

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
class AppDatabase_Impl : AppDatabase() {
  private val _contentDao: Lazy<ContentDao> = lazy {
    ContentDao_Impl(this)
  }

  private val _episodeDao: Lazy<EpisodeDao> = lazy {
    EpisodeDao_Impl(this)
  }

  private val _oSTPartDao: Lazy<OSTPartDao> = lazy {
    OSTPartDao_Impl(this)
  }

  private val _userDao: Lazy<UserDao> = lazy {
    UserDao_Impl(this)
  }

  private val _playbackProgressDao: Lazy<PlaybackProgressDao> = lazy {
    PlaybackProgressDao_Impl(this)
  }

  private val _subtitleSettingDao: Lazy<SubtitleSettingDao> = lazy {
    SubtitleSettingDao_Impl(this)
  }

  private val _genreDao: Lazy<GenreDao> = lazy {
    GenreDao_Impl(this)
  }

  private val _wishlistDao: Lazy<WishlistDao> = lazy {
    WishlistDao_Impl(this)
  }

  private val _pendingCommentDao: Lazy<PendingCommentDao> = lazy {
    PendingCommentDao_Impl(this)
  }

  private val _downloadDao: Lazy<DownloadDao> = lazy {
    DownloadDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(18,
        "4063050340d289653601d078a28629cb", "9c2ff406de75ea46b05fa7269a7d14ef") {
      public override fun createAllTables(connection: SQLiteConnection) {
        connection.execSQL("CREATE TABLE IF NOT EXISTS `contents` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `orderIndex` INTEGER NOT NULL, `title` TEXT NOT NULL, `englishTitle` TEXT NOT NULL, `synopsis` TEXT NOT NULL, `posterPath` TEXT NOT NULL, `backdropPath` TEXT NOT NULL, `actors` TEXT NOT NULL, `genres` TEXT NOT NULL, `contentType` TEXT NOT NULL, `year` TEXT NOT NULL, `rating` REAL NOT NULL, `freeEpisodesCount` INTEGER NOT NULL, `status` TEXT NOT NULL, `lastUpdatedEpisode` TEXT NOT NULL, `lastSubtitleEpisode` TEXT NOT NULL, `ostZipUrl` TEXT, `country` TEXT NOT NULL, `totalEpisodes` TEXT NOT NULL, `trailerUrl` TEXT NOT NULL, `likes` INTEGER NOT NULL, `views` INTEGER NOT NULL)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `episodes` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `contentId` INTEGER NOT NULL, `episodeNumber` INTEGER NOT NULL, `title` TEXT NOT NULL, `url480p` TEXT NOT NULL, `url720p` TEXT NOT NULL, `url1080p` TEXT NOT NULL, `duration` TEXT NOT NULL, `subtitleUrl` TEXT NOT NULL)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `users` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `username` TEXT NOT NULL, `password` TEXT NOT NULL, `isSubscribed` INTEGER NOT NULL, `subscriptionDaysRemaining` INTEGER NOT NULL, `isAdmin` INTEGER NOT NULL)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `playback_progress` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `userId` INTEGER NOT NULL, `contentId` INTEGER NOT NULL, `episodeId` INTEGER NOT NULL, `positionMs` INTEGER NOT NULL, `lastUpdated` INTEGER NOT NULL)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `subtitle_settings` (`id` INTEGER NOT NULL, `fontSize` REAL NOT NULL, `fontColor` TEXT NOT NULL, `fontFamily` TEXT NOT NULL, `backgroundColor` TEXT NOT NULL, `paddingBottom` INTEGER NOT NULL, `borderStyle` TEXT NOT NULL, `borderColor` TEXT NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `genres` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `ost_parts` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `contentId` INTEGER NOT NULL, `title` TEXT NOT NULL, `artist` TEXT NOT NULL, `url` TEXT NOT NULL)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `wishlists` (`userId` INTEGER NOT NULL, `contentId` INTEGER NOT NULL, `title` TEXT NOT NULL, `englishTitle` TEXT NOT NULL, `posterPath` TEXT NOT NULL, `contentType` TEXT NOT NULL, `rating` REAL NOT NULL, `genres` TEXT NOT NULL, `synopsis` TEXT NOT NULL, `year` TEXT NOT NULL, `lastUpdatedEpisode` TEXT NOT NULL, `lastSubtitleEpisode` TEXT NOT NULL, `country` TEXT NOT NULL, `addedAt` INTEGER NOT NULL, PRIMARY KEY(`userId`, `contentId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `pending_comments` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `postId` INTEGER NOT NULL, `parentId` INTEGER NOT NULL, `authorName` TEXT NOT NULL, `authorEmail` TEXT NOT NULL, `content` TEXT NOT NULL, `createdAt` INTEGER NOT NULL)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `downloads` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `userId` INTEGER NOT NULL, `contentId` INTEGER NOT NULL, `contentTitle` TEXT NOT NULL, `posterPath` TEXT NOT NULL, `episodeTitle` TEXT NOT NULL, `isSoftSub` INTEGER NOT NULL, `quality` TEXT NOT NULL, `url` TEXT NOT NULL, `localFilePath` TEXT NOT NULL, `status` TEXT NOT NULL, `downloadedBytes` INTEGER NOT NULL, `totalBytes` INTEGER NOT NULL, `speedBytesPerSec` INTEGER NOT NULL, `errorMessage` TEXT, `createdAt` INTEGER NOT NULL)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '4063050340d289653601d078a28629cb')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `contents`")
        connection.execSQL("DROP TABLE IF EXISTS `episodes`")
        connection.execSQL("DROP TABLE IF EXISTS `users`")
        connection.execSQL("DROP TABLE IF EXISTS `playback_progress`")
        connection.execSQL("DROP TABLE IF EXISTS `subtitle_settings`")
        connection.execSQL("DROP TABLE IF EXISTS `genres`")
        connection.execSQL("DROP TABLE IF EXISTS `ost_parts`")
        connection.execSQL("DROP TABLE IF EXISTS `wishlists`")
        connection.execSQL("DROP TABLE IF EXISTS `pending_comments`")
        connection.execSQL("DROP TABLE IF EXISTS `downloads`")
      }

      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      public override fun onValidateSchema(connection: SQLiteConnection): ValidationResult {
        val _columnsContents: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsContents.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContents.put("orderIndex", TableInfo.Column("orderIndex", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContents.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContents.put("englishTitle", TableInfo.Column("englishTitle", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContents.put("synopsis", TableInfo.Column("synopsis", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContents.put("posterPath", TableInfo.Column("posterPath", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContents.put("backdropPath", TableInfo.Column("backdropPath", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContents.put("actors", TableInfo.Column("actors", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContents.put("genres", TableInfo.Column("genres", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContents.put("contentType", TableInfo.Column("contentType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContents.put("year", TableInfo.Column("year", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContents.put("rating", TableInfo.Column("rating", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContents.put("freeEpisodesCount", TableInfo.Column("freeEpisodesCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContents.put("status", TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContents.put("lastUpdatedEpisode", TableInfo.Column("lastUpdatedEpisode", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContents.put("lastSubtitleEpisode", TableInfo.Column("lastSubtitleEpisode", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContents.put("ostZipUrl", TableInfo.Column("ostZipUrl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContents.put("country", TableInfo.Column("country", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContents.put("totalEpisodes", TableInfo.Column("totalEpisodes", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContents.put("trailerUrl", TableInfo.Column("trailerUrl", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContents.put("likes", TableInfo.Column("likes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContents.put("views", TableInfo.Column("views", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysContents: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesContents: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoContents: TableInfo = TableInfo("contents", _columnsContents, _foreignKeysContents, _indicesContents)
        val _existingContents: TableInfo = read(connection, "contents")
        if (!_infoContents.equals(_existingContents)) {
          return ValidationResult(false, """
          |contents(com.example.data.ContentEntity).
          | Expected:
          |""".trimMargin() + _infoContents + """
          |
          | Found:
          |""".trimMargin() + _existingContents)
        }
        val _columnsEpisodes: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsEpisodes.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEpisodes.put("contentId", TableInfo.Column("contentId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEpisodes.put("episodeNumber", TableInfo.Column("episodeNumber", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEpisodes.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEpisodes.put("url480p", TableInfo.Column("url480p", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEpisodes.put("url720p", TableInfo.Column("url720p", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEpisodes.put("url1080p", TableInfo.Column("url1080p", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEpisodes.put("duration", TableInfo.Column("duration", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEpisodes.put("subtitleUrl", TableInfo.Column("subtitleUrl", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysEpisodes: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesEpisodes: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoEpisodes: TableInfo = TableInfo("episodes", _columnsEpisodes, _foreignKeysEpisodes, _indicesEpisodes)
        val _existingEpisodes: TableInfo = read(connection, "episodes")
        if (!_infoEpisodes.equals(_existingEpisodes)) {
          return ValidationResult(false, """
          |episodes(com.example.data.EpisodeEntity).
          | Expected:
          |""".trimMargin() + _infoEpisodes + """
          |
          | Found:
          |""".trimMargin() + _existingEpisodes)
        }
        val _columnsUsers: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsUsers.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUsers.put("username", TableInfo.Column("username", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUsers.put("password", TableInfo.Column("password", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUsers.put("isSubscribed", TableInfo.Column("isSubscribed", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUsers.put("subscriptionDaysRemaining", TableInfo.Column("subscriptionDaysRemaining", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUsers.put("isAdmin", TableInfo.Column("isAdmin", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysUsers: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesUsers: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoUsers: TableInfo = TableInfo("users", _columnsUsers, _foreignKeysUsers, _indicesUsers)
        val _existingUsers: TableInfo = read(connection, "users")
        if (!_infoUsers.equals(_existingUsers)) {
          return ValidationResult(false, """
          |users(com.example.data.UserEntity).
          | Expected:
          |""".trimMargin() + _infoUsers + """
          |
          | Found:
          |""".trimMargin() + _existingUsers)
        }
        val _columnsPlaybackProgress: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsPlaybackProgress.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlaybackProgress.put("userId", TableInfo.Column("userId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlaybackProgress.put("contentId", TableInfo.Column("contentId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlaybackProgress.put("episodeId", TableInfo.Column("episodeId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlaybackProgress.put("positionMs", TableInfo.Column("positionMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlaybackProgress.put("lastUpdated", TableInfo.Column("lastUpdated", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPlaybackProgress: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPlaybackProgress: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoPlaybackProgress: TableInfo = TableInfo("playback_progress", _columnsPlaybackProgress, _foreignKeysPlaybackProgress, _indicesPlaybackProgress)
        val _existingPlaybackProgress: TableInfo = read(connection, "playback_progress")
        if (!_infoPlaybackProgress.equals(_existingPlaybackProgress)) {
          return ValidationResult(false, """
          |playback_progress(com.example.data.PlaybackProgressEntity).
          | Expected:
          |""".trimMargin() + _infoPlaybackProgress + """
          |
          | Found:
          |""".trimMargin() + _existingPlaybackProgress)
        }
        val _columnsSubtitleSettings: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSubtitleSettings.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSubtitleSettings.put("fontSize", TableInfo.Column("fontSize", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSubtitleSettings.put("fontColor", TableInfo.Column("fontColor", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSubtitleSettings.put("fontFamily", TableInfo.Column("fontFamily", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSubtitleSettings.put("backgroundColor", TableInfo.Column("backgroundColor", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSubtitleSettings.put("paddingBottom", TableInfo.Column("paddingBottom", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSubtitleSettings.put("borderStyle", TableInfo.Column("borderStyle", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSubtitleSettings.put("borderColor", TableInfo.Column("borderColor", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSubtitleSettings: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSubtitleSettings: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoSubtitleSettings: TableInfo = TableInfo("subtitle_settings", _columnsSubtitleSettings, _foreignKeysSubtitleSettings, _indicesSubtitleSettings)
        val _existingSubtitleSettings: TableInfo = read(connection, "subtitle_settings")
        if (!_infoSubtitleSettings.equals(_existingSubtitleSettings)) {
          return ValidationResult(false, """
          |subtitle_settings(com.example.data.SubtitleSettingEntity).
          | Expected:
          |""".trimMargin() + _infoSubtitleSettings + """
          |
          | Found:
          |""".trimMargin() + _existingSubtitleSettings)
        }
        val _columnsGenres: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsGenres.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGenres.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysGenres: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesGenres: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoGenres: TableInfo = TableInfo("genres", _columnsGenres, _foreignKeysGenres, _indicesGenres)
        val _existingGenres: TableInfo = read(connection, "genres")
        if (!_infoGenres.equals(_existingGenres)) {
          return ValidationResult(false, """
          |genres(com.example.data.GenreEntity).
          | Expected:
          |""".trimMargin() + _infoGenres + """
          |
          | Found:
          |""".trimMargin() + _existingGenres)
        }
        val _columnsOstParts: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsOstParts.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOstParts.put("contentId", TableInfo.Column("contentId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOstParts.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOstParts.put("artist", TableInfo.Column("artist", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOstParts.put("url", TableInfo.Column("url", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysOstParts: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesOstParts: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoOstParts: TableInfo = TableInfo("ost_parts", _columnsOstParts, _foreignKeysOstParts, _indicesOstParts)
        val _existingOstParts: TableInfo = read(connection, "ost_parts")
        if (!_infoOstParts.equals(_existingOstParts)) {
          return ValidationResult(false, """
          |ost_parts(com.example.data.OSTPartEntity).
          | Expected:
          |""".trimMargin() + _infoOstParts + """
          |
          | Found:
          |""".trimMargin() + _existingOstParts)
        }
        val _columnsWishlists: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsWishlists.put("userId", TableInfo.Column("userId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWishlists.put("contentId", TableInfo.Column("contentId", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWishlists.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWishlists.put("englishTitle", TableInfo.Column("englishTitle", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWishlists.put("posterPath", TableInfo.Column("posterPath", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWishlists.put("contentType", TableInfo.Column("contentType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWishlists.put("rating", TableInfo.Column("rating", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWishlists.put("genres", TableInfo.Column("genres", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWishlists.put("synopsis", TableInfo.Column("synopsis", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWishlists.put("year", TableInfo.Column("year", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWishlists.put("lastUpdatedEpisode", TableInfo.Column("lastUpdatedEpisode", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWishlists.put("lastSubtitleEpisode", TableInfo.Column("lastSubtitleEpisode", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWishlists.put("country", TableInfo.Column("country", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWishlists.put("addedAt", TableInfo.Column("addedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysWishlists: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesWishlists: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoWishlists: TableInfo = TableInfo("wishlists", _columnsWishlists, _foreignKeysWishlists, _indicesWishlists)
        val _existingWishlists: TableInfo = read(connection, "wishlists")
        if (!_infoWishlists.equals(_existingWishlists)) {
          return ValidationResult(false, """
          |wishlists(com.example.data.WishlistEntity).
          | Expected:
          |""".trimMargin() + _infoWishlists + """
          |
          | Found:
          |""".trimMargin() + _existingWishlists)
        }
        val _columnsPendingComments: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsPendingComments.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingComments.put("postId", TableInfo.Column("postId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingComments.put("parentId", TableInfo.Column("parentId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingComments.put("authorName", TableInfo.Column("authorName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingComments.put("authorEmail", TableInfo.Column("authorEmail", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingComments.put("content", TableInfo.Column("content", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingComments.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPendingComments: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPendingComments: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoPendingComments: TableInfo = TableInfo("pending_comments", _columnsPendingComments, _foreignKeysPendingComments, _indicesPendingComments)
        val _existingPendingComments: TableInfo = read(connection, "pending_comments")
        if (!_infoPendingComments.equals(_existingPendingComments)) {
          return ValidationResult(false, """
          |pending_comments(com.example.data.PendingCommentEntity).
          | Expected:
          |""".trimMargin() + _infoPendingComments + """
          |
          | Found:
          |""".trimMargin() + _existingPendingComments)
        }
        val _columnsDownloads: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsDownloads.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDownloads.put("userId", TableInfo.Column("userId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDownloads.put("contentId", TableInfo.Column("contentId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDownloads.put("contentTitle", TableInfo.Column("contentTitle", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDownloads.put("posterPath", TableInfo.Column("posterPath", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDownloads.put("episodeTitle", TableInfo.Column("episodeTitle", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDownloads.put("isSoftSub", TableInfo.Column("isSoftSub", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDownloads.put("quality", TableInfo.Column("quality", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDownloads.put("url", TableInfo.Column("url", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDownloads.put("localFilePath", TableInfo.Column("localFilePath", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDownloads.put("status", TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDownloads.put("downloadedBytes", TableInfo.Column("downloadedBytes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDownloads.put("totalBytes", TableInfo.Column("totalBytes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDownloads.put("speedBytesPerSec", TableInfo.Column("speedBytesPerSec", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDownloads.put("errorMessage", TableInfo.Column("errorMessage", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDownloads.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysDownloads: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesDownloads: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoDownloads: TableInfo = TableInfo("downloads", _columnsDownloads, _foreignKeysDownloads, _indicesDownloads)
        val _existingDownloads: TableInfo = read(connection, "downloads")
        if (!_infoDownloads.equals(_existingDownloads)) {
          return ValidationResult(false, """
          |downloads(com.example.data.DownloadEntity).
          | Expected:
          |""".trimMargin() + _infoDownloads + """
          |
          | Found:
          |""".trimMargin() + _existingDownloads)
        }
        return ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "contents", "episodes", "users", "playback_progress", "subtitle_settings", "genres", "ost_parts", "wishlists", "pending_comments", "downloads")
  }

  public override fun clearAllTables() {
    super.performClear(false, "contents", "episodes", "users", "playback_progress", "subtitle_settings", "genres", "ost_parts", "wishlists", "pending_comments", "downloads")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(ContentDao::class, ContentDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(EpisodeDao::class, EpisodeDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(OSTPartDao::class, OSTPartDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(UserDao::class, UserDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(PlaybackProgressDao::class, PlaybackProgressDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(SubtitleSettingDao::class, SubtitleSettingDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(GenreDao::class, GenreDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(WishlistDao::class, WishlistDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(PendingCommentDao::class, PendingCommentDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(DownloadDao::class, DownloadDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  public override fun contentDao(): ContentDao = _contentDao.value

  public override fun episodeDao(): EpisodeDao = _episodeDao.value

  public override fun ostPartDao(): OSTPartDao = _oSTPartDao.value

  public override fun userDao(): UserDao = _userDao.value

  public override fun playbackProgressDao(): PlaybackProgressDao = _playbackProgressDao.value

  public override fun subtitleSettingDao(): SubtitleSettingDao = _subtitleSettingDao.value

  public override fun genreDao(): GenreDao = _genreDao.value

  public override fun wishlistDao(): WishlistDao = _wishlistDao.value

  public override fun pendingCommentDao(): PendingCommentDao = _pendingCommentDao.value

  public override fun downloadDao(): DownloadDao = _downloadDao.value
}
