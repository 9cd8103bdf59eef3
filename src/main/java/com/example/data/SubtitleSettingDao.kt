package com.example.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface SubtitleSettingDao {
    /**
     * Settings live in a single row with id 1, and the Flow emits null until that row is inserted.
     */
    @Query("SELECT * FROM subtitle_settings WHERE id = 1")
    fun getSettingsFlow(): Flow<SubtitleSettingEntity?>

    @Query("SELECT * FROM subtitle_settings WHERE id = 1")
    suspend fun getSettings(): SubtitleSettingEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)

    suspend fun insertSettings(settings: SubtitleSettingEntity)
}
