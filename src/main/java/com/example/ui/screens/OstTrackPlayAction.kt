/*
 * A function object that, when invoked, asks the view model to play the track at the stored index.
 */
package com.example.ui.screens

import com.example.ui.AppViewModel

internal class OstTrackPlayAction(
    private val viewModel: AppViewModel,
    private val index: Int
) : () -> Unit {
    override fun invoke() = play()
    private fun play() { viewModel.playOstTrack(index) }
}
