/*
 * Shows a centred loading state, with a 40dp progress spinner above the caller's message, stacked
 * in a full-width column with 16dp between them. Both colours come from AppTheme.colors, so the
 * section follows whichever palette LocalAppColors provides. The test tag lets UI tests find the
 * section while it is on screen.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.AppTheme

/**
 * Spinner with [message], shown in place of results while a search or filter loads.
 */
@Composable
fun SearchLoadingSection(message: String) {
    // The palette is read once here and shared by the spinner and the text.
    val colors = AppTheme.colors
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = 48.dp, horizontal = 24.dp).testTag("search_loading"),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        CircularProgressIndicator(modifier = Modifier.size(40.dp), color = colors.primary)
        // Centred alignment keeps long messages centred under the spinner when they wrap.
        Text(text = message, color = colors.textSecondary, fontSize = 13.sp, textAlign = TextAlign.Center)
    }
}
