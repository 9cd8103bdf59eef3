/*
 * Holds reusable lazy-list item lambdas for the search loading and empty-result states, each
 * created once as an object field.
 */
package com.example.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal object AdvancedSearchScreenSingletons {
    internal val searchLoadingItem: @Composable LazyItemScope.() -> Unit = {
        SearchLoadingSection("در حال جستجو و دریافت اطلاعات...")
    }

    internal val emptyResultsItem: @Composable LazyItemScope.() -> Unit = {
        EmptySearchResultsSection()
    }
}
