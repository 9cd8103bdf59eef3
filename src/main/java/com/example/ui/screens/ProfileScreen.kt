/*
 * Builds the profile area: a heading, a scrollable tab row, and the body of the selected tab. The
 * admin tab is offered only when the signed-in user is an admin. Each tab body collects the
 * AppViewModel flows it needs and draws them as a lazy list of cards or rows. ProfileCard,
 * SectionTitle, EmptyNote and bottomSpacer give the tabs a common look, and the admin tab reuses
 * ProfileCard, SectionTitle and ConfirmDeleteDialog. Actions such as login, purchase, delete and
 * cleanup are handed to the view model or to the cache and download helpers. Results return
 * through the collected flows or through callbacks that set local state.
 */
package com.example.ui.screens

import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import coil.compose.AsyncImage
import com.example.BuildConfig
import com.example.data.UserEntity
import com.example.ui.AppViewModel
import com.example.ui.DownloadedSongItem
import com.example.ui.components.DownloadManagerTab
import com.example.ui.components.SUBSCRIPTION_PLANS
import com.example.ui.components.SubscriptionPlan
import com.example.ui.components.formatBytes
import com.example.ui.theme.AppTheme
import com.example.utils.DownloadManagerEngine
import com.example.utils.VideoCacheManager
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The tabs in display order. title is the text shown in the tab row, and the lowercased name forms
 * each tab's test tag.
 */
private enum class ProfileTab(val title: String) {
    ACCOUNT("حساب کاربری"),
    WISHLIST("علاقه‌مندی‌ها"),
    HISTORY("تاریخچه تماشا"),
    SONGS("آهنگ‌های دانلودی"),
    DOWNLOADS("مدیریت دانلود"),
    SETTINGS("تنظیمات"),
    ADMIN("مدیریت محتوا")
}

/**
 * The account tab of the bottom bar: sign-in and subscription, plans, the user's wishlist and
 * watch history, downloaded soundtrack songs, the episode download queue, settings and, for an
 * admin, the content editor.
 */
@Composable
fun ProfileScreen(viewModel: AppViewModel, modifier: Modifier = Modifier) {
    val currentUser by viewModel.currentUser.collectAsState()
    val colors = AppTheme.colors
    // ADMIN is removed unless the current user's isAdmin is true, so the row shows six or seven
    // tabs.
    val tabs = ProfileTab.entries.filter { it != ProfileTab.ADMIN || currentUser?.isAdmin == true }
    // Saved with rememberSaveable, so the chosen tab survives configuration changes.
    var selectedTab by rememberSaveable { mutableStateOf(ProfileTab.ACCOUNT) }
    // The admin tab disappears on sign-out; the account tab is shown in its place.
    val shownTab = if (selectedTab in tabs) selectedTab else ProfileTab.ACCOUNT

    // The heading, the tab row, and one tab body fill the screen vertically.
    Column(modifier = modifier.fillMaxSize().testTag("profile_screen")) {
        Text(
            text = "حساب من",
            color = colors.textPrimary,
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 16.dp, bottom = 8.dp)
        )
        // shownTab is always an element of tabs, since only ADMIN can be filtered out and ACCOUNT
        // is the fallback. indexOf therefore never returns -1 here.
        ScrollableTabRow(
            selectedTabIndex = tabs.indexOf(shownTab),
            containerColor = colors.background,
            contentColor = colors.primary,
            edgePadding = 12.dp
        ) {
            // A click only stores the tab. shownTab is derived from it again on the next
            // composition, along with the highlight colour and weight.
            tabs.forEach { tab ->
                Tab(
                    selected = tab == shownTab,
                    onClick = { selectedTab = tab },
                    modifier = Modifier.testTag("profile_tab_${tab.name.lowercase()}"),
                    text = {
                        Text(
                            text = tab.title,
                            color = if (tab == shownTab) colors.primary else colors.textSecondary,
                            fontSize = 13.sp,
                            fontWeight = if (tab == shownTab) FontWeight.Bold else FontWeight.Normal
                        )
                    }
                )
            }
        }
        // Each tab body takes all the height left under the heading and tab row.
        val content = Modifier.fillMaxWidth().weight(1f)
        // Only the chosen body is composed. Switching tabs drops the remembered state of the
        // previous body, including typed login text.
        when (shownTab) {
            ProfileTab.ACCOUNT -> AccountTab(viewModel, currentUser, content)
            ProfileTab.WISHLIST -> WishlistTab(viewModel, currentUser, content)
            ProfileTab.HISTORY -> HistoryTab(viewModel, content)
            ProfileTab.SONGS -> DownloadedSongsTab(viewModel, content)
            ProfileTab.DOWNLOADS -> DownloadManagerTab(modifier = content)
            ProfileTab.SETTINGS -> SettingsTab(viewModel, content)
            ProfileTab.ADMIN -> ProfileAdminTab(viewModel, content)
        }
    }
}

