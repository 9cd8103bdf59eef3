/*
 * Keeps ready-made composable lambdas for icons, text labels and a small badge as vals on a single
 * object, so every caller reuses the same lambda instance instead of building a new one on each
 * recomposition. Icon lambdas take no receiver. Label lambdas are RowScope extensions so they fit
 * content slots that supply a row receiver. Colours are either fixed white or read from
 * AppTheme.colors or LocalContentColor when the lambda runs, so themed entries follow the current
 * theme.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Forward10
import androidx.compose.material.icons.filled.Replay10
import androidx.compose.material.icons.filled.Subtitles
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.AppTheme

// Shared composable lambdas used by the player screen.
object PlayerScreenSingletons {
    /**
     * The auto-mirrored arrow flips in right-to-left layouts, and its white tint ignores the
     * theme.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled
                .ArrowBack,
            contentDescription = "\u0628\u0627\u0632\u06AF\u0634\u062A",
            tint = Color.White
        )
    }

    /**
     * The Tune glyph uses the theme's secondary colour, read on each invocation rather than when
     * the object is created.
     */
    internal val pickSubtitleFileIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Tune,
            contentDescription = "\u0627\u0646\u062A\u062E\u0627\u0628 \u0641\u0627\u06CC\u0644 \u0632\u06CC\u0631\u0646\u0648\u06CC\u0633",
            tint = AppTheme.colors.secondary
        )
    }

    internal val subtitleSettingsIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Subtitles,
            contentDescription = "\u062A\u0646\u0638\u06CC\u0645\u0627\u062A \u0632\u06CC\u0631\u0646\u0648\u06CC\u0633",
            tint = AppTheme.colors.primary
        )
    }

    /**
     * The explicit 28dp size overrides the Material default of 24dp, making the seek icons larger
     * than the other icons here.
     */
    internal val forward10Icon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Forward10,
            contentDescription = "\u06F1\u06F0 \u062B\u0627\u0646\u06CC\u0647 \u0628\u0647 \u062C\u0644\u0648",
            modifier = Modifier.size(28.dp),
            tint = Color.White
        )
    }

    /**
     * Matches forward10Icon's size and tint so the two seek controls look alike.
     */
    internal val replay10Icon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Replay10,
            contentDescription = "\u06F1\u06F0 \u062B\u0627\u0646\u06CC\u0647 \u0628\u0647 \u0639\u0642\u0628",
            modifier = Modifier.size(28.dp),
            tint = Color.White
        )
    }

    /**
     * The RowScope receiver is unused and exists only to satisfy the slot's function type.
     */
    internal val closeLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "\u0628\u0633\u062A\u0646",
            color = Color.White
        )
    }

    /**
     * LocalContentColor takes whatever colour the enclosing component provides, so this label
     * adapts to its container instead of fixing a colour.
     */
    internal val zipPickerDismissLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "\u0627\u0646\u0635\u0631\u0627\u0641",
            color = LocalContentColor.current
        )
    }

    /**
     * Icons.Default is an alias for Icons.Filled, and the tint uses the theme's secondary text
     * colour.
     */
    internal val closeIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "\u0628\u0633\u062A\u0646",
            tint = AppTheme.colors.textSecondary
        )
    }

    /**
     * White, bold and 14sp styling sets this close label apart from closeLabel, which keeps the
     * default size and weight.
     */
    internal val subtitleSettingsCloseLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "\u0628\u0633\u062A\u0646",
            color = Color.White,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * Builds its own Row instead of taking a RowScope receiver, so it can be dropped into any
     * plain content slot.
     */
    internal val softSubBadge: @Composable () -> Unit = {
        Row(modifier = Modifier.padding(horizontal = 5.dp, vertical = 2.dp), horizontalArrangement = Arrangement.spacedBy(3.dp), verticalAlignment = Alignment.CenterVertically) {
            // The 12dp icon sits 3dp from the 9sp text, keeping the badge compact.
            Icon(
                imageVector = Icons.Filled.Subtitles,
                contentDescription = "Soft Subtitle",
                modifier = Modifier.size(12.dp),
                tint = AppTheme.colors.primary
            )
            Text(
                text = "Soft Sub",
                color = AppTheme.colors.primary,
                fontSize = 9.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }

    /**
     * Uses the theme's primary text colour rather than white.
     */
    internal val episodeDrawerCloseLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "\u0628\u0633\u062A\u0646 \u0645\u0646\u0648",
            color = AppTheme.colors.textPrimary
        )
    }

    /**
     * Bold 11sp white text, smaller than the subtitle settings close label.
     */
    internal val speedMenuCloseLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "\u0628\u0633\u062A\u0646",
            color = Color.White,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * Same 11sp size as the speed menu close label but regular weight and themed colour.
     */
    internal val normalSpeedLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "\u0633\u0631\u0639\u062A \u0639\u0627\u062F\u06CC",
            color = AppTheme.colors.textPrimary,
            fontSize = 11.sp
        )
    }
}
