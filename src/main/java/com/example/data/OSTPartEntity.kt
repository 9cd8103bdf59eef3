/*
 * One ost_parts row that holds a title, an artist and a url, tied to content by contentId, the
 * column the DAO filters and deletes by.
 */
package com.example.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "ost_parts")
data class OSTPartEntity(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    @ColumnInfo(name = "content_id") val contentId: Int,
    @ColumnInfo(name = "title") val title: String,
    @ColumnInfo(name = "artist") val artist: String,
    @ColumnInfo(name = "url") val url: String
)
