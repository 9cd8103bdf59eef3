/*
 * Implements EpisodeDao on a RoomDatabase by preparing SQLite statements, binding arguments by
 * position and turning result rows into EpisodeEntity objects. Two adapters, built once in init,
 * hold the insert and update SQL with their binders. The write methods run these adapters, and the
 * raw delete statements, through performSuspending on a writable connection inside a transaction.
 * Both reads bind the content id, resolve each column index by name, then step through the rows in
 * episodeNumber order. The Flow variant registers the episodes table with createFlow, so writes to
 * that table make it re-run the query and emit a fresh list.
 */
package com.example.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Holds one database reference and two statement adapters, all assigned once in init and shared by
 * every call.
 */
@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION")
public class EpisodeDao_Impl(
  __db: RoomDatabase,
) : EpisodeDao {
  /**
   * Every method gets its connection through this database, and the Flow read also uses it to
   * watch the episodes table for invalidation.
   */
  private val __db: RoomDatabase

  private val __insertAdapterOfEpisodeEntity: EntityInsertAdapter<EpisodeEntity>

  private val __updateAdapterOfEpisodeEntity: EntityDeleteOrUpdateAdapter<EpisodeEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfEpisodeEntity = object : EntityInsertAdapter<EpisodeEntity>() {
      // nullif(?, 0) turns an id of 0 into NULL so SQLite assigns a new key. An entity with the
      // default id 0 is therefore added as a new row, while id 7 replaces any row already keyed 7.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `episodes` (`id`,`contentId`,`episodeNumber`,`title`,`url480p`,`url720p`,`url1080p`,`duration`,`subtitleUrl`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)"

      // Binds the nine fields in table column order. These positions must match the placeholders
      // in createQuery, so adding a column means changing both.
      protected override fun bind(statement: SQLiteStatement, entity: EpisodeEntity) {
        statement.bindLong(1, entity.id.toLong())
        statement.bindLong(2, entity.contentId.toLong())
        statement.bindLong(3, entity.episodeNumber.toLong())
        statement.bindText(4, entity.title)
        statement.bindText(5, entity.url480p)
        statement.bindText(6, entity.url720p)
        statement.bindText(7, entity.url1080p)
        statement.bindText(8, entity.duration)
        statement.bindText(9, entity.subtitleUrl)
      }
    }
    this.__updateAdapterOfEpisodeEntity = object : EntityDeleteOrUpdateAdapter<EpisodeEntity>() {
      // OR ABORT stops the statement on a constraint violation. The WHERE key is the same id as
      // the SET, so the id column is rewritten with its own value.
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `episodes` SET `id` = ?,`contentId` = ?,`episodeNumber` = ?,`title` = ?,`url480p` = ?,`url720p` = ?,`url1080p` = ?,`duration` = ?,`subtitleUrl` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: EpisodeEntity) {
        statement.bindLong(1, entity.id.toLong())
        statement.bindLong(2, entity.contentId.toLong())
        statement.bindLong(3, entity.episodeNumber.toLong())
        statement.bindText(4, entity.title)
        statement.bindText(5, entity.url480p)
        statement.bindText(6, entity.url720p)
        statement.bindText(7, entity.url1080p)
        statement.bindText(8, entity.duration)
        statement.bindText(9, entity.subtitleUrl)
        // Parameter 10 is the WHERE key, so the row is found by the id the entity already carries.
        statement.bindLong(10, entity.id.toLong())
      }
    }
  }

  /**
   * Returns the rowid of the written row: the newly generated key when the id was 0, otherwise the
   * given id.
   */
  public override suspend fun insertEpisode(episode: EpisodeEntity): Long = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfEpisodeEntity.insertAndReturnId(_connection, episode)
  }

  /**
   * Rewrites the row with the episode's id in place; an id that isn't stored changes nothing.
   */
  public override suspend fun updateEpisode(episode: EpisodeEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfEpisodeEntity.handle(_connection, episode)
  }

  /**
   * No query runs until the Flow is collected. The block then runs on first collection and again
   * after each invalidation of the episodes table. A contentId with no rows emits an empty list.
   */
  public override fun getEpisodesForContentFlow(contentId: Int): Flow<List<EpisodeEntity>> {
    val _sql: String = "SELECT * FROM episodes WHERE contentId = ? ORDER BY episodeNumber ASC"
    // Only writes to the table named here trigger a re-query, so it must match the entity's
    // tableName.
    return createFlow(__db, false, arrayOf("episodes")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The finally block closes the statement even when a column lookup or row read throws.
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, contentId.toLong())
        // Indices are looked up by name because SELECT * follows the table's column order. A
        // missing column throws before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfContentId: Int = getColumnIndexOrThrow(_stmt, "contentId")
        val _columnIndexOfEpisodeNumber: Int = getColumnIndexOrThrow(_stmt, "episodeNumber")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfUrl480p: Int = getColumnIndexOrThrow(_stmt, "url480p")
        val _columnIndexOfUrl720p: Int = getColumnIndexOrThrow(_stmt, "url720p")
        val _columnIndexOfUrl1080p: Int = getColumnIndexOrThrow(_stmt, "url1080p")
        val _columnIndexOfDuration: Int = getColumnIndexOrThrow(_stmt, "duration")
        val _columnIndexOfSubtitleUrl: Int = getColumnIndexOrThrow(_stmt, "subtitleUrl")
        val _result: MutableList<EpisodeEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: EpisodeEntity
          val _tmpId: Int
          // Integer columns are read as Long and narrowed to the entity's Int fields.
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpContentId: Int
          _tmpContentId = _stmt.getLong(_columnIndexOfContentId).toInt()
          val _tmpEpisodeNumber: Int
          _tmpEpisodeNumber = _stmt.getLong(_columnIndexOfEpisodeNumber).toInt()
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpUrl480p: String
          _tmpUrl480p = _stmt.getText(_columnIndexOfUrl480p)
          val _tmpUrl720p: String
          _tmpUrl720p = _stmt.getText(_columnIndexOfUrl720p)
          val _tmpUrl1080p: String
          _tmpUrl1080p = _stmt.getText(_columnIndexOfUrl1080p)
          val _tmpDuration: String
          _tmpDuration = _stmt.getText(_columnIndexOfDuration)
          val _tmpSubtitleUrl: String
          _tmpSubtitleUrl = _stmt.getText(_columnIndexOfSubtitleUrl)
          // Constructor arguments are positional, so their order must follow EpisodeEntity's
          // parameter order.
          _item = EpisodeEntity(_tmpId,_tmpContentId,_tmpEpisodeNumber,_tmpTitle,_tmpUrl480p,_tmpUrl720p,_tmpUrl1080p,_tmpDuration,_tmpSubtitleUrl)
          _result.add(_item)
        }
        // As the try block's last expression, the list becomes the value the Flow emits.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Runs the same query and row mapping as the Flow variant, once. It uses a read-only connection
   * without a transaction.
   */
  public override suspend fun getEpisodesForContent(contentId: Int): List<EpisodeEntity> {
    val _sql: String = "SELECT * FROM episodes WHERE contentId = ? ORDER BY episodeNumber ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, contentId.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfContentId: Int = getColumnIndexOrThrow(_stmt, "contentId")
        val _columnIndexOfEpisodeNumber: Int = getColumnIndexOrThrow(_stmt, "episodeNumber")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfUrl480p: Int = getColumnIndexOrThrow(_stmt, "url480p")
        val _columnIndexOfUrl720p: Int = getColumnIndexOrThrow(_stmt, "url720p")
        val _columnIndexOfUrl1080p: Int = getColumnIndexOrThrow(_stmt, "url1080p")
        val _columnIndexOfDuration: Int = getColumnIndexOrThrow(_stmt, "duration")
        val _columnIndexOfSubtitleUrl: Int = getColumnIndexOrThrow(_stmt, "subtitleUrl")
        val _result: MutableList<EpisodeEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: EpisodeEntity
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpContentId: Int
          _tmpContentId = _stmt.getLong(_columnIndexOfContentId).toInt()
          val _tmpEpisodeNumber: Int
          _tmpEpisodeNumber = _stmt.getLong(_columnIndexOfEpisodeNumber).toInt()
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpUrl480p: String
          _tmpUrl480p = _stmt.getText(_columnIndexOfUrl480p)
          val _tmpUrl720p: String
          _tmpUrl720p = _stmt.getText(_columnIndexOfUrl720p)
          val _tmpUrl1080p: String
          _tmpUrl1080p = _stmt.getText(_columnIndexOfUrl1080p)
          val _tmpDuration: String
          _tmpDuration = _stmt.getText(_columnIndexOfDuration)
          val _tmpSubtitleUrl: String
          _tmpSubtitleUrl = _stmt.getText(_columnIndexOfSubtitleUrl)
          _item = EpisodeEntity(_tmpId,_tmpContentId,_tmpEpisodeNumber,_tmpTitle,_tmpUrl480p,_tmpUrl720p,_tmpUrl1080p,_tmpDuration,_tmpSubtitleUrl)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * An id with no stored row deletes nothing and raises no error. The use block closes the
   * statement after its single step.
   */
  public override suspend fun deleteEpisodeById(id: Int): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM episodes WHERE id = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, id.toLong())
      // A single step executes the DELETE, which returns no rows.
      _stmt.step()
    }
  }

  /**
   * Removes every episode of one content in a single statement. Collectors of that content's Flow
   * then receive the reduced list.
   */
  public override suspend fun deleteEpisodesForContent(contentId: Int): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM episodes WHERE contentId = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, contentId.toLong())
      _stmt.step()
    }
  }

  /**
   * Empties the whole table, so any collected episode Flow next emits an empty list.
   */
  public override suspend fun deleteAllEpisodes(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM episodes"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.step()
    }
  }

  /**
   * Reports an empty converter list, since every column maps directly to Int or String.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
