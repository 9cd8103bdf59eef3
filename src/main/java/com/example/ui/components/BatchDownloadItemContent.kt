/*
 * Draws one selectable quality chip for a lazy list row, reading and writing a shared selection
 * state. The chip compares its label with the state's current value to choose gradient or flat
 * colors. A tap writes its own label back, so every chip reading the same state restyles on the
 * next recomposition.
 */
package com.example.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.AppColors

private class BatchDownloadItemContent(
    private val items: List<String>,
    private val colors: AppColors,
    private val selectedQuality: MutableState<String>,
) {

    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // The index must fall within items, or the list lookup throws.
        val quality = items[index]
            // This is plain string equality, so duplicate labels in items all show as selected
            // together.
            val isSelected = quality == selectedQuality.value

            Box(
                contentAlignment = Alignment.Center,
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .background(
                        if (isSelected) Brush.linearGradient(listOf(colors.primary, colors.secondary))
                        else SolidColor(colors.chipBackground),
                    )
                    .border(1.dp, if (isSelected) Color.Transparent else colors.cardBorder, RoundedCornerShape(8.dp))
                    .clickable { selectedQuality.value = quality }
                    .padding(horizontal = 10.dp, vertical = 5.dp),
            ) {
                // Long labels stay on one line and end in an ellipsis.
                Text(
                    text = quality,
                    color = if (isSelected) Color.White else colors.textSecondary,
                    fontSize = 11.sp,
                    fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
    }
}
