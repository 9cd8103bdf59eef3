/*
 * Switches the collector onto the given user's playback-progress flow and emits every list that
 * flow produces.
 */
package com.example.ui

import com.example.data.PlaybackProgressEntity
import com.example.data.UserEntity
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

class UserProgressFlatMap(private val viewModel: AppViewModel) {
    suspend operator fun invoke(collector: FlowCollector<List<PlaybackProgressEntity>>, user: UserEntity?) {
        // A null user falls back to id 0.
        val progressFlow = viewModel.repository.getUserPlaybackProgressFlow(user?.id ?: 0)
        collector.emitAll(progressFlow)
    }
}