/**
 * Rounded, bordered card whose padded column spaces its children 8 dp apart. Used for the cards of
 * both the profile and admin tabs.
 */
@Composable
internal fun ProfileCard(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    val colors = AppTheme.colors
    Card(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = colors.cardBackground),
        border = BorderStroke(1.dp, colors.cardBorder)
    ) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) { content() }
    }
}

/**
 * Bold 16 sp heading used above each card section.
 */
@Composable
internal fun SectionTitle(text: String) {
    Text(text = text, color = AppTheme.colors.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
}

/**
 * Muted full-width note with vertical padding, shown in place of an empty list and tagged for
 * tests.
 */
@Composable
private fun EmptyNote(text: String, tag: String) {
    Text(
        text = text,
        color = AppTheme.colors.textMuted,
        fontSize = 13.sp,
        modifier = Modifier.fillMaxWidth().padding(vertical = 24.dp).testTag(tag)
    )
}

/**
 * Appends an 80 dp blank item at the end of a tab's list.
 */
private fun LazyListScope.bottomSpacer() = item { Spacer(modifier = Modifier.height(80.dp)) }

// ------------------------------------------------------------------ account

@Composable
private fun AccountTab(viewModel: AppViewModel, user: UserEntity?, modifier: Modifier) {
    // The transactions, last purchase and reserved subscription flows are collected even when
    // signed out, but they are shown only for a signed-in user.
    val transactions by viewModel.userRecentTransactions.collectAsState()
    val lastPurchase by viewModel.lastPurchasedSubscription.collectAsState()
    val reserved by viewModel.reservedSubscription.collectAsState()

    LazyColumn(
        modifier = modifier.testTag("profile_account_list"),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Signed out shows only the login card; signed in shows the user card and any purchase
        // data. The plan list follows in both cases.
        if (user == null) {
            item { LoginCard(viewModel) }
        } else {
            item { UserCard(viewModel, user) }
            // The last purchase card appears only when the flow holds a transaction.
            lastPurchase?.let { tx ->
                item {
                    ProfileCard(Modifier.testTag("last_purchase")) {
                        SectionTitle("آخرین خرید")
                        TransactionLine(tx)
                    }
                }
            }
            // The reserved card appears only when a reserved subscription exists.
            reserved?.let { item { ReservedSubscriptionCard(viewModel, it) } }
            if (transactions.isNotEmpty()) {
                item { SectionTitle("تراکنش‌های اخیر") }
                // Rows have no key, so they are tracked by position. The index also forms each
                // card's test tag.
                itemsIndexed(transactions) { index, tx ->
                    ProfileCard(Modifier.testTag("transaction_$index")) { TransactionLine(tx) }
                }
            }
        }
        // Heading of the plan list, shown whether or not a user is signed in.
        item { SectionTitle("خرید اشتراک") }
        // Plans come from the fixed SUBSCRIPTION_PLANS list, keyed by plan id. Buying passes only
        // that id to purchaseSubscription.
        items(SUBSCRIPTION_PLANS, key = { it.id }) { plan ->
            SubscriptionPlanCard(plan, onBuy = { viewModel.purchaseSubscription(plan.id) })
        }
        bottomSpacer()
    }
}

@Composable
private fun LoginCard(viewModel: AppViewModel) {
    val colors = AppTheme.colors
    // Typed credentials use rememberSaveable. The loading flag and the result message use
    // remember, so they start fresh when the card is recreated.
    var username by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var isLoading by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }

    ProfileCard(Modifier.testTag("login_card")) {
        SectionTitle("ورود به حساب کاربری")
        Text(
            text = "با نام کاربری و رمز عبور سایت وارد شوید تا اشتراک، علاقه‌مندی‌ها و دانلودهای شما فعال شود.",
            color = colors.textSecondary,
            fontSize = 12.sp
        )
        OutlinedTextField(
            value = username,
            onValueChange = { username = it },
            label = ProfileScreenSingletons.usernameLabel,
            singleLine = true,
            modifier = Modifier.fillMaxWidth().testTag("login_username")
        )
        OutlinedTextField(
            value = password,
            onValueChange = { password = it },
            label = ProfileScreenSingletons.passwordLabel,
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            modifier = Modifier.fillMaxWidth().testTag("login_password")
        )
        // Sets loading and clears the previous message before calling login. Its callback then
        // clears loading and shows the returned message. The callback's first argument is ignored,
        // so every outcome is shown the same way. The button is disabled while loading, so this
        // card sends one request at a time.
        Button(
            onClick = {
                isLoading = true
                message = null
                viewModel.login(username, password) { _, msg ->
                    isLoading = false
                    message = msg
                }
            },
            enabled = !isLoading,
            colors = ButtonDefaults.buttonColors(containerColor = colors.primary),
            modifier = Modifier.fillMaxWidth().testTag("login_button")
        ) {
            // While loading, a small spinner replaces the button label.
            if (isLoading) {
                CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp, color = colors.textPrimary)
            } else {
                Text(text = "ورود", fontWeight = FontWeight.Bold)
            }
        }
        // The last message from login, shown under the button until the next attempt clears it.
        message?.let { Text(text = it, color = colors.accentOrange, fontSize = 12.sp, modifier = Modifier.testTag("login_message")) }
    }
}

