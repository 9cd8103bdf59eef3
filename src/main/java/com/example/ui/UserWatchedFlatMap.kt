/*
 * Builds a user's watch history by combining their playback progress with all content and emits it
 * to the collector.
 */
package com.example.ui

import com.example.data.UserEntity
import com.example.data.WatchedItemUI
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll

class UserWatchedFlatMap(private val viewModel: AppViewModel) {
    suspend operator fun invoke(collector: FlowCollector<List<WatchedItemUI>>, user: UserEntity?) {
        val userId = user?.id ?: 0
        // Whenever either flow emits, the combiner reruns on the latest pair of values, and a null
        // user uses id 0.
        val combined = combine(
            viewModel.repository.getUserPlaybackProgressFlow(userId),
            viewModel.repository.allContent,
            RecentWatchedCombiner(viewModel)::combine
        )
        collector.emitAll(combined)
    }
}
