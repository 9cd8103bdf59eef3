package com.example.ui.components

import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import androidx.media3.ui.PlayerView

/** The first TextureView found depth-first under [view], or null. */
internal fun findTextureView(view: PlayerView?): TextureView? = searchTextureView(view)

@JvmName("findTextureViewOf")
internal fun PlayerView?.findTextureView(): TextureView? = searchTextureView(this)

internal fun searchTextureView(view: View?): TextureView? {
    if (view is TextureView) return view
    if (view is ViewGroup) {
        for (i in 0 until view.childCount) {
            searchTextureView(view.getChildAt(i))?.let { return it }
        }
    }
    return null
}