@Composable
private fun UserCard(viewModel: AppViewModel, user: UserEntity) {
    val colors = AppTheme.colors
    ProfileCard(Modifier.testTag("user_card")) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier.size(48.dp).clip(CircleShape).background(colors.primary),
                contentAlignment = Alignment.Center
            ) {
                // The avatar letter is the first character of the username, uppercased. An empty
                // username gives an empty circle.
                Text(text = user.username.take(1).uppercase(), color = colors.textPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            }
            Spacer(modifier = Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(text = user.username, color = colors.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold, modifier = Modifier.testTag("profile_username"))
                // The subscription counts as active only when the flag is set and the remaining
                // days are above zero. isSubscribed true with 0 days shows the inactive text in
                // orange.
                val active = user.isSubscribed && user.subscriptionDaysRemaining > 0
                Text(
                    text = if (active) "اشتراک فعال • ${user.subscriptionDaysRemaining} روز باقی‌مانده" else "اشتراک فعالی ندارید",
                    color = if (active) colors.accentGreen else colors.accentOrange,
                    fontSize = 12.sp,
                    modifier = Modifier.testTag("subscription_status")
                )
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Asks the view model to reload the subscription state. The card updates through the
            // currentUser flow.
            OutlinedButton(onClick = { viewModel.refreshSubscription() }, modifier = Modifier.weight(1f).testTag("subscription_refresh")) {
                Text(text = "بروزرسانی وضعیت", fontSize = 11.sp, color = colors.textPrimary)
            }
            // Opens the account panel page inside the app through the view model, with a title for
            // the page.
            OutlinedButton(
                onClick = { viewModel.openUserPanelInApp("https://prdl.ir/panel/dashboard", "پنل کاربری") },
                modifier = Modifier.weight(1f).testTag("open_user_panel")
            ) {
                Text(text = "پنل کاربری", fontSize = 11.sp, color = colors.textPrimary)
            }
        }
        // Signs out through the view model. currentUser then becomes null, so the login card and
        // non-admin tabs follow.
        Button(
            onClick = { viewModel.logout() },
            colors = ButtonDefaults.buttonColors(containerColor = colors.error),
            modifier = Modifier.fillMaxWidth().testTag("logout_button")
        ) {
            Text(text = "خروج از حساب", fontWeight = FontWeight.Bold)
        }
    }
}

