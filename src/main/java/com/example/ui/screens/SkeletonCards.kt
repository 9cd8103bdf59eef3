/*
 * Draws fixed-size loading placeholders for three kinds of card. Each public function only picks a
 * width and height and passes them to SkeletonBlock, which draws a rounded, bordered surface
 * filled with the chip background colour. Keeping these sizes equal to the real cards lets content
 * replace a placeholder without the row changing size.
 */
package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.example.ui.theme.AppTheme

/** Loading placeholder of an exclusive card (same size as [ExclusiveCard]). */
@Composable
fun ExclusiveSkeletonCard() = SkeletonBlock(140.dp, 210.dp)

/** Loading placeholder of a [ComingSoonCard]. */
@Composable
fun ComingSoonSkeletonCard() = SkeletonBlock(150.dp, 250.dp)

/** Loading placeholder of a [BroadcastItemCard]. */
@Composable
fun BroadcastSkeletonCard() = SkeletonBlock(110.dp, 190.dp)

/**
 * The width comes first and the height second, so ComingSoonSkeletonCard gives a block 150dp wide
 * and 250dp tall.
 */
@Composable
private fun SkeletonBlock(width: Dp, height: Dp) {
    val colors = AppTheme.colors
    Surface(
        modifier = Modifier.width(width).height(height),
        shape = RoundedCornerShape(16.dp),
        color = colors.cardBackground,
        border = BorderStroke(1.dp, colors.cardBorder)
    ) {
        // The Surface clips this box to its 16dp rounded shape, so the placeholder shows as a
        // chipBackground card inside a 1dp cardBorder outline.
        Box(modifier = Modifier.fillMaxSize().background(colors.chipBackground))
    }
}
