/*
 * Manages the users table for UserDao through Room. The init block prepares two adapters once: an
 * insert that writes a whole entity with OR REPLACE, and an update keyed on id. Lookups by id, by
 * username and for the first row map a single result row to a UserEntity, or to null when nothing
 * matches. Booleans are stored as 1 or 0 on write and read back as nonzero or zero, so writes and
 * reads must keep that encoding. Reads run read-only and writes run in a transaction on the shared
 * __db through performSuspending.
 */
package com.example.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION")
public class UserDao_Impl(
  __db: RoomDatabase,
) : UserDao {
  private val __db: RoomDatabase

  /**
   * Used only by insertUser.
   */
  private val __insertAdapterOfUserEntity: EntityInsertAdapter<UserEntity>

  /**
   * Used only by updateUser.
   */
  private val __updateAdapterOfUserEntity: EntityDeleteOrUpdateAdapter<UserEntity>
  init {
    this.__db = __db
    // The six placeholders are bound in column order, with isSubscribed and isAdmin written as 1
    // for true and 0 for false. nullif(?, 0) makes an id of 0 NULL, so a new user gets a key
    // assigned by the database. A nonzero id makes OR REPLACE overwrite any row it conflicts with.
    this.__insertAdapterOfUserEntity = object : EntityInsertAdapter<UserEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `users` (`id`,`username`,`password`,`isSubscribed`,`subscriptionDaysRemaining`,`isAdmin`) VALUES (nullif(?, 0),?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: UserEntity) {
        statement.bindLong(1, entity.id.toLong())
        statement.bindText(2, entity.username)
        statement.bindText(3, entity.password)
        val _tmpIsSubscribed: Int = if (entity.isSubscribed) 1 else 0
        statement.bindLong(4, _tmpIsSubscribed.toLong())
        statement.bindLong(5, entity.subscriptionDaysRemaining.toLong())
        val _tmpIsAdmin: Int = if (entity.isAdmin) 1 else 0
        statement.bindLong(6, _tmpIsAdmin.toLong())
      }
    }
    // The id is bound twice: at index 1 for the SET and at index 7 for the WHERE, so the row keeps
    // its key. OR ABORT makes a constraint conflict fail the statement instead of replacing rows.
    // An id that matches no row changes nothing.
    this.__updateAdapterOfUserEntity = object : EntityDeleteOrUpdateAdapter<UserEntity>() {
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `users` SET `id` = ?,`username` = ?,`password` = ?,`isSubscribed` = ?,`subscriptionDaysRemaining` = ?,`isAdmin` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: UserEntity) {
        statement.bindLong(1, entity.id.toLong())
        statement.bindText(2, entity.username)
        statement.bindText(3, entity.password)
        val _tmpIsSubscribed: Int = if (entity.isSubscribed) 1 else 0
        statement.bindLong(4, _tmpIsSubscribed.toLong())
        statement.bindLong(5, entity.subscriptionDaysRemaining.toLong())
        val _tmpIsAdmin: Int = if (entity.isAdmin) 1 else 0
        statement.bindLong(6, _tmpIsAdmin.toLong())
        statement.bindLong(7, entity.id.toLong())
      }
    }
  }

  /**
   * Returns SQLite's row id for the written row, which is the newly assigned key when user.id is
   * 0.
   */
  public override suspend fun insertUser(user: UserEntity): Long = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfUserEntity.insertAndReturnId(_connection, user)
  }

  /**
   * The affected-row count from handle is thrown away, so updating a user that is not stored
   * raises no error.
   */
  public override suspend fun updateUser(user: UserEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfUserEntity.handle(_connection, user)
  }

  public override suspend fun getUserById(id: Int): UserEntity? {
    // LIMIT 1 stops after the first match. The result is null when no user has this id.
    val _sql: String = "SELECT * FROM users WHERE id = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfUsername: Int = getColumnIndexOrThrow(_stmt, "username")
        val _columnIndexOfPassword: Int = getColumnIndexOrThrow(_stmt, "password")
        val _columnIndexOfIsSubscribed: Int = getColumnIndexOrThrow(_stmt, "isSubscribed")
        val _columnIndexOfSubscriptionDaysRemaining: Int = getColumnIndexOrThrow(_stmt, "subscriptionDaysRemaining")
        val _columnIndexOfIsAdmin: Int = getColumnIndexOrThrow(_stmt, "isAdmin")
        val _result: UserEntity?
        if (_stmt.step()) {
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpUsername: String
          _tmpUsername = _stmt.getText(_columnIndexOfUsername)
          val _tmpPassword: String
          _tmpPassword = _stmt.getText(_columnIndexOfPassword)
          val _tmpIsSubscribed: Boolean
          val _tmp_isSubscribed: Int
          // Any nonzero stored integer maps to true and 0 maps to false. This matches the 1 or 0
          // that both adapters write.
          _tmp_isSubscribed = _stmt.getLong(_columnIndexOfIsSubscribed).toInt()
          _tmpIsSubscribed = _tmp_isSubscribed != 0
          val _tmpSubscriptionDaysRemaining: Int
          // The stored day count is narrowed from Long to Int. A value outside the Int range keeps
          // only its low 32 bits.
          _tmpSubscriptionDaysRemaining = _stmt.getLong(_columnIndexOfSubscriptionDaysRemaining).toInt()
          val _tmpIsAdmin: Boolean
          val _tmp_isAdmin: Int
          _tmp_isAdmin = _stmt.getLong(_columnIndexOfIsAdmin).toInt()
          _tmpIsAdmin = _tmp_isAdmin != 0
          _result = UserEntity(_tmpId,_tmpUsername,_tmpPassword,_tmpIsSubscribed,_tmpSubscriptionDaysRemaining,_tmpIsAdmin)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getUserByUsername(username: String): UserEntity? {
    // The username is bound as text. LIMIT 1 returns at most one user, and if several rows share
    // the username, the query does not fix which one.
    val _sql: String = "SELECT * FROM users WHERE username = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, username)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfUsername: Int = getColumnIndexOrThrow(_stmt, "username")
        val _columnIndexOfPassword: Int = getColumnIndexOrThrow(_stmt, "password")
        val _columnIndexOfIsSubscribed: Int = getColumnIndexOrThrow(_stmt, "isSubscribed")
        val _columnIndexOfSubscriptionDaysRemaining: Int = getColumnIndexOrThrow(_stmt, "subscriptionDaysRemaining")
        val _columnIndexOfIsAdmin: Int = getColumnIndexOrThrow(_stmt, "isAdmin")
        val _result: UserEntity?
        if (_stmt.step()) {
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpUsername: String
          _tmpUsername = _stmt.getText(_columnIndexOfUsername)
          val _tmpPassword: String
          _tmpPassword = _stmt.getText(_columnIndexOfPassword)
          val _tmpIsSubscribed: Boolean
          val _tmp_isSubscribed: Int
          _tmp_isSubscribed = _stmt.getLong(_columnIndexOfIsSubscribed).toInt()
          _tmpIsSubscribed = _tmp_isSubscribed != 0
          val _tmpSubscriptionDaysRemaining: Int
          _tmpSubscriptionDaysRemaining = _stmt.getLong(_columnIndexOfSubscriptionDaysRemaining).toInt()
          val _tmpIsAdmin: Boolean
          val _tmp_isAdmin: Int
          _tmp_isAdmin = _stmt.getLong(_columnIndexOfIsAdmin).toInt()
          _tmpIsAdmin = _tmp_isAdmin != 0
          _result = UserEntity(_tmpId,_tmpUsername,_tmpPassword,_tmpIsSubscribed,_tmpSubscriptionDaysRemaining,_tmpIsAdmin)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getFirstUser(): UserEntity? {
    // With no WHERE or ORDER BY, this returns one row in whatever order SQLite yields. It is null
    // only when the table is empty.
    val _sql: String = "SELECT * FROM users LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfUsername: Int = getColumnIndexOrThrow(_stmt, "username")
        val _columnIndexOfPassword: Int = getColumnIndexOrThrow(_stmt, "password")
        val _columnIndexOfIsSubscribed: Int = getColumnIndexOrThrow(_stmt, "isSubscribed")
        val _columnIndexOfSubscriptionDaysRemaining: Int = getColumnIndexOrThrow(_stmt, "subscriptionDaysRemaining")
        val _columnIndexOfIsAdmin: Int = getColumnIndexOrThrow(_stmt, "isAdmin")
        val _result: UserEntity?
        if (_stmt.step()) {
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpUsername: String
          _tmpUsername = _stmt.getText(_columnIndexOfUsername)
          val _tmpPassword: String
          _tmpPassword = _stmt.getText(_columnIndexOfPassword)
          val _tmpIsSubscribed: Boolean
          val _tmp_isSubscribed: Int
          _tmp_isSubscribed = _stmt.getLong(_columnIndexOfIsSubscribed).toInt()
          _tmpIsSubscribed = _tmp_isSubscribed != 0
          val _tmpSubscriptionDaysRemaining: Int
          _tmpSubscriptionDaysRemaining = _stmt.getLong(_columnIndexOfSubscriptionDaysRemaining).toInt()
          val _tmpIsAdmin: Boolean
          val _tmp_isAdmin: Int
          _tmp_isAdmin = _stmt.getLong(_columnIndexOfIsAdmin).toInt()
          _tmpIsAdmin = _tmp_isAdmin != 0
          _result = UserEntity(_tmpId,_tmpUsername,_tmpPassword,_tmpIsSubscribed,_tmpSubscriptionDaysRemaining,_tmpIsAdmin)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getUserCount(): Int {
    // COUNT(*) always yields exactly one row, so an empty table reads 0 from that row. The else
    // branch giving 0 is only a fallback.
    val _sql: String = "SELECT COUNT(*) FROM users"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          // The result has one unnamed column, so it is read by index 0 instead of by a name
          // lookup.
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes every user in one transaction. getUserCount then returns 0, and every lookup returns
   * null.
   */
  public override suspend fun deleteAllUsers(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM users"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.step()
    }
  }

  public companion object {
    /**
     * Returns no converter classes, because the Boolean fields are converted to and from 1 or 0
     * inline and the other fields bind directly.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
