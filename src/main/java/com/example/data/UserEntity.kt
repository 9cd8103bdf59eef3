/*
 * Room row for the users table; an id of 0 lets SQLite assign the next key on insert.
 */
package com.example.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "users")
data class UserEntity(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val username: String,
    val password: String,
    val isSubscribed: Boolean = false,
    val subscriptionDaysRemaining: Int = 0,
    val isAdmin: Boolean = false
)
