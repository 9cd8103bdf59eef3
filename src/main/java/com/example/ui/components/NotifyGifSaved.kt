/*
 * Saves a GIF file to the gallery; only on success does it set the saved flag and show a short
 * toast, otherwise nothing changes.
 */
package com.example.ui.components

import android.content.Context
import android.widget.Toast
import com.example.utils.GifMaker
import java.io.File

internal suspend fun notifyGifSaved(
    context: Context,
    file: File,
    isSavedToGallery: androidx.compose.runtime.MutableState<Boolean>
) {
    val saved = GifMaker.saveGifToGallery(context, file)
    if (saved) {
        isSavedToGallery.value = true
        Toast.makeText(context, "در گالری ذخیره شد", Toast.LENGTH_SHORT).show()
    }
}
