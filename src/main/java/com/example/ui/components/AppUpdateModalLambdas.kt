/*
 * Provides one composable lambda with a RowScope receiver, so it fits any slot typed RowScope.()
 * -> Unit, such as a Material3 Button's content. It draws a 20 dp cloud-download icon, an 8 dp gap
 * and a bold 14 sp label.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudDownload
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Shared button content for the app update dialog.
object AppUpdateModalLambdas {
    /**
     * Tint and text color are set to white explicitly, so they override any content color the
     * enclosing button would supply. The null contentDescription marks the icon as decorative,
     * leaving the Text as the only accessible label.
     */
    internal val downloadButtonLabel: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Filled.CloudDownload,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = Color.White,
        )
        Spacer(modifier = Modifier.width(8.dp))
        Text(
            text = "دانلود و نصب مستقیم",
            color = Color.White,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}
