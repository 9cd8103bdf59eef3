/*
 * Room DAO for per-user wishlist rows: a live or one-shot list, insert-or-replace, and removal by
 * user and content.
 */
package com.example.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface WishlistDao {
    /**
     * The flow emits a fresh list after each write to wishlists, and addedAt DESC puts the newest
     * entries first.
     */
    @Query("SELECT * FROM wishlists WHERE userId = :userId ORDER BY addedAt DESC")
    fun getUserWishlistFlow(userId: Int): Flow<List<WishlistEntity>>

    @Query("SELECT * FROM wishlists WHERE userId = :userId ORDER BY addedAt DESC")
    suspend fun getUserWishlist(userId: Int): List<WishlistEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertWishlist(wishlist: WishlistEntity): Long

    /**
     * Deletes every row matching both ids; if none match, the table is unchanged.
     */
    @Query("DELETE FROM wishlists WHERE userId = :userId AND contentId = :contentId")
    suspend fun removeWishlist(userId: Int, contentId: Int)
}
