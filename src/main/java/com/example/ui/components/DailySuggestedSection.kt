package com.example.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.ContentEntity
import com.example.ui.AppViewModel
import com.example.ui.CommentItem
import com.example.ui.screens.PosterImage
import com.example.ui.theme.AppTheme
import kotlinx.coroutines.delay

/**
 * The daily pick: backdrop with the "featured" badge, title and synopsis, a "view and download"
 * button that opens the title, and a pager of its top comments that turns every few seconds.
 * A tap on a comment opens the title on its comments tab with that comment highlighted.
 */
@Composable
fun DailySuggestedSection(viewModel: AppViewModel, post: ContentEntity) {
    val colors = AppTheme.colors
    val topComments by viewModel.dailySuggestedTopComments.collectAsState()
    val isCommentsLoading by viewModel.isDailySuggestedCommentsLoading.collectAsState()
    Card(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp).testTag("daily_suggested_section"),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = colors.cardBackground),
        border = BorderStroke(1.dp, colors.cardBorder)
    ) {
        Box(modifier = Modifier.fillMaxWidth().height(220.dp)) {
            PosterImage(url = post.backdropPath.ifBlank { post.posterPath }, title = post.title, modifier = Modifier.fillMaxSize())
            Box(
                modifier = Modifier.fillMaxSize().background(
                    Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.9f)))
                )
            )
            Column(modifier = Modifier.align(Alignment.BottomStart).padding(14.dp)) {
                Surface(
                    shape = RoundedCornerShape(4.dp),
                    color = Color(0xFFFFB300).copy(alpha = 0.18f),
                    border = BorderStroke(0.5.dp, Color(0xFFFFB300)),
                    content = DailySuggestedSectionLambdas.featuredBadgeLabel
                )
                Spacer(Modifier.height(6.dp))
                Text(
                    text = post.title,
                    color = Color.White,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Black,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                if (post.synopsis.isNotBlank()) {
                    Text(
                        text = post.synopsis,
                        color = Color.LightGray,
                        fontSize = 11.sp,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                Spacer(Modifier.height(8.dp))
                Button(
                    onClick = { viewModel.selectContent(post.id) },
                    colors = ButtonDefaults.buttonColors(containerColor = colors.primary, contentColor = Color.White),
                    modifier = Modifier.testTag("daily_suggested_open"),
                    content = DailySuggestedSectionLambdas.openButtonLabel
                )
            }
        }
        if (isCommentsLoading && topComments.isEmpty()) {
            Box(modifier = Modifier.fillMaxWidth().padding(12.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(modifier = Modifier.size(20.dp), color = colors.primary, strokeWidth = 2.dp)
            }
        } else if (topComments.isNotEmpty()) {
            val pagerState = rememberPagerState(pageCount = { topComments.size })
            // Turns to the next comment every five seconds and wraps around after the last one.
            LaunchedEffect(topComments.size) {
                while (topComments.size > 1) {
                    delay(5000)
                    animateToPage(pagerState, (pagerState.currentPage + 1) % topComments.size)
                }
            }
            HorizontalPager(
                state = pagerState,
                modifier = Modifier.fillMaxWidth().testTag("daily_suggested_comments")
            ) { page ->
                DailyCommentPage(topComments[page]) { viewModel.selectContent(post.id, 2, topComments[page].id) }
            }
        }
    }
}

@Composable
private fun DailyCommentPage(comment: CommentItem, onClick: () -> Unit) {
    val colors = AppTheme.colors
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onClick() }
            .padding(horizontal = 14.dp, vertical = 10.dp)
            .testTag("daily_comment_${comment.id}")
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(comment.authorName, color = colors.textPrimary, fontSize = 12.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            Icon(Icons.Filled.Favorite, contentDescription = null, tint = colors.primary, modifier = Modifier.size(12.dp))
            Text(comment.likesCount.toString(), color = colors.textMuted, fontSize = 11.sp)
        }
        Text(
            text = comment.content,
            color = colors.textSecondary,
            fontSize = 12.sp,
            maxLines = 3,
            overflow = TextOverflow.Ellipsis,
            lineHeight = 18.sp
        )
    }
}
