/*
 * Stores and reads the one subtitle-style row in the subtitle_settings table through Room's
 * connection API. insertSettings writes an entity through the insert adapter inside a write
 * transaction. getSettings reads it once on a read-only connection, and getSettingsFlow re-runs
 * the same query each time the table changes. Both reads map only the row whose id is 1 and return
 * null when that row is absent.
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

class SubtitleSettingDao_Impl(
  private val db: RoomDatabase,
) : SubtitleSettingDao {
  /**
   * Built once with the DAO and reused for every insert, so the SQL and bind order are defined in
   * one place.
   */
  private val insertAdapterOfSubtitleSettingEntity: EntityInsertAdapter<SubtitleSettingEntity> =
      object : EntityInsertAdapter<SubtitleSettingEntity>() {
    // OR REPLACE removes any row with the same primary key before inserting, so saving id 1 again
    // overwrites the settings instead of failing on a key conflict.
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `subtitle_settings` (`id`,`fontSize`,`fontColor`,`fontFamily`,`backgroundColor`,`paddingBottom`,`borderStyle`,`borderColor`) VALUES (?,?,?,?,?,?,?,?)"

    // Bind indexes are 1-based and must follow the column order in createQuery exactly; swapping
    // two would store values under the wrong columns.
    protected override fun bind(statement: SQLiteStatement, entity: SubtitleSettingEntity) {
      statement.bindLong(1, entity.id.toLong())
      // The Float is widened to Double for SQLite's REAL type, and the read side narrows it back.
      statement.bindDouble(2, entity.fontSize.toDouble())
      statement.bindText(3, entity.fontColor)
      statement.bindText(4, entity.fontFamily)
      statement.bindText(5, entity.backgroundColor)
      statement.bindLong(6, entity.paddingBottom.toLong())
      statement.bindText(7, entity.borderStyle)
      statement.bindText(8, entity.borderColor)
    }
  }

  /**
   * Runs on a writable connection inside a transaction, so the insert commits or rolls back as one
   * unit.
   */
  public override suspend fun insertSettings(settings: SubtitleSettingEntity): Unit =
      performSuspending(db, isReadOnly = false, inTransaction = true) { _connection ->
    insertAdapterOfSubtitleSettingEntity.insert(_connection, settings)
  }

  public override fun getSettingsFlow(): Flow<SubtitleSettingEntity?> {
    // The id is fixed to 1, so a row saved with any other id is stored but never returned here.
    val _sql: String = "SELECT * FROM subtitle_settings WHERE id = 1 LIMIT 1"
    // The table name registers an invalidation observer, so the block runs again and emits after
    // any write to subtitle_settings, such as insertSettings.
    return createFlow(db, false, arrayOf("subtitle_settings")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The finally block closes the statement even if a column lookup or the mapping throws.
      try {
        // Indexes are looked up by name because SELECT * returns columns in table order; a missing
        // column throws instead of reading the wrong field.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfFontSize: Int = getColumnIndexOrThrow(_stmt, "fontSize")
        val _columnIndexOfFontColor: Int = getColumnIndexOrThrow(_stmt, "fontColor")
        val _columnIndexOfFontFamily: Int = getColumnIndexOrThrow(_stmt, "fontFamily")
        val _columnIndexOfBackgroundColor: Int = getColumnIndexOrThrow(_stmt, "backgroundColor")
        val _columnIndexOfPaddingBottom: Int = getColumnIndexOrThrow(_stmt, "paddingBottom")
        val _columnIndexOfBorderStyle: Int = getColumnIndexOrThrow(_stmt, "borderStyle")
        val _columnIndexOfBorderColor: Int = getColumnIndexOrThrow(_stmt, "borderColor")
        val _result: SubtitleSettingEntity?
        if (_stmt.step()) {
          val _tmpId: Int
          // toInt keeps only the low 32 bits, so a stored value outside Int range would come back
          // changed.
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpFontSize: Float
          // Narrowed back from Double, so a stored 16.0 becomes 16f.
          _tmpFontSize = _stmt.getDouble(_columnIndexOfFontSize).toFloat()
          val _tmpFontColor: String
          _tmpFontColor = _stmt.getText(_columnIndexOfFontColor)
          val _tmpFontFamily: String
          _tmpFontFamily = _stmt.getText(_columnIndexOfFontFamily)
          val _tmpBackgroundColor: String
          _tmpBackgroundColor = _stmt.getText(_columnIndexOfBackgroundColor)
          val _tmpPaddingBottom: Int
          _tmpPaddingBottom = _stmt.getLong(_columnIndexOfPaddingBottom).toInt()
          val _tmpBorderStyle: String
          _tmpBorderStyle = _stmt.getText(_columnIndexOfBorderStyle)
          val _tmpBorderColor: String
          _tmpBorderColor = _stmt.getText(_columnIndexOfBorderColor)
          _result = SubtitleSettingEntity(_tmpId, _tmpFontSize, _tmpFontColor, _tmpFontFamily,
              _tmpBackgroundColor, _tmpPaddingBottom, _tmpBorderStyle, _tmpBorderColor)
        } else {
          // The value is null when no row with id 1 exists, for example on an empty table.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getSettings(): SubtitleSettingEntity? {
    val _sql: String = "SELECT * FROM subtitle_settings WHERE id = 1 LIMIT 1"
    // Read-only and outside a transaction, this returns one snapshot, unlike the flow, which keeps
    // emitting.
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfFontSize: Int = getColumnIndexOrThrow(_stmt, "fontSize")
        val _columnIndexOfFontColor: Int = getColumnIndexOrThrow(_stmt, "fontColor")
        val _columnIndexOfFontFamily: Int = getColumnIndexOrThrow(_stmt, "fontFamily")
        val _columnIndexOfBackgroundColor: Int = getColumnIndexOrThrow(_stmt, "backgroundColor")
        val _columnIndexOfPaddingBottom: Int = getColumnIndexOrThrow(_stmt, "paddingBottom")
        val _columnIndexOfBorderStyle: Int = getColumnIndexOrThrow(_stmt, "borderStyle")
        val _columnIndexOfBorderColor: Int = getColumnIndexOrThrow(_stmt, "borderColor")
        val _result: SubtitleSettingEntity?
        if (_stmt.step()) {
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpFontSize: Float
          _tmpFontSize = _stmt.getDouble(_columnIndexOfFontSize).toFloat()
          val _tmpFontColor: String
          _tmpFontColor = _stmt.getText(_columnIndexOfFontColor)
          val _tmpFontFamily: String
          _tmpFontFamily = _stmt.getText(_columnIndexOfFontFamily)
          val _tmpBackgroundColor: String
          _tmpBackgroundColor = _stmt.getText(_columnIndexOfBackgroundColor)
          val _tmpPaddingBottom: Int
          _tmpPaddingBottom = _stmt.getLong(_columnIndexOfPaddingBottom).toInt()
          val _tmpBorderStyle: String
          _tmpBorderStyle = _stmt.getText(_columnIndexOfBorderStyle)
          val _tmpBorderColor: String
          _tmpBorderColor = _stmt.getText(_columnIndexOfBorderColor)
          _result = SubtitleSettingEntity(_tmpId, _tmpFontSize, _tmpFontColor, _tmpFontFamily,
              _tmpBackgroundColor, _tmpPaddingBottom, _tmpBorderStyle, _tmpBorderColor)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * The list is empty because every column is a number or String, so no type converters are
     * needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
