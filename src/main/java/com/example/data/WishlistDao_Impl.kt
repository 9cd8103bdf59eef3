package com.example.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import javax.`annotation`.processing.Generated
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
class WishlistDao_Impl(
  __db: RoomDatabase,
) : WishlistDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfWishlistEntity: EntityInsertAdapter<WishlistEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfWishlistEntity = object : EntityInsertAdapter<WishlistEntity>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `wishlists` (`userId`,`contentId`,`title`,`englishTitle`,`posterPath`,`contentType`,`rating`,`genres`,`synopsis`,`year`,`lastUpdatedEpisode`,`lastSubtitleEpisode`,`country`,`addedAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: WishlistEntity) {
        statement.bindLong(index = 1, value = entity.userId.toLong())
        statement.bindLong(index = 2, value = entity.contentId.toLong())
        statement.bindText(index = 3, value = entity.title)
        statement.bindText(index = 4, value = entity.englishTitle)
        statement.bindText(index = 5, value = entity.posterPath)
        statement.bindText(index = 6, value = entity.contentType)
        statement.bindDouble(index = 7, value = entity.rating.toDouble())
        statement.bindText(index = 8, value = entity.genres)
        statement.bindText(index = 9, value = entity.synopsis)
        statement.bindText(index = 10, value = entity.year)
        statement.bindText(index = 11, value = entity.lastUpdatedEpisode)
        statement.bindText(index = 12, value = entity.lastSubtitleEpisode)
        statement.bindText(index = 13, value = entity.country)
        statement.bindLong(index = 14, value = entity.addedAt)
      }
    }
  }

  public override suspend fun insertWishlist(wishlist: WishlistEntity): Long = performSuspending(db = __db, isReadOnly = false, inTransaction = true) { _connection ->
    val _result: Long = __insertAdapterOfWishlistEntity.insertAndReturnId(_connection, wishlist)
    _result
  }

  public override fun getUserWishlistFlow(userId: Int): Flow<List<WishlistEntity>> {
    val _sql: String = "SELECT * FROM wishlists WHERE userId = ? ORDER BY addedAt DESC"
    return createFlow(__db, false, arrayOf("wishlists")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, userId.toLong())
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
        val _columnIndexOfContentId: Int = getColumnIndexOrThrow(_stmt, "contentId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfEnglishTitle: Int = getColumnIndexOrThrow(_stmt, "englishTitle")
        val _columnIndexOfPosterPath: Int = getColumnIndexOrThrow(_stmt, "posterPath")
        val _columnIndexOfContentType: Int = getColumnIndexOrThrow(_stmt, "contentType")
        val _columnIndexOfRating: Int = getColumnIndexOrThrow(_stmt, "rating")
        val _columnIndexOfGenres: Int = getColumnIndexOrThrow(_stmt, "genres")
        val _columnIndexOfSynopsis: Int = getColumnIndexOrThrow(_stmt, "synopsis")
        val _columnIndexOfYear: Int = getColumnIndexOrThrow(_stmt, "year")
        val _columnIndexOfLastUpdatedEpisode: Int = getColumnIndexOrThrow(_stmt, "lastUpdatedEpisode")
        val _columnIndexOfLastSubtitleEpisode: Int = getColumnIndexOrThrow(_stmt, "lastSubtitleEpisode")
        val _columnIndexOfCountry: Int = getColumnIndexOrThrow(_stmt, "country")
        val _columnIndexOfAddedAt: Int = getColumnIndexOrThrow(_stmt, "addedAt")
        val _result: MutableList<WishlistEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: WishlistEntity
          val _tmpUserId: Int
          _tmpUserId = _stmt.getLong(_columnIndexOfUserId).toInt()
          val _tmpContentId: Int
          _tmpContentId = _stmt.getLong(_columnIndexOfContentId).toInt()
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpEnglishTitle: String
          _tmpEnglishTitle = _stmt.getText(_columnIndexOfEnglishTitle)
          val _tmpPosterPath: String
          _tmpPosterPath = _stmt.getText(_columnIndexOfPosterPath)
          val _tmpContentType: String
          _tmpContentType = _stmt.getText(_columnIndexOfContentType)
          val _tmpRating: Float
          _tmpRating = _stmt.getDouble(_columnIndexOfRating).toFloat()
          val _tmpGenres: String
          _tmpGenres = _stmt.getText(_columnIndexOfGenres)
          val _tmpSynopsis: String
          _tmpSynopsis = _stmt.getText(_columnIndexOfSynopsis)
          val _tmpYear: String
          _tmpYear = _stmt.getText(_columnIndexOfYear)
          val _tmpLastUpdatedEpisode: String
          _tmpLastUpdatedEpisode = _stmt.getText(_columnIndexOfLastUpdatedEpisode)
          val _tmpLastSubtitleEpisode: String
          _tmpLastSubtitleEpisode = _stmt.getText(_columnIndexOfLastSubtitleEpisode)
          val _tmpCountry: String
          _tmpCountry = _stmt.getText(_columnIndexOfCountry)
          val _tmpAddedAt: Long
          _tmpAddedAt = _stmt.getLong(_columnIndexOfAddedAt)
          _item = WishlistEntity(_tmpUserId,_tmpContentId,_tmpTitle,_tmpEnglishTitle,_tmpPosterPath,_tmpContentType,_tmpRating,_tmpGenres,_tmpSynopsis,_tmpYear,_tmpLastUpdatedEpisode,_tmpLastSubtitleEpisode,_tmpCountry,_tmpAddedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getUserWishlist(userId: Int): List<WishlistEntity> {
    val _sql: String = "SELECT * FROM wishlists WHERE userId = ? ORDER BY addedAt DESC"
    return performSuspending(db = __db, isReadOnly = true, inTransaction = false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, userId.toLong())
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
        val _columnIndexOfContentId: Int = getColumnIndexOrThrow(_stmt, "contentId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfEnglishTitle: Int = getColumnIndexOrThrow(_stmt, "englishTitle")
        val _columnIndexOfPosterPath: Int = getColumnIndexOrThrow(_stmt, "posterPath")
        val _columnIndexOfContentType: Int = getColumnIndexOrThrow(_stmt, "contentType")
        val _columnIndexOfRating: Int = getColumnIndexOrThrow(_stmt, "rating")
        val _columnIndexOfGenres: Int = getColumnIndexOrThrow(_stmt, "genres")
        val _columnIndexOfSynopsis: Int = getColumnIndexOrThrow(_stmt, "synopsis")
        val _columnIndexOfYear: Int = getColumnIndexOrThrow(_stmt, "year")
        val _columnIndexOfLastUpdatedEpisode: Int = getColumnIndexOrThrow(_stmt, "lastUpdatedEpisode")
        val _columnIndexOfLastSubtitleEpisode: Int = getColumnIndexOrThrow(_stmt, "lastSubtitleEpisode")
        val _columnIndexOfCountry: Int = getColumnIndexOrThrow(_stmt, "country")
        val _columnIndexOfAddedAt: Int = getColumnIndexOrThrow(_stmt, "addedAt")
        val _result: MutableList<WishlistEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: WishlistEntity
          val _tmpUserId: Int
          _tmpUserId = _stmt.getLong(_columnIndexOfUserId).toInt()
          val _tmpContentId: Int
          _tmpContentId = _stmt.getLong(_columnIndexOfContentId).toInt()
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpEnglishTitle: String
          _tmpEnglishTitle = _stmt.getText(_columnIndexOfEnglishTitle)
          val _tmpPosterPath: String
          _tmpPosterPath = _stmt.getText(_columnIndexOfPosterPath)
          val _tmpContentType: String
          _tmpContentType = _stmt.getText(_columnIndexOfContentType)
          val _tmpRating: Float
          _tmpRating = _stmt.getDouble(_columnIndexOfRating).toFloat()
          val _tmpGenres: String
          _tmpGenres = _stmt.getText(_columnIndexOfGenres)
          val _tmpSynopsis: String
          _tmpSynopsis = _stmt.getText(_columnIndexOfSynopsis)
          val _tmpYear: String
          _tmpYear = _stmt.getText(_columnIndexOfYear)
          val _tmpLastUpdatedEpisode: String
          _tmpLastUpdatedEpisode = _stmt.getText(_columnIndexOfLastUpdatedEpisode)
          val _tmpLastSubtitleEpisode: String
          _tmpLastSubtitleEpisode = _stmt.getText(_columnIndexOfLastSubtitleEpisode)
          val _tmpCountry: String
          _tmpCountry = _stmt.getText(_columnIndexOfCountry)
          val _tmpAddedAt: Long
          _tmpAddedAt = _stmt.getLong(_columnIndexOfAddedAt)
          _item = WishlistEntity(_tmpUserId,_tmpContentId,_tmpTitle,_tmpEnglishTitle,_tmpPosterPath,_tmpContentType,_tmpRating,_tmpGenres,_tmpSynopsis,_tmpYear,_tmpLastUpdatedEpisode,_tmpLastSubtitleEpisode,_tmpCountry,_tmpAddedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun removeWishlist(userId: Int, contentId: Int) {
    val _sql: String = "DELETE FROM wishlists WHERE userId = ? AND contentId = ?"
    return performSuspending(db = __db, isReadOnly = false, inTransaction = true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, userId.toLong())
        _argIndex = 2
        _stmt.bindLong(_argIndex, contentId.toLong())
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
