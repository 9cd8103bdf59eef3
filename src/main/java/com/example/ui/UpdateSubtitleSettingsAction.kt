/*
 * Saves the chosen subtitle style through the repository, then publishes it to the subtitle
 * settings state.
 */
package com.example.ui

import com.example.data.SubtitleSettingEntity

internal suspend fun AppViewModel.updateSubtitleSettingsAction(
    fontSize: Float,
    fontColor: String,
    fontFamily: String,
    backgroundColor: String,
    paddingBottom: Int,
    borderStyle: String,
    borderColor: String
) {
    // The id is fixed at 1, so every save carries the same id.
    val updated = SubtitleSettingEntity(
        1,
        fontSize,
        fontColor,
        fontFamily,
        backgroundColor,
        paddingBottom,
        borderStyle,
        borderColor
    )
    repository.saveSubtitleSettings(updated)
    // State changes only after the save returns, so a save that throws leaves observers with the
    // old values.
    _subtitleSettings.value = updated
}
