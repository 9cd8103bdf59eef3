/*
 * Keeps per-user playback positions in the playback_progress table for PlaybackProgressDao through
 * Room. Each row ties a userId, contentId and episodeId to a position in milliseconds and a
 * lastUpdated value. saveProgress writes through one insert adapter prepared in init. Reads either
 * return one row, the newest row per content, or all rows per content, or they observe a user's
 * rows as a Flow that createFlow re-runs on every table change. Deletes narrow by id, by user and
 * content, or by user, content and episode. One update moves rows stored under userId 0 to a real
 * user. Every call runs on the shared __db; suspend writes are wrapped in a transaction.
 */
package com.example.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION")
public class PlaybackProgressDao_Impl(
  __db: RoomDatabase,
) : PlaybackProgressDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfPlaybackProgressEntity: EntityInsertAdapter<PlaybackProgressEntity>
  init {
    this.__db = __db
    // The six placeholders are bound in column order, and positionMs and lastUpdated go in as full
    // Longs. Because nullif(?, 0) makes an id of 0 NULL, each save of an id-0 entity adds a row
    // with a new key. A nonzero id makes OR REPLACE overwrite the row holding that key.
    this.__insertAdapterOfPlaybackProgressEntity = object : EntityInsertAdapter<PlaybackProgressEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `playback_progress` (`id`,`userId`,`contentId`,`episodeId`,`positionMs`,`lastUpdated`) VALUES (nullif(?, 0),?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: PlaybackProgressEntity) {
        statement.bindLong(1, entity.id.toLong())
        statement.bindLong(2, entity.userId.toLong())
        statement.bindLong(3, entity.contentId.toLong())
        statement.bindLong(4, entity.episodeId.toLong())
        statement.bindLong(5, entity.positionMs)
        statement.bindLong(6, entity.lastUpdated)
      }
    }
  }

  public override fun getUserPlaybackProgressFlow(userId: Int): Flow<List<PlaybackProgressEntity>> {
    // There is no ORDER BY, so the list comes back in whatever order SQLite produces.
    val _sql: String = "SELECT * FROM playback_progress WHERE userId = ?"
    // The block re-runs, and the Flow emits a new list, whenever playback_progress changes. This
    // includes the changes made by saveProgress, the deletes and transferGuestProgressToUser in
    // this class.
    return createFlow(__db, false, arrayOf("playback_progress")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, userId.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
        val _columnIndexOfContentId: Int = getColumnIndexOrThrow(_stmt, "contentId")
        val _columnIndexOfEpisodeId: Int = getColumnIndexOrThrow(_stmt, "episodeId")
        val _columnIndexOfPositionMs: Int = getColumnIndexOrThrow(_stmt, "positionMs")
        val _columnIndexOfLastUpdated: Int = getColumnIndexOrThrow(_stmt, "lastUpdated")
        val _result: MutableList<PlaybackProgressEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: PlaybackProgressEntity
          val _tmpId: Int
          // Integer ids are narrowed from Long to Int. A value outside the Int range keeps only
          // its low 32 bits; for example, 4294967297 becomes 1.
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpUserId: Int
          _tmpUserId = _stmt.getLong(_columnIndexOfUserId).toInt()
          val _tmpContentId: Int
          _tmpContentId = _stmt.getLong(_columnIndexOfContentId).toInt()
          val _tmpEpisodeId: Int
          _tmpEpisodeId = _stmt.getLong(_columnIndexOfEpisodeId).toInt()
          val _tmpPositionMs: Long
          // The position and timestamp are read as full Longs with no narrowing, so millisecond
          // values beyond the Int range survive.
          _tmpPositionMs = _stmt.getLong(_columnIndexOfPositionMs)
          val _tmpLastUpdated: Long
          _tmpLastUpdated = _stmt.getLong(_columnIndexOfLastUpdated)
          _item = PlaybackProgressEntity(_tmpId,_tmpUserId,_tmpContentId,_tmpEpisodeId,_tmpPositionMs,_tmpLastUpdated)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getProgress(userId: Int, contentId: Int, episodeId: Int): PlaybackProgressEntity? {
    // LIMIT 1 has no ORDER BY, so if several rows share this user, content and episode, the query
    // does not fix which one comes back. The result is null when none match.
    val _sql: String = "SELECT * FROM playback_progress WHERE userId = ? AND contentId = ? AND episodeId = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, userId.toLong())
        // The argument indices 1, 2 and 3 follow the placeholder order in the WHERE clause: user,
        // then content, then episode.
        _argIndex = 2
        _stmt.bindLong(_argIndex, contentId.toLong())
        _argIndex = 3
        _stmt.bindLong(_argIndex, episodeId.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
        val _columnIndexOfContentId: Int = getColumnIndexOrThrow(_stmt, "contentId")
        val _columnIndexOfEpisodeId: Int = getColumnIndexOrThrow(_stmt, "episodeId")
        val _columnIndexOfPositionMs: Int = getColumnIndexOrThrow(_stmt, "positionMs")
        val _columnIndexOfLastUpdated: Int = getColumnIndexOrThrow(_stmt, "lastUpdated")
        val _result: PlaybackProgressEntity?
        if (_stmt.step()) {
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpUserId: Int
          _tmpUserId = _stmt.getLong(_columnIndexOfUserId).toInt()
          val _tmpContentId: Int
          _tmpContentId = _stmt.getLong(_columnIndexOfContentId).toInt()
          val _tmpEpisodeId: Int
          _tmpEpisodeId = _stmt.getLong(_columnIndexOfEpisodeId).toInt()
          val _tmpPositionMs: Long
          _tmpPositionMs = _stmt.getLong(_columnIndexOfPositionMs)
          val _tmpLastUpdated: Long
          _tmpLastUpdated = _stmt.getLong(_columnIndexOfLastUpdated)
          _result = PlaybackProgressEntity(_tmpId,_tmpUserId,_tmpContentId,_tmpEpisodeId,_tmpPositionMs,_tmpLastUpdated)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getLatestProgressForContent(userId: Int, contentId: Int): PlaybackProgressEntity? {
    // Picks the row with the largest lastUpdated across all episodes of this content. For example,
    // episode 3 at 2000 and episode 5 at 1500 gives episode 3. When the top values tie, the query
    // does not fix which row is returned.
    val _sql: String = "SELECT * FROM playback_progress WHERE userId = ? AND contentId = ? ORDER BY lastUpdated DESC LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, userId.toLong())
        _argIndex = 2
        _stmt.bindLong(_argIndex, contentId.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
        val _columnIndexOfContentId: Int = getColumnIndexOrThrow(_stmt, "contentId")
        val _columnIndexOfEpisodeId: Int = getColumnIndexOrThrow(_stmt, "episodeId")
        val _columnIndexOfPositionMs: Int = getColumnIndexOrThrow(_stmt, "positionMs")
        val _columnIndexOfLastUpdated: Int = getColumnIndexOrThrow(_stmt, "lastUpdated")
        val _result: PlaybackProgressEntity?
        if (_stmt.step()) {
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpUserId: Int
          _tmpUserId = _stmt.getLong(_columnIndexOfUserId).toInt()
          val _tmpContentId: Int
          _tmpContentId = _stmt.getLong(_columnIndexOfContentId).toInt()
          val _tmpEpisodeId: Int
          _tmpEpisodeId = _stmt.getLong(_columnIndexOfEpisodeId).toInt()
          val _tmpPositionMs: Long
          _tmpPositionMs = _stmt.getLong(_columnIndexOfPositionMs)
          val _tmpLastUpdated: Long
          _tmpLastUpdated = _stmt.getLong(_columnIndexOfLastUpdated)
          _result = PlaybackProgressEntity(_tmpId,_tmpUserId,_tmpContentId,_tmpEpisodeId,_tmpPositionMs,_tmpLastUpdated)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getAllProgressForContent(userId: Int, contentId: Int): List<PlaybackProgressEntity> {
    // Uses the same filter with no limit, newest first. Apart from ties, its first element is the
    // row getLatestProgressForContent returns. An empty list means no progress exists for this
    // content.
    val _sql: String = "SELECT * FROM playback_progress WHERE userId = ? AND contentId = ? ORDER BY lastUpdated DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, userId.toLong())
        _argIndex = 2
        _stmt.bindLong(_argIndex, contentId.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
        val _columnIndexOfContentId: Int = getColumnIndexOrThrow(_stmt, "contentId")
        val _columnIndexOfEpisodeId: Int = getColumnIndexOrThrow(_stmt, "episodeId")
        val _columnIndexOfPositionMs: Int = getColumnIndexOrThrow(_stmt, "positionMs")
        val _columnIndexOfLastUpdated: Int = getColumnIndexOrThrow(_stmt, "lastUpdated")
        val _result: MutableList<PlaybackProgressEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: PlaybackProgressEntity
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpUserId: Int
          _tmpUserId = _stmt.getLong(_columnIndexOfUserId).toInt()
          val _tmpContentId: Int
          _tmpContentId = _stmt.getLong(_columnIndexOfContentId).toInt()
          val _tmpEpisodeId: Int
          _tmpEpisodeId = _stmt.getLong(_columnIndexOfEpisodeId).toInt()
          val _tmpPositionMs: Long
          _tmpPositionMs = _stmt.getLong(_columnIndexOfPositionMs)
          val _tmpLastUpdated: Long
          _tmpLastUpdated = _stmt.getLong(_columnIndexOfLastUpdated)
          _item = PlaybackProgressEntity(_tmpId,_tmpUserId,_tmpContentId,_tmpEpisodeId,_tmpPositionMs,_tmpLastUpdated)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Uses insert rather than insertAndReturnId, so the new key is not reported back to the caller.
   */
  public override suspend fun saveProgress(progress: PlaybackProgressEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfPlaybackProgressEntity.insert(_connection, progress)
  }

  /**
   * Removes every row matching all three values, not just one, so duplicates left by repeated id-0
   * saves all go.
   */
  public override suspend fun deleteProgress(userId: Int, contentId: Int, episodeId: Int): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM playback_progress WHERE userId = ? AND contentId = ? AND episodeId = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, userId.toLong())
      _argIndex = 2
      _stmt.bindLong(_argIndex, contentId.toLong())
      _argIndex = 3
      _stmt.bindLong(_argIndex, episodeId.toLong())
      _stmt.step()
    }
  }

  /**
   * Removes at most the one row whose key equals id. A missing id changes nothing.
   */
  public override suspend fun deleteProgressById(id: Int): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM playback_progress WHERE id = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, id.toLong())
      _stmt.step()
    }
  }

  /**
   * Drops the user's progress for every episode of the content in one statement.
   */
  public override suspend fun deleteProgressForContent(userId: Int, contentId: Int): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM playback_progress WHERE userId = ? AND contentId = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, userId.toLong())
      _argIndex = 2
      _stmt.bindLong(_argIndex, contentId.toLong())
      _stmt.step()
    }
  }

  /**
   * Moves every row stored under userId 0 to newUserId in one statement inside a transaction. For
   * example, with newUserId 7, all user-0 rows become user-7 rows and none are left under 0.
   * Passing 0 leaves the data as it was.
   */
  public override suspend fun transferGuestProgressToUser(newUserId: Int): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE playback_progress SET userId = ? WHERE userId = 0"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, newUserId.toLong())
      _stmt.step()
    }
  }

  public companion object {
    /**
     * Returns no converter classes, because all fields bind as integers.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
