/*
 * Holds a fixed set of Compose UI fragments (labels, icons, placeholders, badges and list-item
 * bodies) as lambdas stored on one object, so screen code can pass them into slot parameters by
 * reference. Each lambda takes no data, and everything it draws is fixed text, sizes and colors.
 * Most colors are read from AppTheme.colors when the lambda runs inside composition, not when the
 * object is created. The receiver type of each lambda decides where it fits: plain lambdas suit
 * generic slots, RowScope ones suit row-shaped content slots, and LazyItemScope ones suit lazy
 * list items. No state is shared and no call order is needed.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ui.theme.AppTheme

/**
 * Because the lambdas live in an object, each is created once and every caller passes the same
 * instance on each recomposition instead of building a new lambda.
 */
object DetailsScreenSingletons {
    //region DetailsScreenSingletons
    internal val commentTextPlaceholder: @Composable (() -> Unit) = {
        Text(
            text = "دیدگاه خود را درباره این اثر بنویسید...",
            fontSize = 12.sp,
            color = AppTheme.colors.textSecondary
        )
    }
    /**
     * contentDescription is null, so accessibility services skip this 16 dp icon; the email icon
     * below is set up the same way.
     */
    internal val authorNameIcon: @Composable (() -> Unit) = {
        Icon(
            imageVector = Icons.Default.Person,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = AppTheme.colors.secondary
        )
    }
    internal val authorEmailIcon: @Composable (() -> Unit) = {
        Icon(
            imageVector = Icons.Default.Email,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = AppTheme.colors.secondary
        )
    }
    /**
     * Unlike the two author icons, this icon sets a description, so screen readers announce it.
     */
    internal val cancelReplyIcon: @Composable (() -> Unit) = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "لغو پاسخ",
            modifier = Modifier.size(16.dp),
            tint = AppTheme.colors.textSecondary
        )
    }
    /**
     * Padding is 5 dp by 1.5 dp, slightly larger than the 4 dp by 1 dp of the reply and pending
     * badges, and the color is primary rather than secondary.
     */
    internal val highlightedBadgeLabel: @Composable (() -> Unit) = {
        Text(
            text = "دیدگاه انتخابی",
            fontSize = 9.sp,
            color = AppTheme.colors.primary,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(horizontal = 5.dp, vertical = 1.5.dp)
        )
    }
    internal val replyBadgeLabel: @Composable (() -> Unit) = {
        Text(
            text = "پاسخ",
            fontSize = 9.sp,
            color = AppTheme.colors.secondary,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(horizontal = 4.dp, vertical = 1.dp)
        )
    }
    /**
     * This literal ARGB color does not come from AppTheme, so it stays the same in every theme;
     * pendingNotice repeats the same value twice, so all three uses must be edited together to
     * stay matched.
     */
    internal val pendingBadgeLabel: @Composable (() -> Unit) = {
        Text(
            text = "در انتظار بررسی",
            fontSize = 9.sp,
            color = Color(0xFFFFB74D),
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(horizontal = 4.dp, vertical = 1.dp)
        )
    }
    /**
     * Lays out a 14 dp icon, a 6 dp gap and the message in one vertically centered row, padded 8
     * dp horizontally and 6 dp vertically.
     */
    internal val pendingNotice: @Composable (() -> Unit) = {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 6.dp)
        ) {
            Icon(Icons.Default.Info, contentDescription = null, modifier = Modifier.size(14.dp), tint = Color(0xFFFFB74D))
            Spacer(Modifier.width(6.dp))
            Text("دیدگاه شما در انتظار بررسی است و پس از تایید مدیریت منتشر می‌شود.", fontSize = 11.sp, fontWeight = FontWeight.Medium, color = Color(0xFFFFB74D))
        }
    }
    /**
     * maxLines = 1 with an ellipsis keeps the hint on a single line and cuts off its end when the
     * field is narrower than the text.
     */
    internal val authorNamePlaceholder: @Composable (() -> Unit) = {
        Text("نام شما (۳ تا ۲۰ حرف)", fontSize = 11.sp, color = AppTheme.colors.textSecondary, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
    /**
     * The auto-mirrored arrow flips horizontally when the layout direction is right-to-left, so
     * the direction it points on screen depends on the layout direction as well as on the icon
     * chosen; its tint is fixed white, not themed.
     */
    internal val backIcon: @Composable (() -> Unit) = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowForward,
            contentDescription = "بازگشت",
            tint = Color.White,
            modifier = Modifier.size(20.dp)
        )
    }
    /**
     * These three labels take a RowScope receiver, so they only fit slots whose content lambda is
     * declared on RowScope.
     */
    internal val cancelButtonLabel: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = { Text("انصراف", color = AppTheme.colors.textPrimary, fontSize = 13.sp) }
    internal val loginButtonLabel: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = { Text("ورود به حساب کاربری", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold) }
    internal val showAllEpisodesLabel: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = { Text("نمایش همه قسمت‌ها", color = AppTheme.colors.primary, fontSize = 11.sp, fontWeight = FontWeight.Bold) }
    /**
     * The LazyItemScope receiver limits this and the next three lambdas to lazy list item slots;
     * the Box fills the list width and centers its child, while TextAlign.Center also centers each
     * wrapped line.
     */
    internal val noSoundtrackItem: @Composable androidx.compose.foundation.lazy.LazyItemScope.() -> Unit = {
        Box(modifier = Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
            Text("هنوز آهنگ یا موسیقی متنی برای این اثر ثبت نشده است.", fontSize = 12.sp, color = Color.Gray, textAlign = TextAlign.Center)
        }
    }
    internal val commentsLoadingItem: @Composable androidx.compose.foundation.lazy.LazyItemScope.() -> Unit = {
        Box(modifier = Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // A 28 dp spinner with a 2 dp stroke sits 12 dp above its caption, and the Column
                // centers both horizontally.
                CircularProgressIndicator(modifier = Modifier.size(28.dp), color = AppTheme.colors.primary, strokeWidth = 2.dp)
                Spacer(Modifier.height(12.dp))
                Text("در حال دریافت دیدگاه‌ها از سایت...", fontSize = 12.sp, color = AppTheme.colors.textSecondary)
            }
        }
    }
    /**
     * Uses the theme's secondary text color, whereas noSoundtrackItem uses a fixed Color.Gray that
     * ignores the theme.
     */
    internal val noCommentsItem: @Composable androidx.compose.foundation.lazy.LazyItemScope.() -> Unit = {
        Box(modifier = Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
            Text("هنوز هیچ دیدگاهی برای این اثر ثبت نشده است.", fontSize = 12.sp, color = AppTheme.colors.textSecondary, textAlign = TextAlign.Center)
        }
    }
    /**
     * Being a list item rather than padding, this 80 dp gap scrolls with the list and appears only
     * after the items placed before it.
     */
    internal val bottomSpacerItem: @Composable androidx.compose.foundation.lazy.LazyItemScope.() -> Unit = { Spacer(modifier = Modifier.height(80.dp)) }

    /**
     * The row uses 8 dp by 4 dp padding, a 13 dp icon and a 4 dp gap; the icon has its own
     * description, so screen readers may read it as well as the text beside it.
     */
    internal val spoilerTagButtonContent: @Composable (() -> Unit) = {
        Row(
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                imageVector = Icons.Default.Warning,
                contentDescription = "اسپویلر",
                tint = AppTheme.colors.primary,
                modifier = Modifier.size(13.dp)
            )
            Spacer(Modifier.width(4.dp))
            Text(
                text = "+ افزودن تگ اسپویلر",
                fontSize = 11.sp,
                color = AppTheme.colors.primary,
                fontWeight = FontWeight.Bold
            )
        }
    }
    //endregion
}
