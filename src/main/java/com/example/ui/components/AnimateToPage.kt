/*
 * Suspends while the given pager animates its scroll to the target page.
 */
package com.example.ui.components

import androidx.compose.foundation.pager.PagerState

internal suspend fun animateToPage(pagerState: PagerState, target: Int) {
    pagerState.animateScrollToPage(target)
}
