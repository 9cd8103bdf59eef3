package com.example.ui.components

import android.content.Context
import android.view.LayoutInflater
import android.view.TextureView
import android.view.View
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.example.R

/**
 * The video surface for [exoPlayer]: the PlayerView of R.layout.player_texture_view (no built-in
 * controller or subtitle view; the screens draw their own). Where PlayerView cannot be built
 * (it inflates media3-ui's own layouts, which a host without the library resources lacks), a bare
 * TextureView takes its place.
 */
internal fun createPlayerSurface(context: Context, exoPlayer: ExoPlayer): View {
    val view: View = try {
        (LayoutInflater.from(context).inflate(R.layout.player_texture_view, null) as PlayerView).apply {
            useController = false
            subtitleView?.visibility = View.GONE
        }
    } catch (e: Exception) {
        TextureView(context)
    }
    attachPlayerSurface(view, exoPlayer)
    return view
}

/** Points the player's video output at [view] again (e.g. after a preview took it over). */
internal fun attachPlayerSurface(view: View, exoPlayer: ExoPlayer) {
    if (view is PlayerView) {
        view.player = null
        view.player = exoPlayer
    } else if (view is TextureView) {
        exoPlayer.setVideoTextureView(view)
    }
}
