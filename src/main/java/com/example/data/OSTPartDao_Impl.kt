/*
 * Reads and writes the ost_parts table for OSTPartDao through Room. The init block prepares two
 * adapters once: one writes a whole entity with INSERT OR REPLACE, and one deletes a row by id.
 * The other methods build their own SQL on each call. Each method runs against the shared __db,
 * either through performSuspending, where reads are read-only and writes run in a transaction, or
 * through createFlow. The Flow reader and the suspend reader use the same SQL and the same row
 * mapping, so a change to the columns must be made in both.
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

@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION")
public class OSTPartDao_Impl(
  __db: RoomDatabase,
) : OSTPartDao {
  private val __db: RoomDatabase

  /**
   * Built once in init and reused by every insertOstPart call.
   */
  private val __insertAdapterOfOSTPartEntity: EntityInsertAdapter<OSTPartEntity>

  private val __deleteAdapterOfOSTPartEntity: EntityDeleteOrUpdateAdapter<OSTPartEntity>
  init {
    this.__db = __db
    // The placeholders follow the column list, and bind fills positions 1 to 5 in that order.
    // nullif(?, 0) turns an id of 0 into NULL, so the database assigns the key for a new part. A
    // nonzero id is stored as given, and OR REPLACE overwrites any row it conflicts with.
    this.__insertAdapterOfOSTPartEntity = object : EntityInsertAdapter<OSTPartEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `ost_parts` (`id`,`contentId`,`title`,`artist`,`url`) VALUES (nullif(?, 0),?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: OSTPartEntity) {
        statement.bindLong(1, entity.id.toLong())
        statement.bindLong(2, entity.contentId.toLong())
        statement.bindText(3, entity.title)
        statement.bindText(4, entity.artist)
        statement.bindText(5, entity.url)
      }
    }
    // Only id is bound, so the other fields of the passed entity play no part in choosing the row.
    // An id that matches no row deletes nothing.
    this.__deleteAdapterOfOSTPartEntity = object : EntityDeleteOrUpdateAdapter<OSTPartEntity>() {
      protected override fun createQuery(): String = "DELETE FROM `ost_parts` WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: OSTPartEntity) {
        statement.bindLong(1, entity.id.toLong())
      }
    }
  }

  /**
   * The table column is contentId (the interface's SQL says content_id).
   */
  public override fun getOstPartsForContentFlow(contentId: Int): Flow<List<OSTPartEntity>> {
    val _sql: String = "SELECT * FROM ost_parts WHERE contentId = ? ORDER BY id ASC"
    // createFlow runs the block now and again whenever ost_parts changes, and emits a fresh list
    // each time. The false means the read is not wrapped in a transaction.
    return createFlow(__db, false, arrayOf("ost_parts")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, contentId.toLong())
        // Columns are found by name, so the mapping does not depend on the table's column order. A
        // missing column throws before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfContentId: Int = getColumnIndexOrThrow(_stmt, "contentId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfArtist: Int = getColumnIndexOrThrow(_stmt, "artist")
        val _columnIndexOfUrl: Int = getColumnIndexOrThrow(_stmt, "url")
        val _result: MutableList<OSTPartEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: OSTPartEntity
          val _tmpId: Int
          // The stored integer is read as a Long and narrowed to an Int. A value outside the Int
          // range keeps only its low 32 bits; for example, 4294967297 becomes 1.
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpContentId: Int
          _tmpContentId = _stmt.getLong(_columnIndexOfContentId).toInt()
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpArtist: String
          _tmpArtist = _stmt.getText(_columnIndexOfArtist)
          val _tmpUrl: String
          _tmpUrl = _stmt.getText(_columnIndexOfUrl)
          _item = OSTPartEntity(_tmpId,_tmpContentId,_tmpTitle,_tmpArtist,_tmpUrl)
          _result.add(_item)
        }
        // When no part has this contentId, the result is an empty list, not null.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getOstPartsForContent(contentId: Int): List<OSTPartEntity> {
    val _sql: String = "SELECT * FROM ost_parts WHERE contentId = ? ORDER BY id ASC"
    // The arguments mean read-only and no transaction. This gives a one-time snapshot of the same
    // rows the Flow variant emits.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, contentId.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfContentId: Int = getColumnIndexOrThrow(_stmt, "contentId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfArtist: Int = getColumnIndexOrThrow(_stmt, "artist")
        val _columnIndexOfUrl: Int = getColumnIndexOrThrow(_stmt, "url")
        val _result: MutableList<OSTPartEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: OSTPartEntity
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpContentId: Int
          _tmpContentId = _stmt.getLong(_columnIndexOfContentId).toInt()
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpArtist: String
          _tmpArtist = _stmt.getText(_columnIndexOfArtist)
          val _tmpUrl: String
          _tmpUrl = _stmt.getText(_columnIndexOfUrl)
          _item = OSTPartEntity(_tmpId,_tmpContentId,_tmpTitle,_tmpArtist,_tmpUrl)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the row id that SQLite reports for the inserted row. For a part with id 0, this is the
   * newly assigned key.
   */
  public override suspend fun insertOstPart(part: OSTPartEntity): Long = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfOSTPartEntity.insertAndReturnId(_connection, part)
  }

  /**
   * Runs in its own transaction. The affected-row count from handle is thrown away, so deleting a
   * missing part is silent.
   */
  public override suspend fun deleteOstPart(part: OSTPartEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __deleteAdapterOfOSTPartEntity.handle(_connection, part)
  }

  public override suspend fun deleteOstPartsByContentId(contentId: Int): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM ost_parts WHERE contentId = ?"
    // use closes the statement even if step throws. A contentId with no parts deletes nothing and
    // raises no error.
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, contentId.toLong())
      _stmt.step()
    }
  }

  public override suspend fun deleteAllOstParts(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM ost_parts"
    // Clears the whole table in one transaction. Any open Flow from getOstPartsForContentFlow then
    // emits an empty list.
    _connection.prepare(_sql).use { _stmt ->
      _stmt.step()
    }
  }

  public companion object {
    /**
     * Returns no converter classes, because every field is bound and read with the plain integer
     * and text calls.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
