/*
 * Declares Room access to the genres table. It supports insert that replaces on key conflict,
 * update, delete by id, and a Flow of all genres sorted by name ignoring case, which re-emits when
 * the table changes.
 */
package com.example.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface GenreDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertGenre(genre: GenreEntity): Long

    @Query("SELECT * FROM genres ORDER BY name COLLATE NOCASE ASC")
    fun getAllGenresFlow(): Flow<List<GenreEntity>>

    @Update
    suspend fun updateGenre(genre: GenreEntity)

    @Query("DELETE FROM genres WHERE id = :id")
    suspend fun deleteGenreById(id: Int)
}
