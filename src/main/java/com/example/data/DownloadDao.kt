/*
 * Room DAO for the "downloads" table, where the status text (PENDING, DOWNLOADING, PAUSED,
 * COMPLETED) picks the rows for queue and list queries. Flow methods re-emit whenever the table
 * changes, while suspend methods read once. Inserts replace any row with a conflicting key.
 */
package com.example.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface DownloadDao {
    /**
     * Newest first, across all users and statuses.
     */
    @Query("SELECT * FROM downloads ORDER BY startTime DESC")
    fun getAllDownloadsFlow(): Flow<List<DownloadEntity>>

    @Query("SELECT * FROM downloads WHERE status = 'COMPLETED' ORDER BY startTime DESC")
    suspend fun getAllCompletedDownloads(): List<DownloadEntity>

    @Query("SELECT * FROM downloads WHERE contentId = :contentId AND status = 'COMPLETED'")
    suspend fun getCompletedDownloadsForContent(contentId: Int): List<DownloadEntity>

    @Query("SELECT * FROM downloads WHERE id = :id")
    suspend fun getDownloadById(id: Int): DownloadEntity?

    @Query("SELECT * FROM downloads WHERE url = :url")
    suspend fun getDownloadByUrl(url: String): DownloadEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertDownload(download: DownloadEntity): Long

    /**
     * Returns one row id for each inserted item.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertDownloads(downloads: List<DownloadEntity>): List<Long>

    /**
     * Room matches the row by its primary key and changes nothing if no row has that key.
     */
    @Update
    suspend fun updateDownload(download: DownloadEntity)

    @Query("DELETE FROM downloads WHERE id = :id")
    suspend fun deleteDownloadById(id: Int)

    @Query("DELETE FROM downloads")
    suspend fun deleteAllDownloads()

    /**
     * Ordered oldest first, so a resume loop restarts downloads in the order they were started.
     */
    @Query("SELECT * FROM downloads WHERE status = 'DOWNLOADING' OR status = 'PAUSED' ORDER BY startTime ASC")
    suspend fun getUncompletedDownloads(): List<DownloadEntity>

    /**
     * Rows paused here still appear in getUncompletedDownloads and getNextPendingDownloadAsc,
     * because both of those queries include PAUSED.
     */
    @Query("UPDATE downloads SET status = 'PAUSED' WHERE status = 'DOWNLOADING'")
    suspend fun pauseAllUncompletedDownloads()

    /**
     * Writes all four columns in one statement, so callers must pass the current status even when
     * only the progress numbers change.
     */
    @Query("UPDATE downloads SET downloadedSize = :downloadedBytes, totalSize = :totalBytes, speed = :speedBytesPerSec, status = :status WHERE id = :id")
    suspend fun updateProgress(id: Int, downloadedBytes: Long, totalBytes: Long, speedBytesPerSec: Long, status: String)

    @Query("UPDATE downloads SET status = :status WHERE id = :id")
    suspend fun updateStatus(id: Int, status: String)

    /**
     * Takes the oldest PENDING or PAUSED row, with LIMIT 1 returning null when none is left.
     */
    @Query("SELECT * FROM downloads WHERE status = 'PENDING' OR status = 'PAUSED' ORDER BY startTime ASC LIMIT 1")
    suspend fun getNextPendingDownloadAsc(): DownloadEntity?

    @Query("SELECT * FROM downloads WHERE userId = :userId ORDER BY startTime DESC")
    fun getUserDownloadsFlow(userId: Int): Flow<List<DownloadEntity>>
}
