/*
 * Renders one sub-filter chip of a lazy row by index. Tapping a chip writes its string into the
 * shared selectedSubFilter state, and every chip whose text matches that state draws highlighted.
 */
package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.example.ui.theme.AppColors

internal class GenresChipItemContent(
  private val items: List<String>,
  private val colors: AppColors,
  private val selectedSubFilter: MutableState<String>,
) {
  @Composable
  fun invoke(itemScope: LazyItemScope, index: Int) {
    val subFilter = items.get(index)
    // Selection is by string equality, so chips with duplicate labels highlight together.
    val isSelected = selectedSubFilter.value == subFilter
    Surface(
      modifier =
        Modifier.clip(RoundedCornerShape(8.dp)).clickable(
          onClick = remember(subFilter) { SubFilterClickAction(subFilter, selectedSubFilter) }
        ),
      shape = RoundedCornerShape(8.dp),
      color =
        if (isSelected) colors.secondary.copy(alpha = 0.2f)
        else colors.chipBackground.copy(alpha = 0.6f),
      border =
        BorderStroke(
          1.dp,
          if (isSelected) colors.secondary else colors.cardBorder.copy(alpha = 0.5f),
        ),
      content = SubFilterChipContent(isSelected, colors, subFilter),
    )
  }
}
