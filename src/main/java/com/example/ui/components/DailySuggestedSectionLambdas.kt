/*
 * Provides two shared composable lambdas as object-level vals, so every caller gets the same
 * instance. One is a receiver-less badge label that fits any composable slot. The other is an
 * icon-plus-text label for a RowScope slot such as button content.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Shared badge and button content for the daily suggested section.
object DailySuggestedSectionLambdas {
    /**
     * Has no receiver, so it can be placed in any composable slot. The padding sits on the Text
     * itself, giving the badge an inner margin of 6 dp on each side and 2 dp above and below. The
     * color literal is a fully opaque ARGB value.
     */
    internal val featuredBadgeLabel: @Composable () -> Unit = {
        Text(
            text = "منتخب ویژه",
            modifier = Modifier.padding(
                horizontal = 6.dp,
                vertical = 2.dp,
            ),
            color = Color(
                0xFFFFB300,
            ),
            fontSize = 9.5.sp,
            fontWeight = FontWeight.Bold,
        )
    }

    /**
     * No color is set on the icon or the text, so both take the content color from the enclosing
     * slot, such as a Material3 Button's content color. The null contentDescription makes the text
     * the only accessible label.
     */
    internal val openButtonLabel: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Filled.PlayArrow,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
        )
        Spacer(modifier = Modifier.width(4.dp))
        Text(
            text = "مشاهده و دانلود",
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}
