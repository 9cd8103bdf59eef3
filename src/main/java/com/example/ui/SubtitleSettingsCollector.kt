/*
 * Receives subtitle settings emitted from a flow and publishes them to the view model. A null
 * emission is replaced by default settings, which are saved before being published. Otherwise the
 * BOX_BORDER style becomes NONE and any border color other than black or white becomes black. The
 * settings are saved only when a correction was made.
 */
package com.example.ui

import com.example.data.SubtitleSettingEntity
import kotlinx.coroutines.flow.FlowCollector

class SubtitleSettingsCollector(
    private val model: AppViewModel
) : FlowCollector<SubtitleSettingEntity?> {
    override suspend fun emit(value: SubtitleSettingEntity?) {
        if (value != null) {
            val hasForcedBoxBorder = value.borderStyle == "BOX_BORDER"
            // This is an exact string match, so a lowercase "#ffffff" counts as unsupported and is
            // replaced with "#000000".
            val hasInvalidBorderColor = value.borderColor !in listOf("#000000", "#FFFFFF")
            
            // Replace the BOX_BORDER style and unsupported border colors, then persist the corrected settings
            val corrected = if (hasForcedBoxBorder || hasInvalidBorderColor) {
                val correctedBorderStyle = if (value.borderStyle == "BOX_BORDER") "NONE" else value.borderStyle
                val correctedBorderColor = if (value.borderColor in listOf("#000000", "#FFFFFF")) value.borderColor else "#000000"
                
                val fixedValue = value.copy(
                    borderStyle = correctedBorderStyle,
                    borderColor = correctedBorderColor
                )
                model.repository.saveSubtitleSettings(fixedValue)
                fixedValue
            } else {
                value
            }
            // Publishing happens after any save, so the state only ever holds the corrected copy.
            model._subtitleSettings.value = corrected
        } else {
            val defaultSettings = SubtitleSettingEntity()
            model.repository.saveSubtitleSettings(defaultSettings)
            model._subtitleSettings.value = defaultSettings
        }
    }
}
