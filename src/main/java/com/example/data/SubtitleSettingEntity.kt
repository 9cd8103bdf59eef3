package com.example.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Colors are hex strings, the background one with an alpha byte; the fixed id keeps one row.
 */
@Entity(tableName = "subtitle_settings")
data class SubtitleSettingEntity(
    @PrimaryKey val id: Int = 1, // Only one row for app-wide user settings
    val fontSize: Float = 16f,
    val fontColor: String = "#FFFFFF", // e.g. white text
    val fontFamily: String = "IRANSans",
    val backgroundColor: String = "#99000000", // black with 60% alpha
    val paddingBottom: Int = 16,
    val borderStyle: String = "NONE",
    val borderColor: String = "#000000"
)