@Composable
private fun TransactionLine(tx: AppViewModel.UserTransaction) {
    val colors = AppTheme.colors
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f)) {
            Text(text = tx.title, color = colors.textPrimary, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            // Date and amount are joined with a bullet, leaving out blank parts. A blank date
            // shows only the amount, and both blank give an empty line.
            Text(text = listOf(tx.date, tx.amount).filter { it.isNotBlank() }.joinToString(" • "), color = colors.textSecondary, fontSize = 11.sp)
        }
        // The status text is green when isPaid is true and orange otherwise.
        Text(text = tx.status, color = if (tx.isPaid) colors.accentGreen else colors.accentOrange, fontSize = 11.sp)
    }
}

@Composable
private fun ReservedSubscriptionCard(viewModel: AppViewModel, reserved: AppViewModel.ReservedSubscription) {
    val colors = AppTheme.colors
    var isActivating by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    ProfileCard(Modifier.testTag("reserved_subscription")) {
        SectionTitle("اشتراک رزرو شده")
        // The date part, with its bullet, is appended only when it is not blank.
        Text(
            text = "${reserved.title} • ${reserved.days} روز" + if (reserved.date.isNotBlank()) " • ${reserved.date}" else "",
            color = colors.textSecondary,
            fontSize = 12.sp
        )
        // Sets the activating flag before the call. The callback clears it and shows its message,
        // ignoring the first argument. The button is disabled while a call is pending.
        Button(
            onClick = {
                isActivating = true
                viewModel.activateReservedSubscription { _, msg ->
                    isActivating = false
                    message = msg
                }
            },
            enabled = !isActivating,
            colors = ButtonDefaults.buttonColors(containerColor = colors.secondary),
            modifier = Modifier.fillMaxWidth().testTag("reserved_activate")
        ) {
            Text(text = "فعال‌سازی اشتراک رزرو", fontWeight = FontWeight.Bold)
        }
        message?.let { Text(text = it, color = colors.textSecondary, fontSize = 12.sp, modifier = Modifier.testTag("reserved_message")) }
    }
}

@Composable
private fun SubscriptionPlanCard(plan: SubscriptionPlan, onBuy: () -> Unit) {
    val colors = AppTheme.colors
    ProfileCard(Modifier.testTag("plan_card_${plan.id}")) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The plan's emoji sits at the start of the row, in large type.
            Text(text = plan.easternEmoji, fontSize = 28.sp)
            Spacer(modifier = Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(text = plan.title, color = colors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                Text(text = "${plan.easternThemeName} • ${plan.subtitle}", color = colors.textSecondary, fontSize = 11.sp)
            }
            // The badge appears only when the plan has one. It is pink for a popular plan and uses
            // the chip colour otherwise.
            plan.badge?.let {
                Text(
                    text = it,
                    color = colors.textPrimary,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .background(if (plan.isPopular) colors.accentPink else colors.chipBackground)
                        .padding(horizontal = 8.dp, vertical = 2.dp)
                )
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                // The bonus label, when present, is appended after one space to the duration
                // label.
                Text(text = plan.durationLabel + (plan.bonusDaysLabel?.let { " $it" } ?: ""), color = colors.textSecondary, fontSize = 12.sp)
                Text(text = plan.formattedPrice, color = colors.primary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            }
            Button(
                onClick = onBuy,
                colors = ButtonDefaults.buttonColors(containerColor = colors.primary),
                modifier = Modifier.testTag("plan_buy_${plan.id}")
            ) {
                Text(text = "خرید", fontWeight = FontWeight.Bold)
            }
        }
    }
}

// ------------------------------------------------------------------ wishlist / history

