package com.example.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

// Placeholder item shown while trending content is loading.
object TrendingByCountrySectionLambdas {
    /**
     * The Int item index is ignored, so every loading slot shows the same skeleton card.
     */
    internal val skeletonItem: @Composable LazyItemScope.(Int) -> Unit = {
        TrendingSkeletonCard()
    }
}
