/*
 * Stores fixed composable content lambdas for profile-screen buttons and text-field labels as
 * object fields, so each lambda instance is created once and reused wherever it is passed. The
 * RowScope ones fit row-shaped content slots. The two receiver-less ones fit label parameters
 * typed as a plain composable lambda.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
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

internal object ProfileScreenSingletons {
    /**
     * The four clear labels share identical text and style but stay separate fields, so any one
     * can be changed without affecting the others.
     */
    internal val clearVideoCacheLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "پاکسازی",
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
        )
    }

    internal val clearContentsLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "پاکسازی",
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
        )
    }

    internal val clearSongsLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "پاکسازی",
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
        )
    }

    internal val clearDownloadsLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "پاکسازی",
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
        )
    }

    /**
     * This takes no receiver, unlike the row-scoped fields, so it cannot be passed where RowScope
     * content is expected.
     */
    internal val passwordLabel: @Composable () -> Unit = {
        Text(text = "رمز عبور", fontSize = 12.sp)
    }

    internal val usernameLabel: @Composable () -> Unit = {
        Text(text = "نام کاربری", fontSize = 12.sp)
    }

    /**
     * The icon and text are both white, so the enclosing button needs a contrasting background.
     * The 4 dp spacer separates them within the row.
     */
    internal val playAllButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Filled.PlayArrow,
            contentDescription = "Play All",
            modifier = Modifier.size(16.dp),
            tint = Color.White,
        )
        Spacer(modifier = Modifier.width(4.dp))
        Text(
            text = "پخش همه",
            color = Color.White,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
        )
    }

    internal val deleteButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "حذف",
            color = Color.White,
        )
    }
}
