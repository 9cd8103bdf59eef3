/*
 * Routes the wishlist stream to the given user. A null user yields one empty list; otherwise every
 * emission of that user's repository wishlist flow is forwarded.
 */
package com.example.ui

import com.example.data.UserEntity
import com.example.data.WishlistEntity
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

class UserWishlistFlatMap(
    private val model: AppViewModel
) {
    suspend operator fun invoke(collector: FlowCollector<List<WishlistEntity>>, user: UserEntity?): Unit {
        when (user) {
            null -> {
                collector.emitAll(flowOf(emptyList<WishlistEntity>()))
            }
            else -> {
                // emitAll suspends until the repository flow completes.
                collector.emitAll(
                    model.repository.getUserWishlistFlow(user.id)
                )
            }
        }
    }
}
