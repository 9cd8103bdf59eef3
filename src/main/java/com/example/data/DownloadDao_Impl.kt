/*
 * Implements DownloadDao over the downloads table of a RoomDatabase, where each row holds one
 * download with its byte counters, speed, status text and optional error. The status is a plain
 * string that the queries compare with PENDING, DOWNLOADING, PAUSED and COMPLETED. updateStatus
 * and updateProgress write it, pauseAllUncompletedDownloads moves DOWNLOADING rows to PAUSED, and
 * getNextPendingDownloadAsc then takes the oldest PENDING or PAUSED row, giving a first-in order
 * by createdAt. Writes run in a writable transaction through performSuspending, and one-shot reads
 * run read-only. The two Flow readers query again whenever any write touches downloads. Each
 * reader resolves columns by name and maps rows to DownloadEntity the same way, turning the
 * isSoftSub integer into a Boolean and a NULL errorMessage into null.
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
public class DownloadDao_Impl(
  __db: RoomDatabase,
) : DownloadDao {
  /**
   * Database supplying every connection; each call borrows one only inside its own
   * performSuspending or createFlow block.
   */
  private val __db: RoomDatabase

  /**
   * Insert adapter shared by insertDownload and insertDownloads; it binds 16 values in the order
   * of the column list in createQuery, so changing DownloadEntity means changing the list, the
   * placeholder count and the bind indexes together.
   */
  private val __insertAdapterOfDownloadEntity: EntityInsertAdapter<DownloadEntity>

  /**
   * Update adapter used by updateDownload; it binds the 16 columns plus the id again for the WHERE
   * clause. Deletes in this class go through id-based SQL rather than an entity adapter.
   */
  private val __updateAdapterOfDownloadEntity: EntityDeleteOrUpdateAdapter<DownloadEntity>
  /**
   * The constructor parameter shares the field's name, so the assignments use this; the adapters
   * hold only SQL and binding and get a connection on each call.
   */
  init {
    this.__db = __db
    this.__insertAdapterOfDownloadEntity = object : EntityInsertAdapter<DownloadEntity>() {
      // nullif(?, 0) stores an id of 0 as NULL, so SQLite picks the key for an integer key column.
      // A non-zero id that already exists makes OR REPLACE delete that row and insert the new one,
      // which resets every column to the entity's values, progress and status included.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `downloads` (`id`,`userId`,`contentId`,`contentTitle`,`posterPath`,`episodeTitle`,`isSoftSub`,`quality`,`url`,`localFilePath`,`status`,`downloadedBytes`,`totalBytes`,`speedBytesPerSec`,`errorMessage`,`createdAt`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Int ids are widened with toLong, while the byte counters, speed and createdAt are already
      // Long and go in unchanged, so a totalBytes of 3000000000, which is beyond Int range, is
      // stored exactly.
      protected override fun bind(statement: SQLiteStatement, entity: DownloadEntity) {
        statement.bindLong(1, entity.id.toLong())
        statement.bindLong(2, entity.userId.toLong())
        statement.bindLong(3, entity.contentId.toLong())
        statement.bindText(4, entity.contentTitle)
        statement.bindText(5, entity.posterPath)
        statement.bindText(6, entity.episodeTitle)
        // SQLite has no Boolean type, so isSoftSub is stored as 1 for true and 0 for false;
        // readers turn any non-zero value back into true.
        val _tmpIsSoftSub: Int = if (entity.isSoftSub) 1 else 0
        statement.bindLong(7, _tmpIsSoftSub.toLong())
        statement.bindText(8, entity.quality)
        statement.bindText(9, entity.url)
        statement.bindText(10, entity.localFilePath)
        statement.bindText(11, entity.status)
        statement.bindLong(12, entity.downloadedBytes)
        statement.bindLong(13, entity.totalBytes)
        statement.bindLong(14, entity.speedBytesPerSec)
        // errorMessage is the only nullable field; it is copied to a local so it can be smart-cast
        // for bindText, and null is written as SQL NULL.
        val _tmpErrorMessage: String? = entity.errorMessage
        if (_tmpErrorMessage == null) {
          statement.bindNull(15)
        } else {
          statement.bindText(15, _tmpErrorMessage)
        }
        // createdAt is stored as given, and every ORDER BY in this class sorts on it, so rows that
        // share a createdAt value have no defined order between them.
        statement.bindLong(16, entity.createdAt)
      }
    }
    this.__updateAdapterOfDownloadEntity = object : EntityDeleteOrUpdateAdapter<DownloadEntity>() {
      // UPDATE OR ABORT rewrites all 16 columns of the row with the entity's id. A constraint
      // failure undoes the statement and throws out of updateDownload, so its transaction does not
      // commit, while an id with no row changes nothing.
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `downloads` SET `id` = ?,`userId` = ?,`contentId` = ?,`contentTitle` = ?,`posterPath` = ?,`episodeTitle` = ?,`isSoftSub` = ?,`quality` = ?,`url` = ?,`localFilePath` = ?,`status` = ?,`downloadedBytes` = ?,`totalBytes` = ?,`speedBytesPerSec` = ?,`errorMessage` = ?,`createdAt` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: DownloadEntity) {
        statement.bindLong(1, entity.id.toLong())
        statement.bindLong(2, entity.userId.toLong())
        statement.bindLong(3, entity.contentId.toLong())
        statement.bindText(4, entity.contentTitle)
        statement.bindText(5, entity.posterPath)
        statement.bindText(6, entity.episodeTitle)
        val _tmpIsSoftSub: Int = if (entity.isSoftSub) 1 else 0
        statement.bindLong(7, _tmpIsSoftSub.toLong())
        statement.bindText(8, entity.quality)
        statement.bindText(9, entity.url)
        statement.bindText(10, entity.localFilePath)
        statement.bindText(11, entity.status)
        statement.bindLong(12, entity.downloadedBytes)
        statement.bindLong(13, entity.totalBytes)
        statement.bindLong(14, entity.speedBytesPerSec)
        val _tmpErrorMessage: String? = entity.errorMessage
        if (_tmpErrorMessage == null) {
          statement.bindNull(15)
        } else {
          statement.bindText(15, _tmpErrorMessage)
        }
        statement.bindLong(16, entity.createdAt)
        // Index 17 binds the WHERE id with the same value as index 1, so the row's key never
        // changes through this adapter.
        statement.bindLong(17, entity.id.toLong())
      }
    }
  }

  /**
   * The table keeps the start time in createdAt (the interface's SQL says startTime).
   */
  public override fun getAllDownloadsFlow(): Flow<List<DownloadEntity>> {
    // DESC puts the largest createdAt first; because this feeds a flow, the list is re-sorted
    // whenever a write adds a row or changes createdAt.
    val _sql: String = "SELECT * FROM downloads ORDER BY createdAt DESC"
    // createFlow re-runs this query after every committed write to downloads, not only inserts, so
    // each updateProgress or updateStatus call makes collectors receive a freshly mapped copy of
    // the whole table. The false argument means the read is not run in a transaction.
    return createFlow(__db, false, arrayOf("downloads")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Column positions are looked up by name since SELECT * follows the table's layout, and a
        // missing column fails here before any row is read. The same sixteen lookups and the same
        // row mapping repeat in each reader below.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
        val _columnIndexOfContentId: Int = getColumnIndexOrThrow(_stmt, "contentId")
        val _columnIndexOfContentTitle: Int = getColumnIndexOrThrow(_stmt, "contentTitle")
        val _columnIndexOfPosterPath: Int = getColumnIndexOrThrow(_stmt, "posterPath")
        val _columnIndexOfEpisodeTitle: Int = getColumnIndexOrThrow(_stmt, "episodeTitle")
        val _columnIndexOfIsSoftSub: Int = getColumnIndexOrThrow(_stmt, "isSoftSub")
        val _columnIndexOfQuality: Int = getColumnIndexOrThrow(_stmt, "quality")
        val _columnIndexOfUrl: Int = getColumnIndexOrThrow(_stmt, "url")
        val _columnIndexOfLocalFilePath: Int = getColumnIndexOrThrow(_stmt, "localFilePath")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfDownloadedBytes: Int = getColumnIndexOrThrow(_stmt, "downloadedBytes")
        val _columnIndexOfTotalBytes: Int = getColumnIndexOrThrow(_stmt, "totalBytes")
        val _columnIndexOfSpeedBytesPerSec: Int = getColumnIndexOrThrow(_stmt, "speedBytesPerSec")
        val _columnIndexOfErrorMessage: Int = getColumnIndexOrThrow(_stmt, "errorMessage")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        // No rows yield an empty list, never null.
        val _result: MutableList<DownloadEntity> = mutableListOf()
        // step returns true for each row and false after the last.
        while (_stmt.step()) {
          val _item: DownloadEntity
          val _tmpId: Int
          // Integers come back as Long, and toInt keeps the low 32 bits, so id, userId and
          // contentId round-trip exactly only while they fit in Int, as they do when written from
          // Int fields by this class.
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpUserId: Int
          _tmpUserId = _stmt.getLong(_columnIndexOfUserId).toInt()
          val _tmpContentId: Int
          _tmpContentId = _stmt.getLong(_columnIndexOfContentId).toInt()
          val _tmpContentTitle: String
          _tmpContentTitle = _stmt.getText(_columnIndexOfContentTitle)
          val _tmpPosterPath: String
          _tmpPosterPath = _stmt.getText(_columnIndexOfPosterPath)
          val _tmpEpisodeTitle: String
          _tmpEpisodeTitle = _stmt.getText(_columnIndexOfEpisodeTitle)
          val _tmpIsSoftSub: Boolean
          val _tmp_isSoftSub: Int
          // Read as an integer and compared with 0: 1 gives true, 0 gives false, and any other
          // non-zero value, for example 2, also gives true.
          _tmp_isSoftSub = _stmt.getLong(_columnIndexOfIsSoftSub).toInt()
          _tmpIsSoftSub = _tmp_isSoftSub != 0
          val _tmpQuality: String
          _tmpQuality = _stmt.getText(_columnIndexOfQuality)
          val _tmpUrl: String
          _tmpUrl = _stmt.getText(_columnIndexOfUrl)
          val _tmpLocalFilePath: String
          _tmpLocalFilePath = _stmt.getText(_columnIndexOfLocalFilePath)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpDownloadedBytes: Long
          // Byte counts stay Long from end to end, so nothing is narrowed on read.
          _tmpDownloadedBytes = _stmt.getLong(_columnIndexOfDownloadedBytes)
          val _tmpTotalBytes: Long
          _tmpTotalBytes = _stmt.getLong(_columnIndexOfTotalBytes)
          val _tmpSpeedBytesPerSec: Long
          _tmpSpeedBytesPerSec = _stmt.getLong(_columnIndexOfSpeedBytesPerSec)
          val _tmpErrorMessage: String?
          if (_stmt.isNull(_columnIndexOfErrorMessage)) {
            _tmpErrorMessage = null
          } else {
            _tmpErrorMessage = _stmt.getText(_columnIndexOfErrorMessage)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          // Arguments are positional and must follow DownloadEntity's constructor order; swapping
          // two String or two Long values would still compile but misplace data, for example
          // downloadedBytes and totalBytes trading places.
          _item = DownloadEntity(_tmpId,_tmpUserId,_tmpContentId,_tmpContentTitle,_tmpPosterPath,_tmpEpisodeTitle,_tmpIsSoftSub,_tmpQuality,_tmpUrl,_tmpLocalFilePath,_tmpStatus,_tmpDownloadedBytes,_tmpTotalBytes,_tmpSpeedBytesPerSec,_tmpErrorMessage,_tmpCreatedAt)
          _result.add(_item)
        }
        // The list is the block's result and becomes the flow's next emission.
        _result
      } finally {
        // finally closes the statement even when mapping throws, and each re-run prepares a new
        // one.
        _stmt.close()
      }
    }
  }

  public override suspend fun getAllCompletedDownloads(): List<DownloadEntity> {
    // Only rows whose status is COMPLETED, with the newest createdAt first.
    val _sql: String = "SELECT * FROM downloads WHERE status = 'COMPLETED' ORDER BY createdAt DESC"
    // Runs once on a read-only connection without a transaction and returns a plain list, so,
    // unlike the flows, it does not pick up later changes.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
        val _columnIndexOfContentId: Int = getColumnIndexOrThrow(_stmt, "contentId")
        val _columnIndexOfContentTitle: Int = getColumnIndexOrThrow(_stmt, "contentTitle")
        val _columnIndexOfPosterPath: Int = getColumnIndexOrThrow(_stmt, "posterPath")
        val _columnIndexOfEpisodeTitle: Int = getColumnIndexOrThrow(_stmt, "episodeTitle")
        val _columnIndexOfIsSoftSub: Int = getColumnIndexOrThrow(_stmt, "isSoftSub")
        val _columnIndexOfQuality: Int = getColumnIndexOrThrow(_stmt, "quality")
        val _columnIndexOfUrl: Int = getColumnIndexOrThrow(_stmt, "url")
        val _columnIndexOfLocalFilePath: Int = getColumnIndexOrThrow(_stmt, "localFilePath")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfDownloadedBytes: Int = getColumnIndexOrThrow(_stmt, "downloadedBytes")
        val _columnIndexOfTotalBytes: Int = getColumnIndexOrThrow(_stmt, "totalBytes")
        val _columnIndexOfSpeedBytesPerSec: Int = getColumnIndexOrThrow(_stmt, "speedBytesPerSec")
        val _columnIndexOfErrorMessage: Int = getColumnIndexOrThrow(_stmt, "errorMessage")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<DownloadEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: DownloadEntity
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpUserId: Int
          _tmpUserId = _stmt.getLong(_columnIndexOfUserId).toInt()
          val _tmpContentId: Int
          _tmpContentId = _stmt.getLong(_columnIndexOfContentId).toInt()
          val _tmpContentTitle: String
          _tmpContentTitle = _stmt.getText(_columnIndexOfContentTitle)
          val _tmpPosterPath: String
          _tmpPosterPath = _stmt.getText(_columnIndexOfPosterPath)
          val _tmpEpisodeTitle: String
          _tmpEpisodeTitle = _stmt.getText(_columnIndexOfEpisodeTitle)
          val _tmpIsSoftSub: Boolean
          val _tmp_isSoftSub: Int
          _tmp_isSoftSub = _stmt.getLong(_columnIndexOfIsSoftSub).toInt()
          _tmpIsSoftSub = _tmp_isSoftSub != 0
          val _tmpQuality: String
          _tmpQuality = _stmt.getText(_columnIndexOfQuality)
          val _tmpUrl: String
          _tmpUrl = _stmt.getText(_columnIndexOfUrl)
          val _tmpLocalFilePath: String
          _tmpLocalFilePath = _stmt.getText(_columnIndexOfLocalFilePath)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpDownloadedBytes: Long
          _tmpDownloadedBytes = _stmt.getLong(_columnIndexOfDownloadedBytes)
          val _tmpTotalBytes: Long
          _tmpTotalBytes = _stmt.getLong(_columnIndexOfTotalBytes)
          val _tmpSpeedBytesPerSec: Long
          _tmpSpeedBytesPerSec = _stmt.getLong(_columnIndexOfSpeedBytesPerSec)
          val _tmpErrorMessage: String?
          if (_stmt.isNull(_columnIndexOfErrorMessage)) {
            _tmpErrorMessage = null
          } else {
            _tmpErrorMessage = _stmt.getText(_columnIndexOfErrorMessage)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item = DownloadEntity(_tmpId,_tmpUserId,_tmpContentId,_tmpContentTitle,_tmpPosterPath,_tmpEpisodeTitle,_tmpIsSoftSub,_tmpQuality,_tmpUrl,_tmpLocalFilePath,_tmpStatus,_tmpDownloadedBytes,_tmpTotalBytes,_tmpSpeedBytesPerSec,_tmpErrorMessage,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getCompletedDownloadsForContent(contentId: Int): List<DownloadEntity> {
    // Completed rows for one contentId. There is no ORDER BY, so the order of the returned list is
    // whatever SQLite produces, and callers cannot rely on it.
    val _sql: String = "SELECT * FROM downloads WHERE contentId = ? AND status = 'COMPLETED'"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // contentId is bound as the single parameter before the first step.
        _stmt.bindLong(_argIndex, contentId.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
        val _columnIndexOfContentId: Int = getColumnIndexOrThrow(_stmt, "contentId")
        val _columnIndexOfContentTitle: Int = getColumnIndexOrThrow(_stmt, "contentTitle")
        val _columnIndexOfPosterPath: Int = getColumnIndexOrThrow(_stmt, "posterPath")
        val _columnIndexOfEpisodeTitle: Int = getColumnIndexOrThrow(_stmt, "episodeTitle")
        val _columnIndexOfIsSoftSub: Int = getColumnIndexOrThrow(_stmt, "isSoftSub")
        val _columnIndexOfQuality: Int = getColumnIndexOrThrow(_stmt, "quality")
        val _columnIndexOfUrl: Int = getColumnIndexOrThrow(_stmt, "url")
        val _columnIndexOfLocalFilePath: Int = getColumnIndexOrThrow(_stmt, "localFilePath")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfDownloadedBytes: Int = getColumnIndexOrThrow(_stmt, "downloadedBytes")
        val _columnIndexOfTotalBytes: Int = getColumnIndexOrThrow(_stmt, "totalBytes")
        val _columnIndexOfSpeedBytesPerSec: Int = getColumnIndexOrThrow(_stmt, "speedBytesPerSec")
        val _columnIndexOfErrorMessage: Int = getColumnIndexOrThrow(_stmt, "errorMessage")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<DownloadEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: DownloadEntity
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpUserId: Int
          _tmpUserId = _stmt.getLong(_columnIndexOfUserId).toInt()
          val _tmpContentId: Int
          _tmpContentId = _stmt.getLong(_columnIndexOfContentId).toInt()
          val _tmpContentTitle: String
          _tmpContentTitle = _stmt.getText(_columnIndexOfContentTitle)
          val _tmpPosterPath: String
          _tmpPosterPath = _stmt.getText(_columnIndexOfPosterPath)
          val _tmpEpisodeTitle: String
          _tmpEpisodeTitle = _stmt.getText(_columnIndexOfEpisodeTitle)
          val _tmpIsSoftSub: Boolean
          val _tmp_isSoftSub: Int
          _tmp_isSoftSub = _stmt.getLong(_columnIndexOfIsSoftSub).toInt()
          _tmpIsSoftSub = _tmp_isSoftSub != 0
          val _tmpQuality: String
          _tmpQuality = _stmt.getText(_columnIndexOfQuality)
          val _tmpUrl: String
          _tmpUrl = _stmt.getText(_columnIndexOfUrl)
          val _tmpLocalFilePath: String
          _tmpLocalFilePath = _stmt.getText(_columnIndexOfLocalFilePath)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpDownloadedBytes: Long
          _tmpDownloadedBytes = _stmt.getLong(_columnIndexOfDownloadedBytes)
          val _tmpTotalBytes: Long
          _tmpTotalBytes = _stmt.getLong(_columnIndexOfTotalBytes)
          val _tmpSpeedBytesPerSec: Long
          _tmpSpeedBytesPerSec = _stmt.getLong(_columnIndexOfSpeedBytesPerSec)
          val _tmpErrorMessage: String?
          if (_stmt.isNull(_columnIndexOfErrorMessage)) {
            _tmpErrorMessage = null
          } else {
            _tmpErrorMessage = _stmt.getText(_columnIndexOfErrorMessage)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item = DownloadEntity(_tmpId,_tmpUserId,_tmpContentId,_tmpContentTitle,_tmpPosterPath,_tmpEpisodeTitle,_tmpIsSoftSub,_tmpQuality,_tmpUrl,_tmpLocalFilePath,_tmpStatus,_tmpDownloadedBytes,_tmpTotalBytes,_tmpSpeedBytesPerSec,_tmpErrorMessage,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getDownloadById(id: Int): DownloadEntity? {
    // Looks up one download by id on a read-only connection; at most one row is mapped.
    val _sql: String = "SELECT * FROM downloads WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
        val _columnIndexOfContentId: Int = getColumnIndexOrThrow(_stmt, "contentId")
        val _columnIndexOfContentTitle: Int = getColumnIndexOrThrow(_stmt, "contentTitle")
        val _columnIndexOfPosterPath: Int = getColumnIndexOrThrow(_stmt, "posterPath")
        val _columnIndexOfEpisodeTitle: Int = getColumnIndexOrThrow(_stmt, "episodeTitle")
        val _columnIndexOfIsSoftSub: Int = getColumnIndexOrThrow(_stmt, "isSoftSub")
        val _columnIndexOfQuality: Int = getColumnIndexOrThrow(_stmt, "quality")
        val _columnIndexOfUrl: Int = getColumnIndexOrThrow(_stmt, "url")
        val _columnIndexOfLocalFilePath: Int = getColumnIndexOrThrow(_stmt, "localFilePath")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfDownloadedBytes: Int = getColumnIndexOrThrow(_stmt, "downloadedBytes")
        val _columnIndexOfTotalBytes: Int = getColumnIndexOrThrow(_stmt, "totalBytes")
        val _columnIndexOfSpeedBytesPerSec: Int = getColumnIndexOrThrow(_stmt, "speedBytesPerSec")
        val _columnIndexOfErrorMessage: Int = getColumnIndexOrThrow(_stmt, "errorMessage")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: DownloadEntity?
        if (_stmt.step()) {
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpUserId: Int
          _tmpUserId = _stmt.getLong(_columnIndexOfUserId).toInt()
          val _tmpContentId: Int
          _tmpContentId = _stmt.getLong(_columnIndexOfContentId).toInt()
          val _tmpContentTitle: String
          _tmpContentTitle = _stmt.getText(_columnIndexOfContentTitle)
          val _tmpPosterPath: String
          _tmpPosterPath = _stmt.getText(_columnIndexOfPosterPath)
          val _tmpEpisodeTitle: String
          _tmpEpisodeTitle = _stmt.getText(_columnIndexOfEpisodeTitle)
          val _tmpIsSoftSub: Boolean
          val _tmp_isSoftSub: Int
          _tmp_isSoftSub = _stmt.getLong(_columnIndexOfIsSoftSub).toInt()
          _tmpIsSoftSub = _tmp_isSoftSub != 0
          val _tmpQuality: String
          _tmpQuality = _stmt.getText(_columnIndexOfQuality)
          val _tmpUrl: String
          _tmpUrl = _stmt.getText(_columnIndexOfUrl)
          val _tmpLocalFilePath: String
          _tmpLocalFilePath = _stmt.getText(_columnIndexOfLocalFilePath)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpDownloadedBytes: Long
          _tmpDownloadedBytes = _stmt.getLong(_columnIndexOfDownloadedBytes)
          val _tmpTotalBytes: Long
          _tmpTotalBytes = _stmt.getLong(_columnIndexOfTotalBytes)
          val _tmpSpeedBytesPerSec: Long
          _tmpSpeedBytesPerSec = _stmt.getLong(_columnIndexOfSpeedBytesPerSec)
          val _tmpErrorMessage: String?
          if (_stmt.isNull(_columnIndexOfErrorMessage)) {
            _tmpErrorMessage = null
          } else {
            _tmpErrorMessage = _stmt.getText(_columnIndexOfErrorMessage)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _result = DownloadEntity(_tmpId,_tmpUserId,_tmpContentId,_tmpContentTitle,_tmpPosterPath,_tmpEpisodeTitle,_tmpIsSoftSub,_tmpQuality,_tmpUrl,_tmpLocalFilePath,_tmpStatus,_tmpDownloadedBytes,_tmpTotalBytes,_tmpSpeedBytesPerSec,_tmpErrorMessage,_tmpCreatedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getDownloadByUrl(url: String): DownloadEntity? {
    // Finds a download by an equality match between url and the stored text.
    val _sql: String = "SELECT * FROM downloads WHERE url = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // url is bound as a parameter, so characters in it are compared literally rather than read
        // as SQL.
        _stmt.bindText(_argIndex, url)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
        val _columnIndexOfContentId: Int = getColumnIndexOrThrow(_stmt, "contentId")
        val _columnIndexOfContentTitle: Int = getColumnIndexOrThrow(_stmt, "contentTitle")
        val _columnIndexOfPosterPath: Int = getColumnIndexOrThrow(_stmt, "posterPath")
        val _columnIndexOfEpisodeTitle: Int = getColumnIndexOrThrow(_stmt, "episodeTitle")
        val _columnIndexOfIsSoftSub: Int = getColumnIndexOrThrow(_stmt, "isSoftSub")
        val _columnIndexOfQuality: Int = getColumnIndexOrThrow(_stmt, "quality")
        val _columnIndexOfUrl: Int = getColumnIndexOrThrow(_stmt, "url")
        val _columnIndexOfLocalFilePath: Int = getColumnIndexOrThrow(_stmt, "localFilePath")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfDownloadedBytes: Int = getColumnIndexOrThrow(_stmt, "downloadedBytes")
        val _columnIndexOfTotalBytes: Int = getColumnIndexOrThrow(_stmt, "totalBytes")
        val _columnIndexOfSpeedBytesPerSec: Int = getColumnIndexOrThrow(_stmt, "speedBytesPerSec")
        val _columnIndexOfErrorMessage: Int = getColumnIndexOrThrow(_stmt, "errorMessage")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: DownloadEntity?
        if (_stmt.step()) {
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpUserId: Int
          _tmpUserId = _stmt.getLong(_columnIndexOfUserId).toInt()
          val _tmpContentId: Int
          _tmpContentId = _stmt.getLong(_columnIndexOfContentId).toInt()
          val _tmpContentTitle: String
          _tmpContentTitle = _stmt.getText(_columnIndexOfContentTitle)
          val _tmpPosterPath: String
          _tmpPosterPath = _stmt.getText(_columnIndexOfPosterPath)
          val _tmpEpisodeTitle: String
          _tmpEpisodeTitle = _stmt.getText(_columnIndexOfEpisodeTitle)
          val _tmpIsSoftSub: Boolean
          val _tmp_isSoftSub: Int
          _tmp_isSoftSub = _stmt.getLong(_columnIndexOfIsSoftSub).toInt()
          _tmpIsSoftSub = _tmp_isSoftSub != 0
          val _tmpQuality: String
          _tmpQuality = _stmt.getText(_columnIndexOfQuality)
          val _tmpUrl: String
          _tmpUrl = _stmt.getText(_columnIndexOfUrl)
          val _tmpLocalFilePath: String
          _tmpLocalFilePath = _stmt.getText(_columnIndexOfLocalFilePath)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpDownloadedBytes: Long
          _tmpDownloadedBytes = _stmt.getLong(_columnIndexOfDownloadedBytes)
          val _tmpTotalBytes: Long
          _tmpTotalBytes = _stmt.getLong(_columnIndexOfTotalBytes)
          val _tmpSpeedBytesPerSec: Long
          _tmpSpeedBytesPerSec = _stmt.getLong(_columnIndexOfSpeedBytesPerSec)
          val _tmpErrorMessage: String?
          if (_stmt.isNull(_columnIndexOfErrorMessage)) {
            _tmpErrorMessage = null
          } else {
            _tmpErrorMessage = _stmt.getText(_columnIndexOfErrorMessage)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _result = DownloadEntity(_tmpId,_tmpUserId,_tmpContentId,_tmpContentTitle,_tmpPosterPath,_tmpEpisodeTitle,_tmpIsSoftSub,_tmpQuality,_tmpUrl,_tmpLocalFilePath,_tmpStatus,_tmpDownloadedBytes,_tmpTotalBytes,_tmpSpeedBytesPerSec,_tmpErrorMessage,_tmpCreatedAt)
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
   * Writes one entity in a writable transaction and returns the rowid SQLite reports, which is the
   * new key when id was 0; observers of both flows then query again.
   */
  public override suspend fun insertDownload(download: DownloadEntity): Long = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfDownloadEntity.insertAndReturnId(_connection, download)
  }

  /**
   * Inserts the whole list inside one transaction and returns one rowid per entity, in list order.
   * An exception partway through rolls the whole batch back, and an empty list inserts nothing.
   */
  public override suspend fun insertDownloads(downloads: List<DownloadEntity>): List<Long> = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfDownloadEntity.insertAndReturnIdsList(_connection, downloads)
  }

  /**
   * The affected row count from handle is dropped, so updating an id with no row fails silently;
   * the whole row is overwritten, not only its progress.
   */
  public override suspend fun updateDownload(download: DownloadEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfDownloadEntity.handle(_connection, download)
  }

  /**
   * Removes one row by id, and a missing id deletes nothing; use closes the statement even if step
   * throws.
   */
  public override suspend fun deleteDownloadById(id: Int): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM downloads WHERE id = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, id.toLong())
      // A single step runs the DELETE; its result is ignored because a DELETE returns no rows.
      _stmt.step()
    }
  }

  /**
   * Clears the table in one statement; both flows then emit empty lists.
   */
  public override suspend fun deleteAllDownloads(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM downloads"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.step()
    }
  }

  public override suspend fun getUncompletedDownloads(): List<DownloadEntity> {
    // Returns rows that are DOWNLOADING or PAUSED, oldest first. PENDING rows are left out here,
    // while getNextPendingDownloadAsc takes PENDING and PAUSED but not DOWNLOADING.
    val _sql: String = "SELECT * FROM downloads WHERE status = 'DOWNLOADING' OR status = 'PAUSED' ORDER BY createdAt ASC"
    // Runs once on a read-only connection and returns a snapshot list.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
        val _columnIndexOfContentId: Int = getColumnIndexOrThrow(_stmt, "contentId")
        val _columnIndexOfContentTitle: Int = getColumnIndexOrThrow(_stmt, "contentTitle")
        val _columnIndexOfPosterPath: Int = getColumnIndexOrThrow(_stmt, "posterPath")
        val _columnIndexOfEpisodeTitle: Int = getColumnIndexOrThrow(_stmt, "episodeTitle")
        val _columnIndexOfIsSoftSub: Int = getColumnIndexOrThrow(_stmt, "isSoftSub")
        val _columnIndexOfQuality: Int = getColumnIndexOrThrow(_stmt, "quality")
        val _columnIndexOfUrl: Int = getColumnIndexOrThrow(_stmt, "url")
        val _columnIndexOfLocalFilePath: Int = getColumnIndexOrThrow(_stmt, "localFilePath")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfDownloadedBytes: Int = getColumnIndexOrThrow(_stmt, "downloadedBytes")
        val _columnIndexOfTotalBytes: Int = getColumnIndexOrThrow(_stmt, "totalBytes")
        val _columnIndexOfSpeedBytesPerSec: Int = getColumnIndexOrThrow(_stmt, "speedBytesPerSec")
        val _columnIndexOfErrorMessage: Int = getColumnIndexOrThrow(_stmt, "errorMessage")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<DownloadEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: DownloadEntity
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpUserId: Int
          _tmpUserId = _stmt.getLong(_columnIndexOfUserId).toInt()
          val _tmpContentId: Int
          _tmpContentId = _stmt.getLong(_columnIndexOfContentId).toInt()
          val _tmpContentTitle: String
          _tmpContentTitle = _stmt.getText(_columnIndexOfContentTitle)
          val _tmpPosterPath: String
          _tmpPosterPath = _stmt.getText(_columnIndexOfPosterPath)
          val _tmpEpisodeTitle: String
          _tmpEpisodeTitle = _stmt.getText(_columnIndexOfEpisodeTitle)
          val _tmpIsSoftSub: Boolean
          val _tmp_isSoftSub: Int
          _tmp_isSoftSub = _stmt.getLong(_columnIndexOfIsSoftSub).toInt()
          _tmpIsSoftSub = _tmp_isSoftSub != 0
          val _tmpQuality: String
          _tmpQuality = _stmt.getText(_columnIndexOfQuality)
          val _tmpUrl: String
          _tmpUrl = _stmt.getText(_columnIndexOfUrl)
          val _tmpLocalFilePath: String
          _tmpLocalFilePath = _stmt.getText(_columnIndexOfLocalFilePath)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpDownloadedBytes: Long
          _tmpDownloadedBytes = _stmt.getLong(_columnIndexOfDownloadedBytes)
          val _tmpTotalBytes: Long
          _tmpTotalBytes = _stmt.getLong(_columnIndexOfTotalBytes)
          val _tmpSpeedBytesPerSec: Long
          _tmpSpeedBytesPerSec = _stmt.getLong(_columnIndexOfSpeedBytesPerSec)
          val _tmpErrorMessage: String?
          if (_stmt.isNull(_columnIndexOfErrorMessage)) {
            _tmpErrorMessage = null
          } else {
            _tmpErrorMessage = _stmt.getText(_columnIndexOfErrorMessage)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item = DownloadEntity(_tmpId,_tmpUserId,_tmpContentId,_tmpContentTitle,_tmpPosterPath,_tmpEpisodeTitle,_tmpIsSoftSub,_tmpQuality,_tmpUrl,_tmpLocalFilePath,_tmpStatus,_tmpDownloadedBytes,_tmpTotalBytes,_tmpSpeedBytesPerSec,_tmpErrorMessage,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun pauseAllUncompletedDownloads(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE downloads SET status = 'PAUSED' WHERE status = 'DOWNLOADING'"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.step()
    }
  }

  /**
   * Columns as in the table: downloadedBytes, totalBytes, speedBytesPerSec.
   */
  public override suspend fun updateProgress(id: Int, downloadedBytes: Long, totalBytes: Long, speedBytesPerSec: Long, status: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE downloads SET downloadedBytes = ?, totalBytes = ?, speedBytesPerSec = ?, status = ? WHERE id = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      // Placeholders are bound in the order they appear: 1 downloadedBytes, 2 totalBytes, 3
      // speedBytesPerSec, 4 status, 5 id.
      _stmt.bindLong(_argIndex, downloadedBytes)
      _argIndex = 2
      _stmt.bindLong(_argIndex, totalBytes)
      _argIndex = 3
      _stmt.bindLong(_argIndex, speedBytesPerSec)
      _argIndex = 4
      // status is free text; only the values the queries compare with, namely PENDING,
      // DOWNLOADING, PAUSED and COMPLETED, decide which reader picks the row up.
      _stmt.bindText(_argIndex, status)
      _argIndex = 5
      _stmt.bindLong(_argIndex, id.toLong())
      // A missing id updates nothing and raises no error.
      _stmt.step()
    }
  }

  /**
   * Changes only the status of one id and leaves byte counts and speed as they are; like
   * updateProgress, it makes both flows query again.
   */
  public override suspend fun updateStatus(id: Int, status: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE downloads SET status = ? WHERE id = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, status)
      _argIndex = 2
      _stmt.bindLong(_argIndex, id.toLong())
      _stmt.step()
    }
  }

  public override suspend fun getNextPendingDownloadAsc(): DownloadEntity? {
    // Picks the single oldest row that is PENDING or PAUSED. With rows at createdAt 30
    // DOWNLOADING, 50 PENDING and 100 PAUSED, the row at 50 comes back; null is returned when no
    // row matches.
    val _sql: String = "SELECT * FROM downloads WHERE status = 'PENDING' OR status = 'PAUSED' ORDER BY createdAt ASC LIMIT 1"
    // Read-only, one-shot and outside a transaction, so the row can change status right after it
    // is returned.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
        val _columnIndexOfContentId: Int = getColumnIndexOrThrow(_stmt, "contentId")
        val _columnIndexOfContentTitle: Int = getColumnIndexOrThrow(_stmt, "contentTitle")
        val _columnIndexOfPosterPath: Int = getColumnIndexOrThrow(_stmt, "posterPath")
        val _columnIndexOfEpisodeTitle: Int = getColumnIndexOrThrow(_stmt, "episodeTitle")
        val _columnIndexOfIsSoftSub: Int = getColumnIndexOrThrow(_stmt, "isSoftSub")
        val _columnIndexOfQuality: Int = getColumnIndexOrThrow(_stmt, "quality")
        val _columnIndexOfUrl: Int = getColumnIndexOrThrow(_stmt, "url")
        val _columnIndexOfLocalFilePath: Int = getColumnIndexOrThrow(_stmt, "localFilePath")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfDownloadedBytes: Int = getColumnIndexOrThrow(_stmt, "downloadedBytes")
        val _columnIndexOfTotalBytes: Int = getColumnIndexOrThrow(_stmt, "totalBytes")
        val _columnIndexOfSpeedBytesPerSec: Int = getColumnIndexOrThrow(_stmt, "speedBytesPerSec")
        val _columnIndexOfErrorMessage: Int = getColumnIndexOrThrow(_stmt, "errorMessage")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: DownloadEntity?
        if (_stmt.step()) {
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpUserId: Int
          _tmpUserId = _stmt.getLong(_columnIndexOfUserId).toInt()
          val _tmpContentId: Int
          _tmpContentId = _stmt.getLong(_columnIndexOfContentId).toInt()
          val _tmpContentTitle: String
          _tmpContentTitle = _stmt.getText(_columnIndexOfContentTitle)
          val _tmpPosterPath: String
          _tmpPosterPath = _stmt.getText(_columnIndexOfPosterPath)
          val _tmpEpisodeTitle: String
          _tmpEpisodeTitle = _stmt.getText(_columnIndexOfEpisodeTitle)
          val _tmpIsSoftSub: Boolean
          val _tmp_isSoftSub: Int
          _tmp_isSoftSub = _stmt.getLong(_columnIndexOfIsSoftSub).toInt()
          _tmpIsSoftSub = _tmp_isSoftSub != 0
          val _tmpQuality: String
          _tmpQuality = _stmt.getText(_columnIndexOfQuality)
          val _tmpUrl: String
          _tmpUrl = _stmt.getText(_columnIndexOfUrl)
          val _tmpLocalFilePath: String
          _tmpLocalFilePath = _stmt.getText(_columnIndexOfLocalFilePath)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpDownloadedBytes: Long
          _tmpDownloadedBytes = _stmt.getLong(_columnIndexOfDownloadedBytes)
          val _tmpTotalBytes: Long
          _tmpTotalBytes = _stmt.getLong(_columnIndexOfTotalBytes)
          val _tmpSpeedBytesPerSec: Long
          _tmpSpeedBytesPerSec = _stmt.getLong(_columnIndexOfSpeedBytesPerSec)
          val _tmpErrorMessage: String?
          if (_stmt.isNull(_columnIndexOfErrorMessage)) {
            _tmpErrorMessage = null
          } else {
            _tmpErrorMessage = _stmt.getText(_columnIndexOfErrorMessage)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _result = DownloadEntity(_tmpId,_tmpUserId,_tmpContentId,_tmpContentTitle,_tmpPosterPath,_tmpEpisodeTitle,_tmpIsSoftSub,_tmpQuality,_tmpUrl,_tmpLocalFilePath,_tmpStatus,_tmpDownloadedBytes,_tmpTotalBytes,_tmpSpeedBytesPerSec,_tmpErrorMessage,_tmpCreatedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun getUserDownloadsFlow(userId: Int): Flow<List<DownloadEntity>> {
    // The downloads of one user, newest createdAt first.
    val _sql: String = "SELECT * FROM downloads WHERE userId = ? ORDER BY createdAt DESC"
    // The flow watches the whole downloads table, so a write to another user's row also re-runs
    // this query, even though this user's result is unchanged.
    return createFlow(__db, false, arrayOf("downloads")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Each re-run binds the same userId captured by this call; watching another user needs a
        // new call to getUserDownloadsFlow.
        _stmt.bindLong(_argIndex, userId.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
        val _columnIndexOfContentId: Int = getColumnIndexOrThrow(_stmt, "contentId")
        val _columnIndexOfContentTitle: Int = getColumnIndexOrThrow(_stmt, "contentTitle")
        val _columnIndexOfPosterPath: Int = getColumnIndexOrThrow(_stmt, "posterPath")
        val _columnIndexOfEpisodeTitle: Int = getColumnIndexOrThrow(_stmt, "episodeTitle")
        val _columnIndexOfIsSoftSub: Int = getColumnIndexOrThrow(_stmt, "isSoftSub")
        val _columnIndexOfQuality: Int = getColumnIndexOrThrow(_stmt, "quality")
        val _columnIndexOfUrl: Int = getColumnIndexOrThrow(_stmt, "url")
        val _columnIndexOfLocalFilePath: Int = getColumnIndexOrThrow(_stmt, "localFilePath")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfDownloadedBytes: Int = getColumnIndexOrThrow(_stmt, "downloadedBytes")
        val _columnIndexOfTotalBytes: Int = getColumnIndexOrThrow(_stmt, "totalBytes")
        val _columnIndexOfSpeedBytesPerSec: Int = getColumnIndexOrThrow(_stmt, "speedBytesPerSec")
        val _columnIndexOfErrorMessage: Int = getColumnIndexOrThrow(_stmt, "errorMessage")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<DownloadEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: DownloadEntity
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpUserId: Int
          _tmpUserId = _stmt.getLong(_columnIndexOfUserId).toInt()
          val _tmpContentId: Int
          _tmpContentId = _stmt.getLong(_columnIndexOfContentId).toInt()
          val _tmpContentTitle: String
          _tmpContentTitle = _stmt.getText(_columnIndexOfContentTitle)
          val _tmpPosterPath: String
          _tmpPosterPath = _stmt.getText(_columnIndexOfPosterPath)
          val _tmpEpisodeTitle: String
          _tmpEpisodeTitle = _stmt.getText(_columnIndexOfEpisodeTitle)
          val _tmpIsSoftSub: Boolean
          val _tmp_isSoftSub: Int
          _tmp_isSoftSub = _stmt.getLong(_columnIndexOfIsSoftSub).toInt()
          _tmpIsSoftSub = _tmp_isSoftSub != 0
          val _tmpQuality: String
          _tmpQuality = _stmt.getText(_columnIndexOfQuality)
          val _tmpUrl: String
          _tmpUrl = _stmt.getText(_columnIndexOfUrl)
          val _tmpLocalFilePath: String
          _tmpLocalFilePath = _stmt.getText(_columnIndexOfLocalFilePath)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpDownloadedBytes: Long
          _tmpDownloadedBytes = _stmt.getLong(_columnIndexOfDownloadedBytes)
          val _tmpTotalBytes: Long
          _tmpTotalBytes = _stmt.getLong(_columnIndexOfTotalBytes)
          val _tmpSpeedBytesPerSec: Long
          _tmpSpeedBytesPerSec = _stmt.getLong(_columnIndexOfSpeedBytesPerSec)
          val _tmpErrorMessage: String?
          if (_stmt.isNull(_columnIndexOfErrorMessage)) {
            _tmpErrorMessage = null
          } else {
            _tmpErrorMessage = _stmt.getText(_columnIndexOfErrorMessage)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item = DownloadEntity(_tmpId,_tmpUserId,_tmpContentId,_tmpContentTitle,_tmpPosterPath,_tmpEpisodeTitle,_tmpIsSoftSub,_tmpQuality,_tmpUrl,_tmpLocalFilePath,_tmpStatus,_tmpDownloadedBytes,_tmpTotalBytes,_tmpSpeedBytesPerSec,_tmpErrorMessage,_tmpCreatedAt)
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
     * Empty because every column maps to a plain SQLite integer or text value, and isSoftSub is
     * converted inline, so no type converter is needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
