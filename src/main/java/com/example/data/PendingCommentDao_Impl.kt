/*
 * Stores and removes pending_comments rows for PendingCommentDao through Room. A single insert
 * adapter, prepared once in init, writes whole entities. Reads and deletes prepare their SQL on
 * each call and run on the shared __db through performSuspending: reads are read-only, and writes
 * are wrapped in a transaction. Comments for a post come back in createdAt order. They can be
 * removed one at a time or as a batch of ids, with the batch SQL sized to the list before the
 * transaction starts.
 */
package com.example.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION")
public class PendingCommentDao_Impl(
  __db: RoomDatabase,
) : PendingCommentDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfPendingCommentEntity: EntityInsertAdapter<PendingCommentEntity>
  init {
    this.__db = __db
    // The seven placeholders are bound in column order, with parentId and createdAt going in as
    // plain integers. nullif(?, 0) lets an id of 0 receive a key assigned by the database. A
    // nonzero id is stored as given, and OR REPLACE overwrites any conflicting row.
    this.__insertAdapterOfPendingCommentEntity = object : EntityInsertAdapter<PendingCommentEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `pending_comments` (`id`,`postId`,`parentId`,`authorName`,`authorEmail`,`content`,`createdAt`) VALUES (nullif(?, 0),?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: PendingCommentEntity) {
        statement.bindLong(1, entity.id.toLong())
        statement.bindLong(2, entity.postId.toLong())
        statement.bindLong(3, entity.parentId.toLong())
        statement.bindText(4, entity.authorName)
        statement.bindText(5, entity.authorEmail)
        statement.bindText(6, entity.content)
        statement.bindLong(7, entity.createdAt)
      }
    }
  }

  public override suspend fun getPendingCommentsForPost(postId: Int): List<PendingCommentEntity> {
    // Rows come back with the oldest createdAt first. Rows that share a createdAt have no fixed
    // order between them.
    val _sql: String = "SELECT * FROM pending_comments WHERE postId = ? ORDER BY createdAt ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, postId.toLong())
        // Columns are found by name, and any column missing from the result throws before a row is
        // mapped.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPostId: Int = getColumnIndexOrThrow(_stmt, "postId")
        val _columnIndexOfParentId: Int = getColumnIndexOrThrow(_stmt, "parentId")
        val _columnIndexOfAuthorName: Int = getColumnIndexOrThrow(_stmt, "authorName")
        val _columnIndexOfAuthorEmail: Int = getColumnIndexOrThrow(_stmt, "authorEmail")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<PendingCommentEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: PendingCommentEntity
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpPostId: Int
          _tmpPostId = _stmt.getLong(_columnIndexOfPostId).toInt()
          val _tmpParentId: Int
          // parentId is narrowed from Long to Int just like the ids. A stored value outside the
          // Int range keeps only its low 32 bits.
          _tmpParentId = _stmt.getLong(_columnIndexOfParentId).toInt()
          val _tmpAuthorName: String
          _tmpAuthorName = _stmt.getText(_columnIndexOfAuthorName)
          val _tmpAuthorEmail: String
          _tmpAuthorEmail = _stmt.getText(_columnIndexOfAuthorEmail)
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item = PendingCommentEntity(_tmpId,_tmpPostId,_tmpParentId,_tmpAuthorName,_tmpAuthorEmail,_tmpContent,_tmpCreatedAt)
          _result.add(_item)
        }
        // A post with no pending comments gives an empty list.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns SQLite's row id for the inserted row, which is the assigned key when the comment's id
   * was 0.
   */
  public override suspend fun insertPendingComment(comment: PendingCommentEntity): Long = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfPendingCommentEntity.insertAndReturnId(_connection, comment)
  }

  public override suspend fun deletePendingCommentById(id: Int): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM pending_comments WHERE id = ?"
    // use closes the statement after the single step. An id that matches no row deletes nothing.
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, id.toLong())
      _stmt.step()
    }
  }

  /**
   * One placeholder per id; an empty list gives "IN ()", which matches no row.
   */
  public override suspend fun deletePendingCommentsByIds(ids: List<Int>) {
    // The SQL is built before the transaction starts because its placeholder count depends on
    // ids.size. For example, ids [4, 9] gives "DELETE FROM pending_comments WHERE id IN (?,?)".
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM pending_comments WHERE id IN (")
    val _inputSize: Int = ids.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Binding walks ids in list order starting at index 1, so each placeholder gets the
        // matching element: in the example above, 4 goes to index 1 and 9 to index 2. A repeated
        // id just matches the same row again.
        for (_item: Int in ids) {
          _stmt.bindLong(_argIndex, _item.toLong())
          _argIndex++
        }
        // One step runs the delete, and the whole batch commits or fails as one transaction.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Returns no converter classes, because every field maps to a plain integer or text binding.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
