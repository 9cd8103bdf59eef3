/*
 * A function object that, when invoked, asks the view model to save this one track to the device
 * using the given context.
 */
package com.example.ui.screens

import android.content.Context
import com.example.ui.AppViewModel
import com.example.ui.OSTTrack

internal class OstTrackDownloadAction(
    private val viewModel: AppViewModel,
    private val context: Context,
    private val track: OSTTrack
) : () -> Unit {
    override fun invoke() = download()
    private fun download() { viewModel.downloadSingleTrackToDevice(context, track) }
}
