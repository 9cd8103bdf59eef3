/*
 * Draws one selectable chip for a list index: the (value, label) pair at that index is compared
 * with the shared selectedValueState to pick fill, border and text styles. A click writes that
 * value back into the state, which recomposes every chip that reads it.
 */
package com.example.ui.screens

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
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.AppColors

/**
 * Each item is a (value, label) pair. A chip is selected when its value equals selectedValueState,
 * so items that share a value highlight together.
 */
class AdvancedTabItemContent(
    private val items: List<Pair<String, String>>,
    private val colors: AppColors,
    private val selectedValueState: MutableState<String>
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        val value = item.first
        val label = item.second
        // Reading the state here makes this chip recompose on selection changes; with items
        // ("a","Low"), ("a","Min"), ("b","High") and state "a", the first two render selected.
        val selected = selectedValueState.value == value
        // Keyed on value, so the same action object survives recomposition and is rebuilt only
        // when the chip's value changes.
        val onClick = remember(value) { SelectChipValueAction(value, selectedValueState) }
        // Clip comes before background and clickable so the fill and ripple stay inside the
        // rounded shape, and padding last keeps the spacing inside the click area.
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(12.dp))
                .background(if (selected) colors.primary.copy(alpha = 0.18f) else colors.chipBackground)
                .border(
                    width = 1.dp,
                    color = if (selected) colors.primary else colors.cardBorder,
                    shape = RoundedCornerShape(12.dp)
                )
                .clickable(onClick = onClick)
                .padding(horizontal = 14.dp, vertical = 8.dp)
        ) {
            Text(
                text       = label,
                color      = if (selected) colors.primary else colors.textSecondary,
                fontSize   = 12.sp,
                fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal
            )
        }
    }
}