@Composable
private fun WishlistTab(viewModel: AppViewModel, user: UserEntity?, modifier: Modifier) {
    // Favorites are read from the view model, but the list is shown only to a signed-in user.
    val favorites by viewModel.favoriteContents.collectAsState()
    val colors = AppTheme.colors
    LazyColumn(
        modifier = modifier.testTag("profile_wishlist_list"),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // Exactly one branch applies: the sign-in note, the empty note, or favorite rows keyed by
        // id. Each row's subtitle joins the year and English title, leaving out blank parts.
        // Tapping a row selects the title.
        when {
            user == null -> item { EmptyNote("برای دیدن علاقه‌مندی‌ها وارد حساب کاربری شوید.", "wishlist_login_needed") }
            favorites.isEmpty() -> item { EmptyNote("هنوز عنوانی به علاقه‌مندی‌ها اضافه نکرده‌اید.", "wishlist_empty") }
            else -> items(favorites, key = { it.id }) { content ->
                ProfileListRow(
                    posterUrl = content.posterPath,
                    title = content.title,
                    subtitle = listOf(content.year, content.englishTitle).filter { it.isNotBlank() }.joinToString(" • "),
                    tag = "wishlist_item_${content.id}",
                    onClick = { viewModel.selectContent(content.id) }
                ) {
                    // The close button calls toggleWishlist with the title's id and entity. The
                    // row is removed when the favorites flow changes.
                    IconButton(onClick = { viewModel.toggleWishlist(content.id, content) }, modifier = Modifier.testTag("wishlist_remove_${content.id}")) {
                        Icon(Icons.Filled.Close, contentDescription = "حذف از علاقه‌مندی‌ها", tint = colors.textMuted)
                    }
                }
            }
        }
        bottomSpacer()
    }
}

@Composable
private fun HistoryTab(viewModel: AppViewModel, modifier: Modifier) {
    // The recent watch progress entries, each with its content and episode when known.
    val watched by viewModel.recentWatched.collectAsState()
    val colors = AppTheme.colors
    LazyColumn(
        modifier = modifier.testTag("profile_history_list"),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // The empty note is one extra item. items over an empty list adds nothing, so the two
        // never show together.
        if (watched.isEmpty()) item { EmptyNote("هنوز چیزی تماشا نکرده‌اید.", "history_empty") }
        // Rows are keyed by progress id. minutes is the saved position in whole minutes by integer
        // division, so 150000 ms shows 2.
        items(watched, key = { it.progress.id }) { item ->
            val minutes = item.progress.positionMs / 60_000
            // content may be null while its data is fetched; the poster is then empty and a
            // placeholder title is shown. The episode title is left out when episode is null. A
            // tap plays the recorded episode when there is one, and otherwise selects the title.
            ProfileListRow(
                posterUrl = item.content?.posterPath ?: "",
                title = item.content?.title ?: "در حال دریافت اطلاعات...",
                subtitle = listOfNotNull(item.episode?.title, "دقیقه $minutes").joinToString(" • "),
                tag = "history_item_${item.progress.id}",
                onClick = {
                    val episode = item.episode
                    if (episode != null) viewModel.selectEpisodeToPlay(item.progress.contentId, episode.id)
                    else viewModel.selectContent(item.progress.contentId)
                }
            ) {
                // Removes this progress entry through the view model. The list refreshes from
                // recentWatched.
                IconButton(onClick = { viewModel.removeFromHistory(item.progress) }, modifier = Modifier.testTag("history_remove_${item.progress.id}")) {
                    Icon(Icons.Filled.Delete, contentDescription = "حذف از تاریخچه", tint = colors.textMuted)
                }
            }
        }
        bottomSpacer()
    }
}

/**
 * Clickable card row with a poster, a one-line title, an optional subtitle, and a trailing slot
 * for the row's own action. Title and subtitle are ellipsized, and a blank subtitle is not drawn.
 */
