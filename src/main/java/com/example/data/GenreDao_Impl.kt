/*
 * Room data access for the `genres` table: insert, update and delete run as suspending write
 * transactions through performSuspending, and getAllGenresFlow returns a Flow that re-runs its
 * SELECT whenever Room reports a change to `genres`. Both entity adapters are built once in init
 * over the shared database and bind GenreEntity fields to positional parameters.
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
public class GenreDao_Impl(
  __db: RoomDatabase,
) : GenreDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfGenreEntity: EntityInsertAdapter<GenreEntity>

  private val __updateAdapterOfGenreEntity: EntityDeleteOrUpdateAdapter<GenreEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfGenreEntity = object : EntityInsertAdapter<GenreEntity>() {
      // nullif(?, 0) binds NULL when the id is 0, so the database can generate the key, while
      // REPLACE overwrites any row with the same id: GenreEntity(0, "Jazz") adds a row, and
      // GenreEntity(5, "Jazz") replaces row 5.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `genres` (`id`,`name`) VALUES (nullif(?, 0),?)"

      protected override fun bind(statement: SQLiteStatement, entity: GenreEntity) {
        statement.bindLong(1, entity.id.toLong())
        statement.bindText(2, entity.name)
      }
    }
    this.__updateAdapterOfGenreEntity = object : EntityDeleteOrUpdateAdapter<GenreEntity>() {
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `genres` SET `id` = ?,`name` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: GenreEntity) {
        statement.bindLong(1, entity.id.toLong())
        statement.bindText(2, entity.name)
        // The id is bound both as the new value and in the WHERE clause, so the row is found by
        // its own id and the id itself never changes.
        statement.bindLong(3, entity.id.toLong())
      }
    }
  }

  /**
   * The returned Long is the rowid that insertAndReturnId reads after the insert or replace.
   */
  public override suspend fun insertGenre(genre: GenreEntity): Long = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfGenreEntity.insertAndReturnId(_connection, genre)
  }

  public override fun getAllGenresFlow(): Flow<List<GenreEntity>> {
    // NOCASE puts "apple" before "Banana", which a plain binary sort would reverse.
    val _sql: String = "SELECT * FROM genres ORDER BY name COLLATE NOCASE ASC"
    return createFlow(__db, false, arrayOf("genres")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _result: MutableList<GenreEntity> = mutableListOf()
        // step() returns false once rows run out, so an empty table gives an empty list.
        while (_stmt.step()) {
          val _item: GenreEntity
          val _tmpId: Int
          // Ids are read as Long and narrowed to Int.
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          _item = GenreEntity(_tmpId,_tmpName)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun updateGenre(genre: GenreEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfGenreEntity.handle(_connection, genre)
  }

  public override suspend fun deleteGenreById(id: Int): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM genres WHERE id = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, id.toLong())
      // An id with no matching row deletes nothing and raises no error.
      _stmt.step()
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
