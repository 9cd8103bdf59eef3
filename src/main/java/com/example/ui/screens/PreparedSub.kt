/*
 * A subtitle source with its MIME type, display label and language data.
 */
package com.example.ui.screens

import android.net.Uri

data class PreparedSub(
    val uri: Uri,
    val mimeType: String,
    val isEnglish: Boolean,
    val label: String,
    val languageCode: String
)