@Composable
private fun ProfileListRow(
    posterUrl: String,
    title: String,
    subtitle: String,
    tag: String,
    onClick: () -> Unit,
    trailing: @Composable () -> Unit
) {
    val colors = AppTheme.colors
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(colors.cardBackground)
            .clickable(onClick = onClick)
            .padding(8.dp)
            .testTag(tag)
    ) {
        PosterImage(url = posterUrl, title = title, modifier = Modifier.size(width = 48.dp, height = 68.dp).clip(RoundedCornerShape(10.dp)))
        Spacer(modifier = Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(text = title, color = colors.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (subtitle.isNotBlank()) Text(text = subtitle, color = colors.textSecondary, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // The trailing action sits after the weighted text column, so it keeps its own size at the
        // end of the row.
        trailing()
    }
}

// ------------------------------------------------------------------ downloaded songs

@Composable
private fun DownloadedSongsTab(viewModel: AppViewModel, modifier: Modifier) {
    // The downloaded song list, refreshed below and also read by the settings tab's cleanup.
    val songs by viewModel.downloadedSongs.collectAsState()
    val colors = AppTheme.colors
    // The song waiting for delete confirmation. Null means no dialog is open.
    var pendingDelete by remember { mutableStateOf<DownloadedSongItem?>(null) }
    // Asks the view model to rescan downloaded songs once each time this tab enters composition.
    LaunchedEffect(Unit) { viewModel.refreshDownloadedSongs() }

    LazyColumn(
        modifier = modifier.testTag("profile_songs_list"),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // With songs present, a header with the count and a play-all button comes before the rows.
        if (songs.isEmpty()) {
            item { EmptyNote("هنوز آهنگی دانلود نکرده‌اید. موسیقی متن هر عنوان را از صفحه آن دریافت کنید.", "songs_empty") }
        } else {
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(text = "${songs.size} آهنگ", color = colors.textSecondary, fontSize = 13.sp, modifier = Modifier.weight(1f))
                    // Plays all downloaded songs without a start index. Its content comes from
                    // ProfileScreenSingletons.
                    Button(
                        onClick = { viewModel.playDownloadedSongs() },
                        colors = ButtonDefaults.buttonColors(containerColor = colors.primary),
                        modifier = Modifier.testTag("songs_play_all"),
                        content = ProfileScreenSingletons.playAllButtonContent
                    )
                }
            }
            // Keyed by file path. A tap plays the list starting at that song's index. Delete only
            // marks the song for the confirm dialog.
            itemsIndexed(songs, key = { _, song -> song.filePath }) { index, song ->
                DownloadedSongRow(song, onPlay = { viewModel.playDownloadedSongs(index) }, onDelete = { pendingDelete = song })
            }
        }
        bottomSpacer()
    }

    // Confirming deletes the song through the view model and closes the dialog. Dismissing only
    // clears the mark.
    pendingDelete?.let { song ->
        ConfirmDeleteDialog("حذف آهنگ", "«${song.title}» از دستگاه حذف شود؟", "song_delete_confirm", onConfirm = {
            viewModel.deleteDownloadedSong(song)
            pendingDelete = null
        }) { pendingDelete = null }
    }
}

/** The profile's confirm dialog before a delete: [text] asks, the red button (tagged [confirmTag]) runs [onConfirm]. */
@Composable
internal fun ConfirmDeleteDialog(title: String, text: String, confirmTag: String, onConfirm: () -> Unit, onDismiss: () -> Unit) {
    val colors = AppTheme.colors
    // Both tapping outside the dialog and the cancel button call onDismiss. Only the red button
    // runs onConfirm.
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = colors.dialogBackground,
        title = { Text(text = title, color = colors.textPrimary, fontWeight = FontWeight.Bold) },
        text = { Text(text = text, color = colors.textSecondary) },
        confirmButton = {
            Button(
                onClick = onConfirm,
                colors = ButtonDefaults.buttonColors(containerColor = colors.error),
                modifier = Modifier.testTag(confirmTag),
                content = ProfileScreenSingletons.deleteButtonLabel
            )
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(text = "انصراف", color = colors.textSecondary) } }
    )
}

