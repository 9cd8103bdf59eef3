/*
 * Provides four shared composable RowScope lambdas for download manager buttons. Two are text-only
 * bulk-action labels, one is a white delete label, and one is a white icon-plus-text open-file
 * label. Each is an object-level val, so the same instance is passed into every button content
 * slot that uses it.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.OpenInNew
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Shared button content for the download manager tab.
object DownloadManagerTabLambdas {
    /**
     * This label is text only and sets no color, so it inherits the slot's content color. It uses
     * the same 11 sp bold style as pauseAllLabel.
     */
    internal val startAllLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "شروع همه",
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
        )
    }

    /**
     * This label is identical to startAllLabel except for its text.
     */
    internal val pauseAllLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "توقف همه",
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
        )
    }

    /**
     * Unlike the two bulk labels, this one forces white text at 12 sp, which overrides the slot's
     * content color.
     */
    internal val deleteLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "حذف",
            color = Color.White,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
        )
    }

    /**
     * The content is wrapped in its own Row even though the receiver is already RowScope. The
     * outer row therefore sees one child, and the inner Row centers the icon and text against each
     * other whatever alignment the caller's row uses.
     */
    internal val openFileLabel: @Composable RowScope.() -> Unit = {
        Row(
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Like the text, the icon is tinted white explicitly and has a null
            // contentDescription, so the label text is what accessibility services read.
            Icon(
                imageVector = Icons.Filled.OpenInNew,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = Color.White,
            )
            // This 6 dp gap separates the 16 dp icon from the label.
            Spacer(modifier = Modifier.width(6.dp))
            // The label is long and shown at 11 sp. Because no maxLines is set, it can wrap inside
            // the inner Row when the button is narrow.
            Text(
                text = "باز کردن فایل در دستگاه...",
                color = Color.White,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}
