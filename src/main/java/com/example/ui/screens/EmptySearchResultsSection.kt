/*
 * Draws a full-width column of a muted search-off icon, a bold heading and a centred hint, spaced
 * 10dp apart, with every colour read from AppTheme. The "search_empty" test tag lets UI tests find
 * this section.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SearchOff
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.AppTheme

/**
 * Shown when a search or filter finished with no result.
 */
@Composable
fun EmptySearchResultsSection() {
    // AppTheme.colors is read once here and reused by all three children below.
    val colors = AppTheme.colors
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = 48.dp, horizontal = 24.dp).testTag("search_empty"),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // The null description makes screen readers skip the icon, so the heading below has to
        // carry the meaning.
        Icon(Icons.Filled.SearchOff, contentDescription = null, tint = colors.textMuted, modifier = Modifier.size(48.dp))
        Text("نتیجه\u200cای یافت نشد", color = colors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        // Only this hint sets TextAlign.Center, so if it wraps, each of its lines stays centred
        // under the icon.
        Text(
            "عبارت دیگری را امتحان کنید یا فیلترها را تغییر دهید.",
            color = colors.textMuted,
            fontSize = 12.sp,
            textAlign = TextAlign.Center
        )
    }
}
