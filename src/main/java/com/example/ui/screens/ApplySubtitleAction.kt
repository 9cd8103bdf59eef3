/*
 * Click callback for one extracted subtitle: it passes that item to the apply function, then hides
 * the zip subtitle picker by clearing its flag.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState
import com.example.utils.SubtitleManager

internal class ApplySubtitleAction(
    private val subItem: SubtitleManager.ExtractedSubtitle,
    private val applyManualSubtitle: (SubtitleManager.ExtractedSubtitle) -> Unit,
    private val showZipSubtitlePickerDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        applyManualSubtitle(subItem)
        showZipSubtitlePickerDialog.value = false
    }
}
