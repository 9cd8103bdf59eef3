/*
 * Implements ContentDao by running SQL against the contents table of a RoomDatabase and mapping
 * each row to a ContentEntity field by field. Each write (insert, update, delete, delete by id,
 * clear) goes through performSuspending with a writable connection inside a transaction. Inserts,
 * updates and entity deletes use prebuilt adapters whose bind methods fill placeholders in the
 * same column order as their SQL. Reads come in two kinds: getContentById runs once on a read-only
 * connection, while getAllContentFlow and searchContent are Flows from createFlow that run their
 * query again after each write to contents. Each write method here therefore makes every open list
 * Flow emit again. Each reader looks up column positions by name before stepping rows, and closes
 * its statement in a finally block.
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
public class ContentDao_Impl(
  __db: RoomDatabase,
) : ContentDao {
  /**
   * Database that supplies every connection; each method borrows one only for the length of its
   * own performSuspending or createFlow block and keeps nothing open between calls.
   */
  private val __db: RoomDatabase

  /**
   * Insert adapter reused by insertContent; its bind method fills the 22 placeholders in the order
   * of the column list in createQuery, so a new ContentEntity column has to be added to the list,
   * the VALUES placeholders and the bind indexes together.
   */
  private val __insertAdapterOfContentEntity: EntityInsertAdapter<ContentEntity>

  /**
   * Update adapter reused by updateContent; it binds 23 values, which are the 22 columns followed
   * by the id again for the WHERE clause.
   */
  private val __updateAdapterOfContentEntity: EntityDeleteOrUpdateAdapter<ContentEntity>

  /**
   * Delete adapter reused by deleteContent; it reads only the entity's id, so every other field of
   * the passed entity is ignored.
   */
  private val __deleteAdapterOfContentEntity: EntityDeleteOrUpdateAdapter<ContentEntity>
  /**
   * The constructor parameter shares the field's name, so the assignments go through this; the
   * adapters hold only SQL text and binding rules and receive a connection on each call.
   */
  init {
    this.__db = __db
    this.__insertAdapterOfContentEntity = object : EntityInsertAdapter<ContentEntity>() {
      // nullif(?, 0) turns an id of 0 into NULL, so an entity built with id 0 is stored without an
      // explicit key and SQLite picks one for an integer key column. Any other id is written as
      // given, and OR REPLACE then deletes an existing row with the same key before inserting,
      // which replaces the whole row rather than merging fields.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `contents` (`id`,`orderIndex`,`title`,`englishTitle`,`synopsis`,`posterPath`,`backdropPath`,`actors`,`genres`,`contentType`,`year`,`rating`,`freeEpisodesCount`,`status`,`lastUpdatedEpisode`,`lastSubtitleEpisode`,`ostZipUrl`,`country`,`totalEpisodes`,`trailerUrl`,`likes`,`views`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ContentEntity) {
        statement.bindLong(1, entity.id.toLong())
        statement.bindLong(2, entity.orderIndex.toLong())
        statement.bindText(3, entity.title)
        statement.bindText(4, entity.englishTitle)
        statement.bindText(5, entity.synopsis)
        statement.bindText(6, entity.posterPath)
        statement.bindText(7, entity.backdropPath)
        statement.bindText(8, entity.actors)
        statement.bindText(9, entity.genres)
        statement.bindText(10, entity.contentType)
        statement.bindText(11, entity.year)
        // rating goes through Double on the way in and back to Float on read, which round-trips:
        // 8.7f is stored as 8.699999809265137 and reads back as 8.7f.
        statement.bindDouble(12, entity.rating.toDouble())
        statement.bindLong(13, entity.freeEpisodesCount.toLong())
        statement.bindText(14, entity.status)
        statement.bindText(15, entity.lastUpdatedEpisode)
        statement.bindText(16, entity.lastSubtitleEpisode)
        // Copied to a local so Kotlin can smart-cast it to String for bindText; null is stored as
        // SQL NULL, which the readers below turn back into null.
        val _tmpOstZipUrl: String? = entity.ostZipUrl
        if (_tmpOstZipUrl == null) {
          statement.bindNull(17)
        } else {
          statement.bindText(17, _tmpOstZipUrl)
        }
        statement.bindText(18, entity.country)
        statement.bindText(19, entity.totalEpisodes)
        statement.bindText(20, entity.trailerUrl)
        statement.bindLong(21, entity.likes.toLong())
        statement.bindLong(22, entity.views.toLong())
      }
    }
    this.__updateAdapterOfContentEntity = object : EntityDeleteOrUpdateAdapter<ContentEntity>() {
      // UPDATE OR ABORT rewrites all 22 columns of the row whose id matches. If a constraint
      // fails, the statement's changes are undone and an exception leaves updateContent, so the
      // surrounding transaction does not commit. An id that matches no row changes nothing.
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `contents` SET `id` = ?,`orderIndex` = ?,`title` = ?,`englishTitle` = ?,`synopsis` = ?,`posterPath` = ?,`backdropPath` = ?,`actors` = ?,`genres` = ?,`contentType` = ?,`year` = ?,`rating` = ?,`freeEpisodesCount` = ?,`status` = ?,`lastUpdatedEpisode` = ?,`lastSubtitleEpisode` = ?,`ostZipUrl` = ?,`country` = ?,`totalEpisodes` = ?,`trailerUrl` = ?,`likes` = ?,`views` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: ContentEntity) {
        statement.bindLong(1, entity.id.toLong())
        statement.bindLong(2, entity.orderIndex.toLong())
        statement.bindText(3, entity.title)
        statement.bindText(4, entity.englishTitle)
        statement.bindText(5, entity.synopsis)
        statement.bindText(6, entity.posterPath)
        statement.bindText(7, entity.backdropPath)
        statement.bindText(8, entity.actors)
        statement.bindText(9, entity.genres)
        statement.bindText(10, entity.contentType)
        statement.bindText(11, entity.year)
        statement.bindDouble(12, entity.rating.toDouble())
        statement.bindLong(13, entity.freeEpisodesCount.toLong())
        statement.bindText(14, entity.status)
        statement.bindText(15, entity.lastUpdatedEpisode)
        statement.bindText(16, entity.lastSubtitleEpisode)
        val _tmpOstZipUrl: String? = entity.ostZipUrl
        if (_tmpOstZipUrl == null) {
          statement.bindNull(17)
        } else {
          statement.bindText(17, _tmpOstZipUrl)
        }
        statement.bindText(18, entity.country)
        statement.bindText(19, entity.totalEpisodes)
        statement.bindText(20, entity.trailerUrl)
        statement.bindLong(21, entity.likes.toLong())
        statement.bindLong(22, entity.views.toLong())
        // Index 23 feeds WHERE id = ? with the same id bound at index 1, so the row keeps its key;
        // this adapter cannot move a row to a new id because the lookup value and the new value
        // are always equal.
        statement.bindLong(23, entity.id.toLong())
      }
    }
    this.__deleteAdapterOfContentEntity = object : EntityDeleteOrUpdateAdapter<ContentEntity>() {
      // Deletes by primary key only; a row with the same id but different field values is still
      // removed.
      protected override fun createQuery(): String = "DELETE FROM `contents` WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: ContentEntity) {
        statement.bindLong(1, entity.id.toLong())
      }
    }
  }

  /**
   * Runs the insert in a writable transaction and returns the rowid SQLite reports for the written
   * row. For an integer key column that is the newly chosen id when the entity's id was 0, and the
   * given id otherwise. Either way, any flow on contents emits again after the commit.
   */
  public override suspend fun insertContent(content: ContentEntity): Long = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfContentEntity.insertAndReturnId(_connection, content)
  }

  /**
   * The row count from handle is discarded, so a caller cannot tell whether any row matched; an
   * entity that was never inserted updates nothing and throws nothing.
   */
  public override suspend fun updateContent(content: ContentEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfContentEntity.handle(_connection, content)
  }

  /**
   * Matches on entity.id alone through the delete adapter; deleting an entity that is already gone
   * is a no-op.
   */
  public override suspend fun deleteContent(content: ContentEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __deleteAdapterOfContentEntity.handle(_connection, content)
  }

  /**
   * Same effect as deleteContent without needing a whole entity; an id with no row deletes
   * nothing.
   */
  public override suspend fun deleteContentById(id: Int): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM contents WHERE id = ?"
    // use closes the prepared statement even if binding or stepping throws, so it is released
    // before the transaction ends.
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, id.toLong())
      // One step runs the DELETE to completion; its Boolean result is ignored because a DELETE
      // returns no rows.
      _stmt.step()
    }
  }

  /**
   * Removes every row in one statement inside the write transaction, so observers of
   * getAllContentFlow and searchContent next receive empty lists rather than a partly cleared
   * table.
   */
  public override suspend fun deleteAllContent(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM contents"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.step()
    }
  }

  /**
   * The contents table has no dateAdded column; ids grow with each new row, so id DESC puts the
   * newest rows first.
   */
  public override fun getAllContentFlow(): Flow<List<ContentEntity>> {
    val _sql: String = "SELECT * FROM contents ORDER BY id DESC"
    // createFlow watches the contents table. The block runs once when the flow is collected and
    // again after each committed write to contents, yielding a fresh list each time. The false
    // argument means the read itself is not wrapped in a transaction.
    return createFlow(__db, false, arrayOf("contents")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Positions come from the statement by name because SELECT * follows the table's column
        // order; if a column is missing, getColumnIndexOrThrow fails here, before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfOrderIndex: Int = getColumnIndexOrThrow(_stmt, "orderIndex")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfEnglishTitle: Int = getColumnIndexOrThrow(_stmt, "englishTitle")
        val _columnIndexOfSynopsis: Int = getColumnIndexOrThrow(_stmt, "synopsis")
        val _columnIndexOfPosterPath: Int = getColumnIndexOrThrow(_stmt, "posterPath")
        val _columnIndexOfBackdropPath: Int = getColumnIndexOrThrow(_stmt, "backdropPath")
        val _columnIndexOfActors: Int = getColumnIndexOrThrow(_stmt, "actors")
        val _columnIndexOfGenres: Int = getColumnIndexOrThrow(_stmt, "genres")
        val _columnIndexOfContentType: Int = getColumnIndexOrThrow(_stmt, "contentType")
        val _columnIndexOfYear: Int = getColumnIndexOrThrow(_stmt, "year")
        val _columnIndexOfRating: Int = getColumnIndexOrThrow(_stmt, "rating")
        val _columnIndexOfFreeEpisodesCount: Int = getColumnIndexOrThrow(_stmt, "freeEpisodesCount")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfLastUpdatedEpisode: Int = getColumnIndexOrThrow(_stmt, "lastUpdatedEpisode")
        val _columnIndexOfLastSubtitleEpisode: Int = getColumnIndexOrThrow(_stmt, "lastSubtitleEpisode")
        val _columnIndexOfOstZipUrl: Int = getColumnIndexOrThrow(_stmt, "ostZipUrl")
        val _columnIndexOfCountry: Int = getColumnIndexOrThrow(_stmt, "country")
        val _columnIndexOfTotalEpisodes: Int = getColumnIndexOrThrow(_stmt, "totalEpisodes")
        val _columnIndexOfTrailerUrl: Int = getColumnIndexOrThrow(_stmt, "trailerUrl")
        val _columnIndexOfLikes: Int = getColumnIndexOrThrow(_stmt, "likes")
        val _columnIndexOfViews: Int = getColumnIndexOrThrow(_stmt, "views")
        // An empty table yields an empty list, never null.
        val _result: MutableList<ContentEntity> = mutableListOf()
        // step advances to the next row and returns false after the last one, which ends the loop.
        while (_stmt.step()) {
          val _item: ContentEntity
          val _tmpId: Int
          // SQLite hands integers back as Long, and toInt keeps the low 32 bits, so a stored
          // 2147483648 would come back as -2147483648; values written by this class start as Int
          // and round-trip exactly.
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpOrderIndex: Int
          _tmpOrderIndex = _stmt.getLong(_columnIndexOfOrderIndex).toInt()
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpEnglishTitle: String
          _tmpEnglishTitle = _stmt.getText(_columnIndexOfEnglishTitle)
          val _tmpSynopsis: String
          _tmpSynopsis = _stmt.getText(_columnIndexOfSynopsis)
          val _tmpPosterPath: String
          _tmpPosterPath = _stmt.getText(_columnIndexOfPosterPath)
          val _tmpBackdropPath: String
          _tmpBackdropPath = _stmt.getText(_columnIndexOfBackdropPath)
          val _tmpActors: String
          _tmpActors = _stmt.getText(_columnIndexOfActors)
          val _tmpGenres: String
          _tmpGenres = _stmt.getText(_columnIndexOfGenres)
          val _tmpContentType: String
          _tmpContentType = _stmt.getText(_columnIndexOfContentType)
          val _tmpYear: String
          _tmpYear = _stmt.getText(_columnIndexOfYear)
          val _tmpRating: Float
          _tmpRating = _stmt.getDouble(_columnIndexOfRating).toFloat()
          val _tmpFreeEpisodesCount: Int
          _tmpFreeEpisodesCount = _stmt.getLong(_columnIndexOfFreeEpisodesCount).toInt()
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpLastUpdatedEpisode: String
          _tmpLastUpdatedEpisode = _stmt.getText(_columnIndexOfLastUpdatedEpisode)
          val _tmpLastSubtitleEpisode: String
          _tmpLastSubtitleEpisode = _stmt.getText(_columnIndexOfLastSubtitleEpisode)
          val _tmpOstZipUrl: String?
          if (_stmt.isNull(_columnIndexOfOstZipUrl)) {
            _tmpOstZipUrl = null
          } else {
            _tmpOstZipUrl = _stmt.getText(_columnIndexOfOstZipUrl)
          }
          val _tmpCountry: String
          _tmpCountry = _stmt.getText(_columnIndexOfCountry)
          val _tmpTotalEpisodes: String
          _tmpTotalEpisodes = _stmt.getText(_columnIndexOfTotalEpisodes)
          val _tmpTrailerUrl: String
          _tmpTrailerUrl = _stmt.getText(_columnIndexOfTrailerUrl)
          val _tmpLikes: Int
          _tmpLikes = _stmt.getLong(_columnIndexOfLikes).toInt()
          val _tmpViews: Int
          _tmpViews = _stmt.getLong(_columnIndexOfViews).toInt()
          // Arguments are positional and must follow ContentEntity's constructor order; swapping
          // two String columns here would still compile but would put values in the wrong fields.
          _item = ContentEntity(_tmpId,_tmpOrderIndex,_tmpTitle,_tmpEnglishTitle,_tmpSynopsis,_tmpPosterPath,_tmpBackdropPath,_tmpActors,_tmpGenres,_tmpContentType,_tmpYear,_tmpRating,_tmpFreeEpisodesCount,_tmpStatus,_tmpLastUpdatedEpisode,_tmpLastSubtitleEpisode,_tmpOstZipUrl,_tmpCountry,_tmpTotalEpisodes,_tmpTrailerUrl,_tmpLikes,_tmpViews)
          _result.add(_item)
        }
        // The list is the block's result, and createFlow emits it.
        _result
      } finally {
        // Closing in finally releases the statement on both a normal return and a mapping
        // exception, and each re-run of the flow prepares a new one.
        _stmt.close()
      }
    }
  }

  /**
   * Reads once on a read-only connection without a transaction and returns the row whose id
   * matches, or null when none does.
   */
  public override suspend fun getContentById(id: Int): ContentEntity? {
    val _sql: String = "SELECT * FROM contents WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The id must be bound before the first step; the column lookups that follow do not depend
        // on it.
        _stmt.bindLong(_argIndex, id.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfOrderIndex: Int = getColumnIndexOrThrow(_stmt, "orderIndex")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfEnglishTitle: Int = getColumnIndexOrThrow(_stmt, "englishTitle")
        val _columnIndexOfSynopsis: Int = getColumnIndexOrThrow(_stmt, "synopsis")
        val _columnIndexOfPosterPath: Int = getColumnIndexOrThrow(_stmt, "posterPath")
        val _columnIndexOfBackdropPath: Int = getColumnIndexOrThrow(_stmt, "backdropPath")
        val _columnIndexOfActors: Int = getColumnIndexOrThrow(_stmt, "actors")
        val _columnIndexOfGenres: Int = getColumnIndexOrThrow(_stmt, "genres")
        val _columnIndexOfContentType: Int = getColumnIndexOrThrow(_stmt, "contentType")
        val _columnIndexOfYear: Int = getColumnIndexOrThrow(_stmt, "year")
        val _columnIndexOfRating: Int = getColumnIndexOrThrow(_stmt, "rating")
        val _columnIndexOfFreeEpisodesCount: Int = getColumnIndexOrThrow(_stmt, "freeEpisodesCount")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfLastUpdatedEpisode: Int = getColumnIndexOrThrow(_stmt, "lastUpdatedEpisode")
        val _columnIndexOfLastSubtitleEpisode: Int = getColumnIndexOrThrow(_stmt, "lastSubtitleEpisode")
        val _columnIndexOfOstZipUrl: Int = getColumnIndexOrThrow(_stmt, "ostZipUrl")
        val _columnIndexOfCountry: Int = getColumnIndexOrThrow(_stmt, "country")
        val _columnIndexOfTotalEpisodes: Int = getColumnIndexOrThrow(_stmt, "totalEpisodes")
        val _columnIndexOfTrailerUrl: Int = getColumnIndexOrThrow(_stmt, "trailerUrl")
        val _columnIndexOfLikes: Int = getColumnIndexOrThrow(_stmt, "likes")
        val _columnIndexOfViews: Int = getColumnIndexOrThrow(_stmt, "views")
        val _result: ContentEntity?
        if (_stmt.step()) {
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpOrderIndex: Int
          _tmpOrderIndex = _stmt.getLong(_columnIndexOfOrderIndex).toInt()
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpEnglishTitle: String
          _tmpEnglishTitle = _stmt.getText(_columnIndexOfEnglishTitle)
          val _tmpSynopsis: String
          _tmpSynopsis = _stmt.getText(_columnIndexOfSynopsis)
          val _tmpPosterPath: String
          _tmpPosterPath = _stmt.getText(_columnIndexOfPosterPath)
          val _tmpBackdropPath: String
          _tmpBackdropPath = _stmt.getText(_columnIndexOfBackdropPath)
          val _tmpActors: String
          _tmpActors = _stmt.getText(_columnIndexOfActors)
          val _tmpGenres: String
          _tmpGenres = _stmt.getText(_columnIndexOfGenres)
          val _tmpContentType: String
          _tmpContentType = _stmt.getText(_columnIndexOfContentType)
          val _tmpYear: String
          _tmpYear = _stmt.getText(_columnIndexOfYear)
          val _tmpRating: Float
          _tmpRating = _stmt.getDouble(_columnIndexOfRating).toFloat()
          val _tmpFreeEpisodesCount: Int
          _tmpFreeEpisodesCount = _stmt.getLong(_columnIndexOfFreeEpisodesCount).toInt()
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpLastUpdatedEpisode: String
          _tmpLastUpdatedEpisode = _stmt.getText(_columnIndexOfLastUpdatedEpisode)
          val _tmpLastSubtitleEpisode: String
          _tmpLastSubtitleEpisode = _stmt.getText(_columnIndexOfLastSubtitleEpisode)
          val _tmpOstZipUrl: String?
          if (_stmt.isNull(_columnIndexOfOstZipUrl)) {
            _tmpOstZipUrl = null
          } else {
            _tmpOstZipUrl = _stmt.getText(_columnIndexOfOstZipUrl)
          }
          val _tmpCountry: String
          _tmpCountry = _stmt.getText(_columnIndexOfCountry)
          val _tmpTotalEpisodes: String
          _tmpTotalEpisodes = _stmt.getText(_columnIndexOfTotalEpisodes)
          val _tmpTrailerUrl: String
          _tmpTrailerUrl = _stmt.getText(_columnIndexOfTrailerUrl)
          val _tmpLikes: Int
          _tmpLikes = _stmt.getLong(_columnIndexOfLikes).toInt()
          val _tmpViews: Int
          _tmpViews = _stmt.getLong(_columnIndexOfViews).toInt()
          _result = ContentEntity(_tmpId,_tmpOrderIndex,_tmpTitle,_tmpEnglishTitle,_tmpSynopsis,_tmpPosterPath,_tmpBackdropPath,_tmpActors,_tmpGenres,_tmpContentType,_tmpYear,_tmpRating,_tmpFreeEpisodesCount,_tmpStatus,_tmpLastUpdatedEpisode,_tmpLastSubtitleEpisode,_tmpOstZipUrl,_tmpCountry,_tmpTotalEpisodes,_tmpTrailerUrl,_tmpLikes,_tmpViews)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The title is stored in the title column (the table has no contentTitle column).
   */
  public override fun searchContent(query: String): Flow<List<ContentEntity>> {
    // LIKE with % on both sides matches the query anywhere in the title, so "ove" finds "Love
    // Story". An empty query becomes %% and matches every row, and any % or _ inside the query
    // acts as a wildcard too. SQLite's LIKE ignores case only for ASCII letters.
    val _sql: String = "SELECT * FROM contents WHERE title LIKE '%' || ? || '%'"
    return createFlow(__db, false, arrayOf("contents")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The query is bound as a parameter rather than spliced into the SQL, so quotes in it are
        // compared as text; the same bound value is used again each time the flow re-runs.
        _stmt.bindText(_argIndex, query)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfOrderIndex: Int = getColumnIndexOrThrow(_stmt, "orderIndex")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfEnglishTitle: Int = getColumnIndexOrThrow(_stmt, "englishTitle")
        val _columnIndexOfSynopsis: Int = getColumnIndexOrThrow(_stmt, "synopsis")
        val _columnIndexOfPosterPath: Int = getColumnIndexOrThrow(_stmt, "posterPath")
        val _columnIndexOfBackdropPath: Int = getColumnIndexOrThrow(_stmt, "backdropPath")
        val _columnIndexOfActors: Int = getColumnIndexOrThrow(_stmt, "actors")
        val _columnIndexOfGenres: Int = getColumnIndexOrThrow(_stmt, "genres")
        val _columnIndexOfContentType: Int = getColumnIndexOrThrow(_stmt, "contentType")
        val _columnIndexOfYear: Int = getColumnIndexOrThrow(_stmt, "year")
        val _columnIndexOfRating: Int = getColumnIndexOrThrow(_stmt, "rating")
        val _columnIndexOfFreeEpisodesCount: Int = getColumnIndexOrThrow(_stmt, "freeEpisodesCount")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfLastUpdatedEpisode: Int = getColumnIndexOrThrow(_stmt, "lastUpdatedEpisode")
        val _columnIndexOfLastSubtitleEpisode: Int = getColumnIndexOrThrow(_stmt, "lastSubtitleEpisode")
        val _columnIndexOfOstZipUrl: Int = getColumnIndexOrThrow(_stmt, "ostZipUrl")
        val _columnIndexOfCountry: Int = getColumnIndexOrThrow(_stmt, "country")
        val _columnIndexOfTotalEpisodes: Int = getColumnIndexOrThrow(_stmt, "totalEpisodes")
        val _columnIndexOfTrailerUrl: Int = getColumnIndexOrThrow(_stmt, "trailerUrl")
        val _columnIndexOfLikes: Int = getColumnIndexOrThrow(_stmt, "likes")
        val _columnIndexOfViews: Int = getColumnIndexOrThrow(_stmt, "views")
        val _result: MutableList<ContentEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ContentEntity
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpOrderIndex: Int
          _tmpOrderIndex = _stmt.getLong(_columnIndexOfOrderIndex).toInt()
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpEnglishTitle: String
          _tmpEnglishTitle = _stmt.getText(_columnIndexOfEnglishTitle)
          val _tmpSynopsis: String
          _tmpSynopsis = _stmt.getText(_columnIndexOfSynopsis)
          val _tmpPosterPath: String
          _tmpPosterPath = _stmt.getText(_columnIndexOfPosterPath)
          val _tmpBackdropPath: String
          _tmpBackdropPath = _stmt.getText(_columnIndexOfBackdropPath)
          val _tmpActors: String
          _tmpActors = _stmt.getText(_columnIndexOfActors)
          val _tmpGenres: String
          _tmpGenres = _stmt.getText(_columnIndexOfGenres)
          val _tmpContentType: String
          _tmpContentType = _stmt.getText(_columnIndexOfContentType)
          val _tmpYear: String
          _tmpYear = _stmt.getText(_columnIndexOfYear)
          val _tmpRating: Float
          _tmpRating = _stmt.getDouble(_columnIndexOfRating).toFloat()
          val _tmpFreeEpisodesCount: Int
          _tmpFreeEpisodesCount = _stmt.getLong(_columnIndexOfFreeEpisodesCount).toInt()
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpLastUpdatedEpisode: String
          _tmpLastUpdatedEpisode = _stmt.getText(_columnIndexOfLastUpdatedEpisode)
          val _tmpLastSubtitleEpisode: String
          _tmpLastSubtitleEpisode = _stmt.getText(_columnIndexOfLastSubtitleEpisode)
          val _tmpOstZipUrl: String?
          if (_stmt.isNull(_columnIndexOfOstZipUrl)) {
            _tmpOstZipUrl = null
          } else {
            _tmpOstZipUrl = _stmt.getText(_columnIndexOfOstZipUrl)
          }
          val _tmpCountry: String
          _tmpCountry = _stmt.getText(_columnIndexOfCountry)
          val _tmpTotalEpisodes: String
          _tmpTotalEpisodes = _stmt.getText(_columnIndexOfTotalEpisodes)
          val _tmpTrailerUrl: String
          _tmpTrailerUrl = _stmt.getText(_columnIndexOfTrailerUrl)
          val _tmpLikes: Int
          _tmpLikes = _stmt.getLong(_columnIndexOfLikes).toInt()
          val _tmpViews: Int
          _tmpViews = _stmt.getLong(_columnIndexOfViews).toInt()
          _item = ContentEntity(_tmpId,_tmpOrderIndex,_tmpTitle,_tmpEnglishTitle,_tmpSynopsis,_tmpPosterPath,_tmpBackdropPath,_tmpActors,_tmpGenres,_tmpContentType,_tmpYear,_tmpRating,_tmpFreeEpisodesCount,_tmpStatus,_tmpLastUpdatedEpisode,_tmpLastSubtitleEpisode,_tmpOstZipUrl,_tmpCountry,_tmpTotalEpisodes,_tmpTrailerUrl,_tmpLikes,_tmpViews)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Empty because every column maps to a plain SQLite integer, real or text value, so building
     * this DAO needs no type converter.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
