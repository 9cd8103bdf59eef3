/*
 * Picks one of three ways to show a poster and applies the caller's modifier in every case, so
 * size and clipping stay the same. Only three exact names, compared after trimming, map to bundled
 * drawables. A blank value shows the title on a block in the chip color, and any other value goes
 * to AsyncImage as an image URL.
 */
package com.example.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.example.R
import com.example.ui.theme.AppTheme

/**
 * Poster of a title. [url] is either an image URL or the name of one of the bundled fallback
 * drawables; a blank value shows the title on a plain block instead.
 */
@Composable
fun PosterImage(url: String, title: String, modifier: Modifier = Modifier) {
    // Trimming lets " img_hero_banner " still match. The AsyncImage branch, however, receives the
    // untrimmed url.
    val drawableId = when (url.trim()) {
        "img_poster_k_romance" -> R.drawable.img_poster_k_romance
        "img_poster_k_thriller" -> R.drawable.img_poster_k_thriller
        "img_hero_banner" -> R.drawable.img_hero_banner
        else -> null
    }
    when {
        drawableId != null -> Image(
            painter = painterResource(id = drawableId),
            contentDescription = title,
            modifier = modifier,
            contentScale = ContentScale.Crop
        )
        // The drawable check runs first, so this branch covers only blank or whitespace-only
        // values.
        url.isBlank() -> Box(
            modifier = modifier.background(AppTheme.colors.chipBackground),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = title,
                color = AppTheme.colors.textSecondary,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(8.dp)
            )
        }
        else -> AsyncImage(
            model = url,
            contentDescription = title,
            modifier = modifier.background(AppTheme.colors.chipBackground),
            contentScale = ContentScale.Crop
        )
    }
}