@Composable
private fun DownloadedSongRow(song: DownloadedSongItem, onPlay: () -> Unit, onDelete: () -> Unit) {
    val colors = AppTheme.colors
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(colors.cardBackground)
            .clickable(onClick = onPlay)
            .padding(8.dp)
            .testTag("song_item_${File(song.filePath).name}")
    ) {
        Box(
            modifier = Modifier.size(48.dp).clip(RoundedCornerShape(10.dp)).background(colors.chipBackground),
            contentAlignment = Alignment.Center
        ) {
            // The cover is loaded from a local file when coverPath is not blank. Otherwise a music
            // note icon is shown.
            if (song.coverPath.isNotBlank()) {
                AsyncImage(model = File(song.coverPath), contentDescription = song.title, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
            } else {
                Icon(Icons.Filled.MusicNote, contentDescription = null, tint = colors.primary)
            }
        }
        Spacer(modifier = Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(text = song.title, color = colors.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The artist is shown with the file size formatted by formatBytes.
            Text(text = "${song.artist} • ${formatBytes(song.sizeBytes)}", color = colors.textSecondary, fontSize = 11.sp)
        }
        IconButton(onClick = onDelete, modifier = Modifier.testTag("song_delete_${File(song.filePath).name}")) {
            Icon(Icons.Filled.Delete, contentDescription = "حذف", tint = colors.error)
        }
    }
}

// ------------------------------------------------------------------ settings

@Composable
private fun SettingsTab(viewModel: AppViewModel, modifier: Modifier) {
    val themeMode by viewModel.themeMode.collectAsState()
    val songs by viewModel.downloadedSongs.collectAsState()
    val colors = AppTheme.colors
    // The context serves both the cache and download helpers and the toast shown after each
    // cleanup.
    val context = LocalContext.current
    // Cleanups that run in coroutines use this scope and are cancelled if the settings tab leaves
    // composition.
    val scope = rememberCoroutineScope()
    // Posts the done toast through the context's main executor, so the same lambda works from a
    // click handler or after a dispatcher switch.
    val cleared = { ContextCompat.getMainExecutor(context).execute { Toast.makeText(context, "پاکسازی انجام شد.", Toast.LENGTH_SHORT).show() } }

    LazyColumn(
        modifier = modifier.testTag("profile_settings_list"),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        item {
            ProfileCard {
                SectionTitle("حالت نمایش")
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Shows the current theme mode's title. The button asks the view model to
                    // switch to the next mode.
                    Text(text = themeMode.title, color = colors.textSecondary, fontSize = 13.sp, modifier = Modifier.weight(1f).testTag("theme_mode_title"))
                    OutlinedButton(onClick = { viewModel.toggleThemeMode() }, modifier = Modifier.testTag("theme_mode_toggle")) {
                        Text(text = "تغییر حالت", fontSize = 12.sp, color = colors.textPrimary)
                    }
                }
            }
        }
        item {
            ProfileCard {
                SectionTitle("پاکسازی حافظه و اطلاعات")
                ClearRow("حافظه موقت ویدیوها", "clear_video_cache", ProfileScreenSingletons.clearVideoCacheLabel) {
                    scope.launch {
                        // The video cache is cleared on the IO dispatcher, and the toast follows
                        // only after that call returns.
                        withContext(Dispatchers.IO) { VideoCacheManager.clearCache(context) }
                        cleared()
                    }
                }
                ClearRow("اطلاعات ذخیره‌شده عناوین", "clear_contents", ProfileScreenSingletons.clearContentsLabel) {
                    scope.launch {
                        // Clears stored titles through the repository inside the coroutine. The
                        // toast follows once the call returns.
                        viewModel.repository.clearAllContents()
                        cleared()
                    }
                }
                ClearRow("آهنگ‌های دانلود شده", "clear_songs", ProfileScreenSingletons.clearSongsLabel) {
                    // Deletes, one by one, each song in the list collected at this composition,
                    // then shows the toast right away.
                    songs.forEach { viewModel.deleteDownloadedSong(it) }
                    cleared()
                }
                ClearRow("فهرست صف دانلود", "clear_downloads", ProfileScreenSingletons.clearDownloadsLabel) {
                    // Clears the download queue through the shared download engine instance for
                    // this context.
                    DownloadManagerEngine.getInstance(context).deleteAllDownloads()
                    cleared()
                }
            }
        }
        item {
            ProfileCard {
                SectionTitle("بروزرسانی برنامه")
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The version text comes from the build's VERSION_NAME.
                    Text(text = "نسخه فعلی: ${BuildConfig.VERSION_NAME}", color = colors.textSecondary, fontSize = 13.sp, modifier = Modifier.weight(1f))
                    // The update check is requested from the view model with true as its argument.
                    OutlinedButton(onClick = { viewModel.checkForAppUpdate(true) }, modifier = Modifier.testTag("check_update")) {
                        Text(text = "بررسی بروزرسانی", fontSize = 12.sp, color = colors.textPrimary)
                    }
                }
            }
        }
        bottomSpacer()
    }
}

/**
 * A label with a red button whose content the caller supplies. The button runs onClear when
 * tapped.
 */
@Composable
private fun ClearRow(label: String, tag: String, buttonContent: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit, onClear: () -> Unit) {
    val colors = AppTheme.colors
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(text = label, color = colors.textSecondary, fontSize = 13.sp, modifier = Modifier.weight(1f))
        Button(
            onClick = onClear,
            colors = ButtonDefaults.buttonColors(containerColor = colors.error),
            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp),
            modifier = Modifier.testTag(tag),
            content = buttonContent
        )
    }
}
