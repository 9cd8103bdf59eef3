/*
 * Renders a small download icon as a composable function object, usable wherever a composable
 * lambda is expected.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.ui.theme.AppColors

internal class OstDownloadIcon(private val colors: AppColors) : @Composable () -> Unit {
    @Composable override fun invoke() {
        // The string argument is the icon's accessibility content description, and the tint comes
        // from the injected colors.
        Icon(Icons.Filled.Download, "ذخیره فایل mp3 در گوشی", Modifier.size(16.dp), colors.primary)
    }
}
