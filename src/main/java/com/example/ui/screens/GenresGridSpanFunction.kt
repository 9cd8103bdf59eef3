/*
 * Turns an item-based span lambda into the index-based form that lazy grids call.
 */
package com.example.ui.screens

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

private class GenresGridSpanFunction(
  private val span: (LazyGridItemSpanScope, Any) -> GridItemSpan,
  private val items: List<Any>,
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
  /**
   * Passes the scope and the item at index to the span lambda.
   */
  override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
    span(scope, items.get(index))
}
