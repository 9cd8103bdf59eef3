/*
 * Shows a pull-to-refresh feed of suggested posts built from the view model's state flows: a
 * header, one card per post, a pagination bar and a bottom spacer. Refresh, page changes, saving,
 * theme switching, avatar taps and card taps all go to the view model, and the screen redraws when
 * its flows emit new values.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.example.ui.AppViewModel
import com.example.ui.Screen

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SuggestedScreen(viewModel: AppViewModel, modifier: Modifier = Modifier) {
    // Reading each delegated value makes this screen redraw whenever that flow emits.
    val suggestedContents by viewModel.suggestedContents.collectAsState()
    val currentUser by viewModel.currentUser.collectAsState()
    val isSuggestedLoading by viewModel.isSuggestedLoading.collectAsState()
    val suggestedPage by viewModel.suggestedPage.collectAsState()
    val suggestedTotalPages by viewModel.suggestedTotalPages.collectAsState()
    val favoriteContentIds by viewModel.favoriteContentIds.collectAsState()
    val themeMode by viewModel.themeMode.collectAsState()

    // The first visit loads the page shown; later visits keep the list already loaded.
    LaunchedEffect(Unit) {
        // The values are read when the effect first runs, and the loading check stops a second
        // request from starting while a fetch is already running.
        if (suggestedContents.isEmpty() && !isSuggestedLoading) viewModel.fetchSuggestedPage(suggestedPage)
    }

    // The spinner uses the same loading flag as page fetches, so it also shows while a page button
    // loads, and a refresh fetches the current page again rather than going back to the first.
    PullToRefreshBox(
        isRefreshing = isSuggestedLoading,
        onRefresh = { viewModel.fetchSuggestedPage(suggestedPage) },
        modifier = modifier.fillMaxSize()
    ) {
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Transparent),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            item {
                HeaderSection(
                    currentUser = currentUser,
                    isSuggestedLoading = isSuggestedLoading,
                    themeMode = themeMode,
                    onToggleTheme = { viewModel.toggleThemeMode() },
                    onAvatarClick = { viewModel.navigateTo(Screen.Profile) }
                )
            }

            // Each card checks whether its id is in favoriteContentIds, so any change to that set
            // redraws the cards with the new saved state.
            items(suggestedContents) { item ->
                PostFeedCard(
                    content = item,
                    onClick = { viewModel.selectContent(item.id) },
                    isSaved = favoriteContentIds.contains(item.id),
                    onToggleSave = { viewModel.toggleWishlist(item.id, item) }
                )
            }

            item {
                // The bar shows suggestedPage from the view model, so it moves to the new page
                // only after the view model updates that value.
                PaginationBar(
                    currentPage = suggestedPage,
                    totalPages = suggestedTotalPages,
                    isLoading = isSuggestedLoading,
                    onPageChange = { page -> viewModel.fetchSuggestedPage(page) }
                )
            }

            item {
                // Adds 32dp on top of the 16dp item spacing, so the pagination bar is not at the
                // very bottom edge.
                Spacer(modifier = Modifier.height(32.dp))
            }
        }
    }
}
