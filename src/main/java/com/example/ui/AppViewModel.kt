package com.example.ui

import android.app.Application
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.webkit.CookieManager
import android.widget.Toast
import androidx.core.content.FileProvider
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.BuildConfig
import com.example.api.RetrofitClient
import com.example.data.AppDatabase
import com.example.data.AppUpdateInfo
import com.example.data.ContentEntity
import com.example.data.EpisodeEntity
import com.example.data.GenreEntity
import com.example.data.OSTPartEntity
import com.example.data.PendingCommentEntity
import com.example.data.PlaybackProgressEntity
import com.example.data.Repository
import com.example.data.SubtitleSettingEntity
import com.example.data.UserEntity
import com.example.data.WatchedItemUI
import com.example.data.WishlistEntity
import com.example.data.WpCategoryItem
import com.example.data.WpCategoryRepository
import com.example.data.deletePendingCommentsByIds
import com.example.ui.addGenre as addGenreBody
import com.example.ui.deleteDownloadedSong as deleteDownloadedSongBody
import com.example.ui.fetchAndSelectContentByUrl as fetchAndSelectContentByUrlBody
import com.example.ui.screens.CommentSortType
import com.example.ui.theme.ThemeMode
import com.example.utils.ComingSoonUtils
import com.example.utils.LinkParser
import com.example.utils.OstMediaNotificationManager
import com.example.utils.PrmzParser
import com.example.utils.SecurityUtils
import com.example.utils.SubtitleManager
import com.example.utils.UrlUtils
import java.io.File
import java.net.URL
import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * The app's single view model: navigation, catalog, details, comments, wishlist, sign-in,
 * subscription, payment and the soundtrack player. Most work is done by the pieces in this
 * package (extension functions and small classes); the methods here start and join them.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class AppViewModel(application: Application) : AndroidViewModel(application) {

    /** One row of the panel's order list; only a paid one counts as a purchase. */
    data class UserTransaction(
        val id: String,
        val title: String,
        val amount: String,
        val date: String,
        val status: String,
        val isPaid: Boolean
    )

    /** A paid plan queued behind the active one, activated from the panel. */
    data class ReservedSubscription(
        val title: String,
        val days: Int,
        val date: String,
        val activateUrl: String = ""
    )

    /** What the purchase-success dialog shows; built positionally by the verify pieces. */
    data class PurchaseSuccessResult(
        val transaction: UserTransaction?,
        val currentDays: Int,
        private val reserved: Boolean,
        val reservedSubscription: ReservedSubscription?
    ) {
        /**
         * True when a reserved plan was present when the purchase was verified;
         * handleSuccessfulPayment passes exactly "reserved != null" here, and the dialog then also
         * has reservedSubscription to show.
         */
        fun isReserved(): Boolean = reserved
    }

    /** The page the in-app payment / panel web view shows. */
    data class PaymentWebState(val url: String, val planId: Int?, val title: String)

    /**
     * Built once per view model on the app-wide database; it is public because the helpers in this
     * package reach the database through the view model.
     */
    val repository = Repository(AppDatabase.getDatabase(application))

    /**
     * Only the theme mode is kept in these plain prefs; cookies and passwords are written to
     * securePrefs() instead.
     */
    private val settingsPrefs = application.getSharedPreferences("app_settings", Context.MODE_PRIVATE)

    // ---------------------------------------------------------------- navigation
    internal val _currentScreen = MutableStateFlow<Screen>(Screen.Catalog)
    val currentScreen: StateFlow<Screen> = _currentScreen.asStateFlow()
    /**
     * Screens to return to, newest last. It is a plain ArrayDeque with no locking, and the calls
     * here reach it on the main dispatcher (UI callbacks, default viewModelScope.launch, or
     * withContext(Main)).
     */
    private val backStack = ArrayDeque<Screen>()

    // ---------------------------------------------------------------- user / subscription
    internal val _currentUser = MutableStateFlow<UserEntity?>(null)
    val currentUser: StateFlow<UserEntity?> = _currentUser.asStateFlow()
    /**
     * Raw Cookie header value of the panel session, null when there is none. The setter is
     * synchronized on the view model, the same lock init takes for its check-then-set, so a
     * sign-in writing the cookie cannot interleave with the restore of the saved one.
     */
    internal var storedCookieString: String? = null
        @Synchronized set

    /**
     * Orders in the order the buy page lists them; everywhere here the first paid entry is taken
     * as the latest purchase.
     */
    internal val _userRecentTransactions = MutableStateFlow<List<UserTransaction>>(emptyList())
    val userRecentTransactions: StateFlow<List<UserTransaction>> = _userRecentTransactions.asStateFlow()
    /**
     * Latest paid order known to the app; verifyAndProcessPaymentResult compares against it to
     * tell a new payment from one that already existed.
     */
    internal val _lastPurchasedSubscription = MutableStateFlow<UserTransaction?>(null)
    val lastPurchasedSubscription: StateFlow<UserTransaction?> = _lastPurchasedSubscription.asStateFlow()
    internal val _reservedSubscription = MutableStateFlow<ReservedSubscription?>(null)
    val reservedSubscription: StateFlow<ReservedSubscription?> = _reservedSubscription.asStateFlow()
    /**
     * Non-null while the purchase-success dialog is up; dismissPurchaseSuccessDialog clears it,
     * and handleSuccessfulPayment only fills it while it is null.
     */
    internal val _purchaseSuccessResult = MutableStateFlow<PurchaseSuccessResult?>(null)
    val purchaseSuccessResult: StateFlow<PurchaseSuccessResult?> = _purchaseSuccessResult.asStateFlow()
    private val _activePaymentState = MutableStateFlow<PaymentWebState?>(null)
    /**
     * A non-null value means the payment or panel web view is open; openPaymentWebView and
     * closePaymentWebView are its only writers here.
     */
    val activePaymentState: StateFlow<PaymentWebState?> = _activePaymentState.asStateFlow()

    // ---------------------------------------------------------------- catalog
    internal val _catalogContent = MutableStateFlow<List<ContentEntity>>(emptyList())
    val catalogContent: StateFlow<List<ContentEntity>> = _catalogContent.asStateFlow()
    /**
     * 1-based catalog page; resetHome and clearCatalogFilters set it back to 1 when they show the
     * cached first page instead of loading.
     */
    val currentPage = MutableStateFlow(1)
    val totalPages = MutableStateFlow(1)
    /**
     * True while a catalog page load runs; applySearch holds back its result toast while it is
     * set, and loadHomeSections does not start a second load.
     */
    val isSyncing = MutableStateFlow(false)
    /**
     * Filters read by the page loader. At most one of the search query and the category URL is
     * non-empty, because every setter here clears the other one.
     */
    val appliedSearchQuery = MutableStateFlow("")
    val appliedCategoryUrl = MutableStateFlow("")
    val lastSyncStatus = MutableStateFlow("")
    /**
     * First page of the unfiltered catalog; while it is set, resetHome and clearCatalogFilters
     * show it without any request.
     */
    internal var homePage1Cache: List<ContentEntity>? = null

    // ---------------------------------------------------------------- details
    internal val _selectedContentDetails = MutableStateFlow<ContentEntity?>(null)
    val selectedContentDetails: StateFlow<ContentEntity?> = _selectedContentDetails.asStateFlow()
    internal val _selectedContentEpisodes = MutableStateFlow<List<EpisodeEntity>>(emptyList())
    val selectedContentEpisodes: StateFlow<List<EpisodeEntity>> = _selectedContentEpisodes.asStateFlow()

    // ---------------------------------------------------------------- comments of a post
    internal val _selectedContentComments = MutableStateFlow<List<CommentItem>>(emptyList())
    val selectedContentComments: StateFlow<List<CommentItem>> = _selectedContentComments.asStateFlow()
    internal val _totalCommentsCount = MutableStateFlow(0)
    val totalCommentsCount: StateFlow<Int> = _totalCommentsCount.asStateFlow()
    internal val _hasMoreComments = MutableStateFlow(false)
    val hasMoreComments: StateFlow<Boolean> = _hasMoreComments.asStateFlow()
    internal val _isCommentsLoading = MutableStateFlow(false)
    val isCommentsLoading: StateFlow<Boolean> = _isCommentsLoading.asStateFlow()
    internal val _isLoadingMoreComments = MutableStateFlow(false)
    val isLoadingMoreComments: StateFlow<Boolean> = _isLoadingMoreComments.asStateFlow()
    internal val _isSyncingLikes = MutableStateFlow(false)
    val isSyncingLikes: StateFlow<Boolean> = _isSyncingLikes.asStateFlow()
    internal val _isSubmittingComment = MutableStateFlow(false)
    val isSubmittingComment: StateFlow<Boolean> = _isSubmittingComment.asStateFlow()
    private val _likedCommentIds = MutableStateFlow<Set<Int>>(emptySet())
    val likedCommentIds: StateFlow<Set<Int>> = _likedCommentIds.asStateFlow()
    private val _commentSortType = MutableStateFlow(CommentSortType.NEWEST)
    val commentSortType: StateFlow<CommentSortType> = _commentSortType.asStateFlow()
    /**
     * Post whose comments are on screen. Every comment reply checks it before writing, so a late
     * answer for a post the user has already left is dropped.
     */
    internal var currentCommentsPostId: Int? = null
    /**
     * Vote counts by comment id. parseCommentsJson prefers them over the count in the JSON, so a
     * vote kept here outlives a reload. It is a concurrent map because it is read on IO threads.
     */
    internal val commentLikesCache: MutableMap<Int, Int> = java.util.concurrent.ConcurrentHashMap()
    /**
     * Last comment page loaded for currentCommentsPostId; fetchComments resets it to 1, and
     * loadMoreComments advances it only when the next page arrived for the same post.
     */
    private var commentsPage = 1

    // ---------------------------------------------------------------- latest site comments
    internal val _latestSiteComments = MutableStateFlow<List<SiteCommentItem>>(emptyList())
    val latestSiteComments: StateFlow<List<SiteCommentItem>> = _latestSiteComments.asStateFlow()
    internal val _isLoadingSiteComments = MutableStateFlow(false)
    val isLoadingSiteComments: StateFlow<Boolean> = _isLoadingSiteComments.asStateFlow()
    internal val _hasMoreSiteComments = MutableStateFlow(true)
    val hasMoreSiteComments: StateFlow<Boolean> = _hasMoreSiteComments.asStateFlow()
    /**
     * Last page of the site-wide comment list that was loaded; loadMoreSiteComments asks for the
     * one after it.
     */
    internal val _siteCommentsPage = MutableStateFlow(1)
    /**
     * Scroll position of the latest-comments list, held in the view model so the list can restore
     * it when it is shown again.
     */
    private val _latestCommentsScrollIndex = MutableStateFlow(0)
    val latestCommentsScrollIndex: StateFlow<Int> = _latestCommentsScrollIndex.asStateFlow()
    private val _latestCommentsScrollOffset = MutableStateFlow(0)
    val latestCommentsScrollOffset: StateFlow<Int> = _latestCommentsScrollOffset.asStateFlow()

    // ---------------------------------------------------------------- home sections
    internal val _dailySuggestedPost = MutableStateFlow<ContentEntity?>(null)
    val dailySuggestedPost: StateFlow<ContentEntity?> = _dailySuggestedPost.asStateFlow()
    internal val _dailySuggestedTopComments = MutableStateFlow<List<CommentItem>>(emptyList())
    val dailySuggestedTopComments: StateFlow<List<CommentItem>> = _dailySuggestedTopComments.asStateFlow()
    internal val _isDailySuggestedLoading = MutableStateFlow(false)
    val isDailySuggestedLoading: StateFlow<Boolean> = _isDailySuggestedLoading.asStateFlow()
    internal val _isDailySuggestedCommentsLoading = MutableStateFlow(false)
    val isDailySuggestedCommentsLoading: StateFlow<Boolean> = _isDailySuggestedCommentsLoading.asStateFlow()
    internal val _exclusiveContents = MutableStateFlow<List<ContentEntity>>(emptyList())
    val exclusiveContents: StateFlow<List<ContentEntity>> = _exclusiveContents.asStateFlow()
    internal val _isExclusiveLoading = MutableStateFlow(false)
    val isExclusiveLoading: StateFlow<Boolean> = _isExclusiveLoading.asStateFlow()
    internal val _comingSoonContents = MutableStateFlow<List<ContentEntity>>(emptyList())
    val comingSoonContents: StateFlow<List<ContentEntity>> = _comingSoonContents.asStateFlow()
    internal val _isComingSoonLoading = MutableStateFlow(false)
    val isComingSoonLoading: StateFlow<Boolean> = _isComingSoonLoading.asStateFlow()

    private val _broadcastSchedule = MutableStateFlow<List<BroadcastDay>>(emptyList())
    val broadcastSchedule: StateFlow<List<BroadcastDay>> = _broadcastSchedule.asStateFlow()
    private val _isBroadcastLoading = MutableStateFlow(false)
    val isBroadcastLoading: StateFlow<Boolean> = _isBroadcastLoading.asStateFlow()

    internal val _trendingKorea = MutableStateFlow<List<ContentEntity>>(emptyList())
    val trendingKorea: StateFlow<List<ContentEntity>> = _trendingKorea.asStateFlow()
    /**
     * Has no public flow; only helpers in this package read or write it.
     */
    internal val _trendingKoreaCompleted = MutableStateFlow<List<ContentEntity>>(emptyList())
    internal val _trendingChina = MutableStateFlow<List<ContentEntity>>(emptyList())
    val trendingChina: StateFlow<List<ContentEntity>> = _trendingChina.asStateFlow()
    internal val _trendingJapan = MutableStateFlow<List<ContentEntity>>(emptyList())
    val trendingJapan: StateFlow<List<ContentEntity>> = _trendingJapan.asStateFlow()
    internal val _isTrendingLoading = MutableStateFlow(false)
    val isTrendingLoading: StateFlow<Boolean> = _isTrendingLoading.asStateFlow()
    /**
     * Starts at the year in which the view model was created; fetchTrendingByCountry sets it again
     * after each successful load.
     */
    internal val _trendingCurrentYear = MutableStateFlow(Calendar.getInstance().get(Calendar.YEAR))
    val trendingCurrentYear: StateFlow<Int> = _trendingCurrentYear.asStateFlow()

    // ---------------------------------------------------------------- suggested tab
    internal val _suggestedContents = MutableStateFlow<List<ContentEntity>>(emptyList())
    val suggestedContents: StateFlow<List<ContentEntity>> = _suggestedContents.asStateFlow()
    internal val _isSuggestedLoading = MutableStateFlow(false)
    val isSuggestedLoading: StateFlow<Boolean> = _isSuggestedLoading.asStateFlow()
    /**
     * Paging of the suggested tab, 1-based, in the same form as currentPage and totalPages.
     */
    val suggestedPage = MutableStateFlow(1)
    val suggestedTotalPages = MutableStateFlow(1)

    // ---------------------------------------------------------------- genres / categories
    val wpCategories = MutableStateFlow<List<WpCategoryItem>>(emptyList())
    val isWpCategoriesLoading = MutableStateFlow(false)
    /**
     * Collected from the database only while the UI observes it, and kept for 5 seconds after the
     * last observer leaves, so a short gap such as a configuration change does not restart the
     * query.
     */
    val allGenres: StateFlow<List<GenreEntity>> =
        repository.allGenres.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    // ---------------------------------------------------------------- wishlist / history
    internal val _favoriteContentIds = MutableStateFlow<Set<Int>>(emptySet())
    val favoriteContentIds: StateFlow<Set<Int>> = _favoriteContentIds.asStateFlow()
    internal val _favoriteContents = MutableStateFlow<List<ContentEntity>>(emptyList())
    val favoriteContents: StateFlow<List<ContentEntity>> = _favoriteContents.asStateFlow()
    /**
     * transformLatest restarts the per-user query whenever _currentUser changes and cancels the
     * previous one, so a history of a signed-out or replaced user stops being emitted.
     */
    val recentWatched: StateFlow<List<WatchedItemUI>> =
        _currentUser.transformLatest<UserEntity?, List<WatchedItemUI>> { user -> UserWatchedFlatMap(this@AppViewModel)(this, user) }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    val userPlaybackProgress: StateFlow<List<PlaybackProgressEntity>> =
        _currentUser.transformLatest<UserEntity?, List<PlaybackProgressEntity>> { user -> UserProgressFlatMap(this@AppViewModel)(this, user) }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    // ---------------------------------------------------------------- subtitles
    internal val _subtitleSettings = MutableStateFlow(SubtitleSettingEntity())
    val subtitleSettings: StateFlow<SubtitleSettingEntity> = _subtitleSettings.asStateFlow()

    // ---------------------------------------------------------------- soundtrack (OST)
    internal val _currentOstAlbum = MutableStateFlow<OSTAlbum?>(null)
    val currentOstAlbum: StateFlow<OSTAlbum?> = _currentOstAlbum.asStateFlow()
    /**
     * -1 means no track is selected; stopOstPlayback sets it back to -1 and toggleOstPlayPause
     * treats it as track 0.
     */
    internal val _currentPlayingTrackIndex = MutableStateFlow(-1)
    val currentPlayingTrackIndex: StateFlow<Int> = _currentPlayingTrackIndex.asStateFlow()
    private val _isOstPlaying = MutableStateFlow(false)
    val isOstPlaying: StateFlow<Boolean> = _isOstPlaying.asStateFlow()
    private val _ostPlaybackPosition = MutableStateFlow(0L)
    val ostPlaybackPosition: StateFlow<Long> = _ostPlaybackPosition.asStateFlow()
    private val _ostPlaybackDuration = MutableStateFlow(0L)
    val ostPlaybackDuration: StateFlow<Long> = _ostPlaybackDuration.asStateFlow()
    internal val _isDownloadingOst = MutableStateFlow(false)
    val isDownloadingOst: StateFlow<Boolean> = _isDownloadingOst.asStateFlow()
    internal val _currentDownloadingZipUrl = MutableStateFlow("")
    val currentDownloadingZipUrl: StateFlow<String> = _currentDownloadingZipUrl.asStateFlow()
    internal val _ostDownloadProgress = MutableStateFlow("")
    val ostDownloadProgress: StateFlow<String> = _ostDownloadProgress.asStateFlow()
    internal val _downloadedSongs = MutableStateFlow<List<DownloadedSongItem>>(emptyList())
    val downloadedSongs: StateFlow<List<DownloadedSongItem>> = _downloadedSongs.asStateFlow()
    /**
     * The one live MediaPlayer. Its listeners compare against this field by identity, so callbacks
     * from a player already released are ignored.
     */
    private var ostPlayer: MediaPlayer? = null
    /**
     * Position ticker of the current player; releaseOstPlayer and startOstProgressTicker cancel it
     * before replacing it.
     */
    private var ostProgressJob: Job? = null

    // ---------------------------------------------------------------- theme / update
    private val _themeMode = MutableStateFlow(
        ThemeMode.entries.firstOrNull { it.name == settingsPrefs.getString(KEY_THEME_MODE, null) } ?: ThemeMode.LIGHT
    )
    /**
     * The initial value is the stored theme name looked up among the ThemeMode entries; a missing
     * or unknown name gives LIGHT.
     */
    val themeMode: StateFlow<ThemeMode> = _themeMode.asStateFlow()
    private val _appUpdateInfo = MutableStateFlow<AppUpdateInfo?>(null)
    val appUpdateInfo: StateFlow<AppUpdateInfo?> = _appUpdateInfo.asStateFlow()

    /**
     * Startup work. Each part runs in its own coroutine with its own catch, so one failing does
     * not stop the others.
     */
    init {
        viewModelScope.launch {
            try {
                // Awaited in the same coroutine before the user lookup, so the lookup runs only
                // after the database call has finished.
                repository.checkAndPrepopulateDb()
                val restored = repository.getFirstUser()
                // A sign-in that finished first is kept, and so is the cookie that a sign-in still running has set meanwhile
                if (_currentUser.compareAndSet(null, restored)) {
                    // A blank saved cookie is treated as none; if the encrypted store cannot be
                    // opened, securePrefs() yields null and nothing is restored.
                    val saved = securePrefs()?.getString(KEY_LAST_COOKIE, "")?.takeIf { it.isNotBlank() }
                    synchronized(this@AppViewModel) { if (storedCookieString == null) storedCookieString = saved }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        viewModelScope.launch {
            try {
                // This collect does not return while the database flow stays open, so it lives as
                // long as viewModelScope.
                repository.subtitleSettings.collect(SubtitleSettingsCollector(this@AppViewModel))
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        viewModelScope.launch {
            try {
                // transformLatest drops the previous user's wishlist query when the user changes,
                // so the collector only receives lists of the current user.
                _currentUser.transformLatest<UserEntity?, List<WishlistEntity>> { user -> UserWishlistFlatMap(this@AppViewModel)(this, user) }
                    .collect(WishlistCollector(this@AppViewModel))
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // The notification's buttons reach this instance through static callbacks; onCleared sets
        // them back to null, so a cleared view model is neither called nor kept reachable through
        // them.
        OstMediaNotificationManager.onPrev = { viewModelScope.launch { playPreviousOstTrack() } }
        OstMediaNotificationManager.onTogglePlayPause = { viewModelScope.launch { toggleOstPlayPause() } }
        OstMediaNotificationManager.onNext = { viewModelScope.launch { playNextOstTrack() } }
        OstMediaNotificationManager.onStop = { viewModelScope.launch { stopOstPlayback() } }
        // refreshDownloadedSongs is a suspend function, so it needs a coroutine of its own here.
        viewModelScope.launch { refreshDownloadedSongs() }
        // Silent check: with manual false, no toast is shown for "up to date" or for errors.
        checkForAppUpdate(manual = false)
    }

    /**
     * The player is released first, then the static callbacks are unhooked, then the notification
     * is removed; a failing dismiss is ignored.
     */
    override fun onCleared() {
        releaseOstPlayer()
        OstMediaNotificationManager.onPrev = null
        OstMediaNotificationManager.onTogglePlayPause = null
        OstMediaNotificationManager.onNext = null
        OstMediaNotificationManager.onStop = null
        try {
            OstMediaNotificationManager.dismissNotification(getApplication())
        } catch (_: Exception) {}
        super.onCleared()
    }

    /**
     * Returns null instead of throwing when the encrypted store cannot be opened, so every caller
     * uses ?. and treats the value as absent.
     */
    private fun securePrefs(): android.content.SharedPreferences? = try {
        SecurityUtils.getEncryptedPrefs(getApplication())
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }

    /**
     * Uses the application context; a Toast has to be shown from the main thread, which is why the
     * IO paths wrap their calls in withContext(Main).
     */
    private fun toast(message: String) {
        Toast.makeText(getApplication(), message, Toast.LENGTH_SHORT).show()
    }

    // ================================================================ navigation

    fun navigateTo(screen: Screen) {
        // The same screen twice is ignored, so repeated taps do not stack duplicates. Going to the
        // catalog empties the history instead of pushing onto it, which makes the catalog the
        // root. Example: Catalog, then Details(5), then Profile leaves [Catalog, Details(5)] on
        // the stack; navigateTo(Catalog) then clears it.
        val current = _currentScreen.value
        if (current == screen) return
        if (screen is Screen.Catalog) backStack.clear() else backStack.addLast(current)
        _currentScreen.value = screen
    }

    fun navigateBack() {
        // An empty stack lands on the catalog, so back always has a screen to show.
        _currentScreen.value = backStack.removeLastOrNull() ?: Screen.Catalog
    }

    /** Home tab: clears search and category, shows catalog page 1 (cached when possible). */
    fun resetHome() {
        appliedSearchQuery.value = ""
        appliedCategoryUrl.value = ""
        navigateTo(Screen.Catalog)
        // The cached first page is shown with the page reset to 1 and no request; without a cache,
        // page 1 is loaded.
        val cached = homePage1Cache
        if (cached != null) {
            currentPage.value = 1
            _catalogContent.value = cached
        } else {
            fetchPromoviesPage(1)
        }
    }

    // ================================================================ catalog / search

    fun fetchPromoviesPage(page: Int) {
        // Fire and forget on IO; fetchPromoviesPageBody does the whole load, and nothing here
        // cancels an earlier one.
        viewModelScope.launch(Dispatchers.IO) { fetchPromoviesPageBody(page) }
    }

    /** Drops search and category and shows the home page 1 again. */
    fun clearCatalogFilters() {
        appliedSearchQuery.value = ""
        appliedCategoryUrl.value = ""
        val cached = homePage1Cache
        if (cached != null) {
            currentPage.value = 1
            _catalogContent.value = cached
        } else {
            fetchPromoviesPage(1)
        }
    }

    /** Searches the site; an empty result is reported by toast (errors are toasted by the page load). */
    fun applySearch(query: String) {
        // Trimmed before it is stored, so the page loader sees the query without surrounding
        // spaces; any category is dropped.
        appliedSearchQuery.value = query.trim()
        appliedCategoryUrl.value = ""
        viewModelScope.launch(Dispatchers.IO) {
            // The body is called directly in this coroutine, rather than through
            // fetchPromoviesPage, so the count below is read only after the load has finished.
            fetchPromoviesPageBody(1)
            // The size of the list on screen after the load, reported by the toast below.
            val importedCount = _catalogContent.value.size
            withContext(Dispatchers.Main) {
                // Skipped while another page load is still running, so the toast does not report a
                // list that is about to change.
                if (!isSyncing.value) showPromoviesFetchResult(getApplication<Application>(), null, importedCount)
            }
        }
    }

    fun applyCategory(categoryUrl: String) {
        // A category replaces any search; the catalog is brought forward and page 1 of the
        // category is loaded.
        appliedCategoryUrl.value = categoryUrl.trim()
        appliedSearchQuery.value = ""
        navigateTo(Screen.Catalog)
        fetchPromoviesPage(1)
    }

    fun fetchWpCategories() {
        // The guard flag is set before launching, so a second call during the load returns at
        // once; the finally block runs WpCategoriesLoadingReset on every outcome.
        if (isWpCategoriesLoading.value) return
        isWpCategoriesLoading.value = true
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val response = RetrofitClient.annyeongApi.getRawUrl(
                    "https://catalog.example/wp-json/wp/v2/categories?per_page=100&orderby=count&order=desc"
                )
                val body = if (response.isSuccessful) response.body()?.string()?.trim() else null
                val fetched = mutableListOf<WpCategoryItem>()
                // Only a JSON array body is parsed; an HTML error page or an object leaves the
                // list empty, which leads to the presets below.
                if (body != null && body.startsWith("[")) {
                    val arr = JSONArray(body)
                    for (i in 0 until arr.length()) {
                        val obj = arr.optJSONObject(i) ?: continue
                        val name = PrmzParser.unescapeHtml(obj.optString("name", ""))
                        val link = obj.optString("link", "")
                        // Entries without a name or a link are skipped, as are names that contain
                        // the Persian word for download.
                        if (name.isBlank() || link.isBlank() || name.contains("دانلود")) continue
                        fetched.add(
                            WpCategoryItem(
                                id = obj.optInt("id", 0),
                                name = name,
                                slug = obj.optString("slug", ""),
                                link = link,
                                count = obj.optInt("count", 0),
                                parent = obj.optInt("parent", 0)
                            )
                        )
                    }
                }
                // An empty parse, for example after an HTTP error, gives the built-in preset list
                // rather than an empty screen.
                val result = if (fetched.isNotEmpty()) fetched else WpCategoryRepository.presetCategories
                withContext(Dispatchers.Main) { WpCategoriesRefresher(this@AppViewModel, result)() }
            } catch (e: Exception) {
                e.printStackTrace()
                withContext(Dispatchers.Main) {
                    // On an exception, the presets are shown only when no categories are loaded
                    // yet, so an earlier successful list is kept.
                    if (wpCategories.value.isEmpty()) {
                        WpCategoriesRefresher(this@AppViewModel, WpCategoryRepository.presetCategories)()
                    }
                }
            } finally {
                withContext(Dispatchers.Main) { WpCategoriesLoadingReset(this@AppViewModel)() }
            }
        }
    }

    // ================================================================ details

    fun selectContent(contentId: Int, initialTab: Int = 0, highlightCommentId: Int? = null) {
        navigateTo(Screen.Details(contentId, initialTab, highlightCommentId))
        // Details are cleared only when a different post opens, so reopening the same post keeps
        // its old data on screen while it refreshes.
        if (_selectedContentDetails.value?.id != contentId) {
            _selectedContentDetails.value = null
            _selectedContentEpisodes.value = emptyList()
        }
        // The stored copy is shown first, then the network refresh runs; forceUiUpdate is true
        // only when nothing was stored, so the remote copy must fill the screen.
        viewModelScope.launch {
            try {
                val local = repository.getContentById(contentId)
                if (local != null) {
                    _selectedContentDetails.value = local
                    _selectedContentEpisodes.value = repository.getEpisodesForContent(contentId)
                }
                fetchAndRefreshPost(contentId, local == null)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // Comments are requested in parallel with the details, not after them.
        fetchComments(contentId)
    }

    /**
     * Reads one post again from the content site (by id, then by include on the mirror), stores
     * it with its episodes and soundtrack parts, and updates the open details when it is the same
     * post or when [forceUiUpdate] is set.
     */
    fun fetchAndRefreshPost(contentId: Int, forceUiUpdate: Boolean) {
        val realPostId = toRealPostId(contentId)
        // Ids that map to 0 or less are not fetched at all.
        if (realPostId <= 0) return
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val primary = fetchPostJson("https://catalog.example/wp-json/wp/v2/posts/$realPostId?_embed=1")
                if (primary != null) {
                    // A post that storeRefreshedPost cannot parse ends the whole refresh; the
                    // mirror is tried only when the primary site gave no post object.
                    val (parsed, content, episodes) = storeRefreshedPost(primary) ?: return@launch
                    withContext(Dispatchers.Main) { applyRefreshedPost(forceUiUpdate, parsed, content, episodes) }
                    return@launch
                }
                // The mirror is queried with include, which answers with an array; fetchPostJson
                // takes its first element.
                val fallback = fetchPostJson("https://mirror.example/wp-json/wp/v2/posts?include=$realPostId&_embed=1")
                if (fallback != null) {
                    val (parsed, content, episodes) = storeRefreshedPost(fallback) ?: return@launch
                    withContext(Dispatchers.Main) { applyRefreshedPost(forceUiUpdate, parsed, content, episodes) }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /** GETs a URL and returns the first post object of an object or array body. */
    private suspend fun fetchPostJson(url: String): JSONObject? = try {
        // An array yields its first element, or null when empty. An object counts only if it has a
        // non-zero id, so an error object without one gives null. Exceptions and other bodies also
        // give null.
        val response = RetrofitClient.annyeongApi.getRawUrl(url)
        val body = if (response.isSuccessful) response.body()?.string()?.trim() else null
        when {
            body == null -> null
            body.startsWith("[") -> JSONArray(body).optJSONObject(0)
            body.startsWith("{") -> JSONObject(body).takeIf { it.optInt("id", 0) != 0 }
            else -> null
        }
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }

    /**
     * Parses a post and keeps the stored orderIndex, so a refresh does not move the title in
     * catalog order. It writes the content, then syncs episodes and soundtrack parts from the link
     * lists. If the post yields no links of either kind, the sync is skipped and the stored rows
     * stay. The returned episodes are read back from the database after the writes.
     */
    private suspend fun storeRefreshedPost(obj: JSONObject): Triple<com.example.utils.PrmzParsedData, ContentEntity, List<EpisodeEntity>>? {
        val parsed = PrmzParser.parsePostJson(obj, 0) ?: return null
        val existing = repository.getContentById(parsed.content.id)
        val content = parsed.content.copy(orderIndex = existing?.orderIndex ?: parsed.content.orderIndex)
        repository.insertContent(content)
        // The link parser takes the links as one newline-joined text, together with the subtitle
        // links.
        val episodes = if (parsed.episodeLinks.isNotEmpty()) LinkParser.parseEpisodeLinks(content.id, parsed.episodeLinks.joinToString("\n"), parsed.subtitleLinks) else emptyList()
        val ostParts = if (parsed.ostLinks.isNotEmpty()) LinkParser.parseOstLinks(content.id, parsed.ostLinks.joinToString("\n")) else emptyList()
        if (episodes.isNotEmpty() || ostParts.isNotEmpty()) {
            repository.syncEpisodesAndOst(content.id, episodes, ostParts)
        }
        return Triple(parsed, content, repository.getEpisodesForContent(content.id))
    }

    /** Non-suspend entry for a click (broadcast schedule): fetch by slug, store and open. */
    fun fetchAndSelectContentByUrl(url: String) {
        // Non-suspend wrapper; the body runs on the IO dispatcher.
        viewModelScope.launch(Dispatchers.IO) { fetchAndSelectContentByUrlBody(url) }
    }

    // ================================================================ playback / history

    fun selectEpisodeToPlay(contentId: Int, episodeId: Int, quality: String = "1080p") {
        // Only navigates; the player screen gets the ids and the quality through the Screen value.
        navigateTo(Screen.Player(contentId, episodeId, quality))
    }

    fun savePlaybackProgress(contentId: Int, episodeId: Int, positionMs: Long) {
        // Guests are saved under user id 0; when sign-in creates a new local user, login moves
        // those rows to it through transferGuestProgressToUser.
        val userId = _currentUser.value?.id ?: 0
        viewModelScope.launch {
            try {
                repository.savePlaybackProgress(PlaybackProgressEntity(userId = userId, contentId = contentId, episodeId = episodeId, positionMs = positionMs))
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Uses the same user-id rule as savePlaybackProgress: 0 for a guest.
     */
    suspend fun getPlaybackProgress(contentId: Int, episodeId: Int): PlaybackProgressEntity? =
        repository.getPlaybackProgress(_currentUser.value?.id ?: 0, contentId, episodeId)

    fun removeFromHistory(progress: PlaybackProgressEntity) {
        // Deletion is done by deletePlaybackProgress inside the view model's scope.
        viewModelScope.launch { deletePlaybackProgress(this@AppViewModel, progress) }
    }

    /** Same trailer signals as the progress writer: such items never enter the watch history. */
    fun isTeaserOrTrailer(content: ContentEntity?, episode: EpisodeEntity?): Boolean {
        val keywords = listOf("تیزر", "تریلر", "آنونس", "teaser", "trailer", "preview")
        // Any title whose status is COMING_SOON counts as a trailer, whatever the episode.
        if (content?.status == "COMING_SOON") return true
        val titleLower = content?.title?.lowercase() ?: ""
        if (keywords.any { titleLower.contains(it) }) return true
        // Without an episode, only the status and title checks above apply.
        if (episode == null) return false
        if (episode.duration == "تیزر رسمی") return true
        val epTitleLower = episode.title.trim().lowercase()
        if (keywords.any { epTitleLower.contains(it) }) return true
        // An episode counts as a trailer if any of its three quality URLs contains the trailer
        // host or one of the English trailer words.
        val urls = listOf(episode.url480p, episode.url720p, episode.url1080p)
        if (urls.any { url ->
                val u = url.lowercase()
                u.contains("uptrailer.ir") || u.contains("teaser") || u.contains("trailer") || u.contains("preview")
            }) return true
        val trailerUrl = content?.trailerUrl
        // The last check is an episode URL equal, ignoring case, to the title's trailer URL, for
        // example url720p equal to trailerUrl. Blank URLs never match, and a blank trailer URL
        // disables the check.
        return !trailerUrl.isNullOrBlank() && urls.any { it.isNotBlank() && it.equals(trailerUrl, ignoreCase = true) }
    }

    fun updateSubtitleSettings(
        fontSize: Float,
        fontColor: String,
        fontFamily: String,
        backgroundColor: String,
        paddingBottom: Int,
        borderStyle: String,
        borderColor: String
    ) {
        // Persisting is done by updateSubtitleSettingsAction; any failure is only logged.
        viewModelScope.launch {
            try {
                updateSubtitleSettingsAction(fontSize, fontColor, fontFamily, backgroundColor, paddingBottom, borderStyle, borderColor)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    // ================================================================ comments of a post

    fun setCommentSortType(type: CommentSortType) {
        // No-op for the current sort. Otherwise the loaded list is re-sorted without a new
        // request, using the first-page comparators.
        if (_commentSortType.value == type) return
        _commentSortType.value = type
        _selectedContentComments.value = sortComments(_selectedContentComments.value, type, firstPage = true)
    }

    /** Sorts with the first-page or next-page comparators; pending comments stay on top. */
    private fun sortComments(list: List<CommentItem>, type: CommentSortType, firstPage: Boolean): List<CommentItem> {
        val (pending, posted) = list.partition { it.isPending }
        // Posted comments grouped by parent id, used by the reply-count comparators to count each
        // comment's descendants.
        val childrenMap = posted.groupBy { it.parentId }
        // There are two comparator sets, one for a fresh first page and one for lists merged with
        // later pages; the choice is made by the firstPage argument alone.
        val comparator: Comparator<CommentItem> = if (firstPage) {
            when (type) {
                CommentSortType.NEWEST -> FirstPageIdDescending()
                CommentSortType.OLDEST -> FirstPageIdAscending()
                CommentSortType.MOST_LIKES -> FirstPageLikesDescending()
                CommentSortType.MOST_REPLIES -> FirstPageDescendantsDescending(childrenMap)
            }
        } else {
            when (type) {
                CommentSortType.NEWEST -> NextPageIdDescending()
                CommentSortType.OLDEST -> NextPageIdAscending()
                CommentSortType.MOST_LIKES -> NextPageLikesDescending()
                CommentSortType.MOST_REPLIES -> NextPageDescendantsDescending(childrenMap)
            }
        }
        // Pending comments keep their incoming order ahead of all posted ones, whatever the sort.
        return pending + posted.sortedWith(comparator)
    }

    internal fun fetchComments(contentId: Int) {
        // Paging state is reset synchronously on the caller's thread, so the UI shows an empty
        // loading list at once, and any reply for an earlier post is rejected by the
        // currentCommentsPostId check.
        val realPostId = toRealPostId(contentId)
        currentCommentsPostId = realPostId
        commentsPage = 1
        _selectedContentComments.value = emptyList()
        _totalCommentsCount.value = 0
        _isCommentsLoading.value = true
        viewModelScope.launch(Dispatchers.IO) {
            var pending: List<CommentItem> = emptyList()
            try {
                // Pending comments are read before the request, so they can still be shown when
                // the site fails.
                val pendingEntities = repository.getPendingCommentsForPost(realPostId)
                val response = RetrofitClient.annyeongApi.getRawUrl(commentsUrl(realPostId, 1))
                val body = if (response.isSuccessful) response.body()?.string()?.trim() else null
                // A failed or non-array reply shows only the local pending queue, or stops the
                // spinner when the queue is empty.
                if (body == null || !body.startsWith("[")) {
                    pending = pendingEntities.map { it.toCommentItem() }
                    withContext(Dispatchers.Main) {
                        if (currentCommentsPostId != realPostId) return@withContext
                        if (pending.isNotEmpty()) showPendingComments(pending) else stopCommentsLoading()
                    }
                    return@launch
                }
                val parsed = parseCommentsJson(body)
                // Pending comments that the site now shows are dropped from the local queue
                val published = pendingEntities.filter { p -> parsed.any { it.authorName == p.authorName && it.content.trim() == p.content.trim() } }
                // Deleting before the list is built keeps a published comment from showing twice,
                // once pending and once posted. Matching is by author name and trimmed text, so
                // every pending row with the same author and text counts as published.
                deletePendingCommentsByIds(published.map { it.id }, repository)
                pending = (pendingEntities - published.toSet()).map { it.toCommentItem() }
                // The WordPress total-pages header decides paging when present; for example, 3
                // pages gives hasMore true. Without the header, a full page of COMMENTS_PER_PAGE
                // (20) items is taken to mean more may follow.
                val totalPages = response.headers()["X-WP-TotalPages"]?.toIntOrNull()
                val hasMore = if (totalPages != null) totalPages > 1 else parsed.size >= COMMENTS_PER_PAGE
                // Pending items are passed in too, and sortComments puts them first.
                val sorted = sortComments(pending + parsed, _commentSortType.value, firstPage = true)
                withContext(Dispatchers.Main) {
                    // Dropped if the user opened another post while the request ran.
                    if (currentCommentsPostId == realPostId) applyCommentsWithCount(sorted, parsed, hasMore)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                withContext(Dispatchers.Main) {
                    if (currentCommentsPostId != realPostId) return@withContext
                    // pending holds whatever was computed before the exception; if the failure
                    // came before the reply was read, it is still empty and loading just stops.
                    if (pending.isNotEmpty()) showPendingComments(pending) else stopCommentsLoading()
                }
            }
        }
    }

    fun loadMoreComments() {
        val realPostId = currentCommentsPostId ?: return
        // Refuses while either load runs or when no more pages are known, so only one page request
        // per post is in flight.
        if (_isLoadingMoreComments.value || _isCommentsLoading.value || !_hasMoreComments.value) return
        _isLoadingMoreComments.value = true
        // nextPage is computed before launching, and commentsPage is set only when the page
        // arrives, so after a failure the next call asks for the same page again.
        val nextPage = commentsPage + 1
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val response = RetrofitClient.annyeongApi.getRawUrl(commentsUrl(realPostId, nextPage))
                val body = if (response.isSuccessful) response.body()?.string()?.trim() else null
                if (body != null && body.startsWith("[")) {
                    val parsed = parseCommentsJson(body)
                    val totalPages = response.headers()["X-WP-TotalPages"]?.toIntOrNull()
                    // The header is compared with the page just loaded; for example, TotalPages 3
                    // with nextPage 3 gives hasMore false.
                    val hasMore = if (totalPages != null) totalPages > nextPage else parsed.size >= COMMENTS_PER_PAGE
                    withContext(Dispatchers.Main) {
                        if (currentCommentsPostId != realPostId) return@withContext
                        commentsPage = nextPage
                        // Ids already on screen are skipped, so a comment that a later page
                        // returns again appears only once.
                        val knownIds = _selectedContentComments.value.map { it.id }.toSet()
                        val merged = _selectedContentComments.value + parsed.filter { it.id !in knownIds }
                        applyCommentsPage(sortComments(merged, _commentSortType.value, firstPage = false), hasMore)
                    }
                } else {
                    // A bad reply ends paging for this post, so no further calls are made.
                    withContext(Dispatchers.Main) { _hasMoreComments.value = false }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                // Runs after success, a bad reply and an exception alike.
                withContext(Dispatchers.Main) { stopMoreCommentsAndLikeSync() }
            }
        }
    }

    /**
     * Only approved comments, COMMENTS_PER_PAGE per request; page is 1-based.
     */
    private fun commentsUrl(realPostId: Int, page: Int) =
        "https://comments-site.example/wp-json/wp/v2/comments?post=$realPostId&status=approve&per_page=$COMMENTS_PER_PAGE&page=$page"

    /** WordPress comments JSON → comment items; the cached vote count wins over the parsed one. */
    internal fun parseCommentsJson(json: String): List<CommentItem> {
        val arr = JSONArray(json)
        val items = mutableListOf<CommentItem>()
        for (i in 0 until arr.length()) {
            val obj = arr.optJSONObject(i) ?: continue
            val id = obj.optInt("id", 0)
            // The standard shape has content.rendered; a plain string in content is accepted as
            // well.
            val contentRaw = obj.optJSONObject("content")?.optString("rendered") ?: obj.optString("content", "")
            val content = cleanCommentContent(contentRaw)
            // Items without a positive id, or with no text left after cleaning (for example only
            // vote markup), are dropped.
            if (id <= 0 || content.isBlank()) continue
            val avatars = obj.optJSONObject("author_avatar_urls")
            // The author defaults to the Persian word for user when missing or blank. The avatar
            // uses the 96 size and falls back to 48 when 96 is blank. The date becomes relative
            // text.
            items.add(
                CommentItem(
                    id = id,
                    authorName = obj.optString("author_name", "کاربر").ifBlank { "کاربر" },
                    authorAvatarUrl = avatars?.optString("96")?.ifBlank { null } ?: avatars?.optString("48") ?: "",
                    date = formatRelativeTime(obj.optString("date", "")),
                    content = content,
                    parentId = obj.optInt("parent", 0),
                    likesCount = commentLikesCache[id] ?: extractLikesCount(obj, contentRaw),
                    link = obj.optString("link", "")
                )
            )
        }
        // A reply names its parent's author when the parent is in the same answer
        val authors = items.associate { it.id to it.authorName }
        // Only parents in this same reply are found; a reply whose parent is on another page stays
        // as it was.
        return items.map { item -> authors[item.parentId]?.let { item.copy(parentAuthorName = it) } ?: item }
    }

    /**
     * Pending rows get negated ids, so they cannot collide with the positive WordPress ids; for
     * example, pending row 7 shows as comment -7.
     */
    private fun PendingCommentEntity.toCommentItem() = CommentItem(
        id = -id,
        authorName = authorName,
        authorAvatarUrl = "",
        date = formatRelativeTime(createdAt),
        content = content,
        parentId = parentId,
        isPending = true
    )

    /**
     * Sends a comment; on success it is kept as pending (shown first) until the site publishes it.
     * [postId] may be a content id (post id + 10000) or the post id itself.
     */
    fun submitComment(
        postId: Int,
        parentId: Int,
        authorName: String,
        authorEmail: String,
        content: String,
        onResult: (Boolean, String) -> Unit
    ) {
        // Mapped before the guard, so both content ids and post ids work; for example, 10123
        // becomes post 123.
        val realPostId = toRealPostId(postId)
        // A second submit while one is in flight is dropped without calling onResult.
        if (_isSubmittingComment.value) return
        _isSubmittingComment.value = true
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val response = RetrofitClient.annyeongApi.postFormUrlEncoded(
                    "https://comments.example/wp-json/wp/v2/comments",
                    mapOf(
                        "post" to realPostId.toString(),
                        "parent" to parentId.toString(),
                        "author_name" to authorName.trim(),
                        "author_email" to authorEmail.trim(),
                        "content" to content.trim()
                    )
                )
                if (response.isSuccessful) {
                    // Stored only after the site accepted the comment; the local row id, negated,
                    // becomes the item id, the same form fetchComments uses for queued rows.
                    val pendingId = repository.insertPendingComment(
                        PendingCommentEntity(postId = realPostId, parentId = parentId, authorName = authorName.trim(), authorEmail = authorEmail.trim(), content = content.trim())
                    ).toInt()
                    val newComment = CommentItem(
                        id = -pendingId,
                        authorName = authorName.trim(),
                        authorAvatarUrl = "",
                        date = "همین الان",
                        content = content.trim(),
                        parentId = parentId,
                        isPending = true
                    )
                    withContext(Dispatchers.Main) {
                        CommentSubmitCompletion(this@AppViewModel, postId, realPostId, newComment, onResult)()
                    }
                } else {
                    // An HTTP error passes the status code on to the failure message.
                    withContext(Dispatchers.Main) { submitCommentFailureWithCode(onResult, response.code()) }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                withContext(Dispatchers.Main) { submitCommentNetworkFailure(onResult) }
            }
        }
    }

    /** Likes or unlikes a comment at once; the site's vote count then replaces the local one. */
    fun toggleLikeComment(commentId: Int) {
        // Optimistic update: the liked set and every loaded list holding the comment change by +1
        // or -1, floored at 0, before any request is sent.
        val wasLiked = commentId in _likedCommentIds.value
        _likedCommentIds.value = if (wasLiked) _likedCommentIds.value - commentId else _likedCommentIds.value + commentId
        val delta = if (wasLiked) -1 else 1
        // A local helper capturing commentId and delta; the site-comment list has its own item
        // type, so its copy is written out inline below.
        fun CommentItem.bump() = if (id == commentId) copy(likesCount = (likesCount + delta).coerceAtLeast(0)) else this
        _selectedContentComments.value = _selectedContentComments.value.map { it.bump() }
        _dailySuggestedTopComments.value = _dailySuggestedTopComments.value.map { it.bump() }
        _latestSiteComments.value = _latestSiteComments.value.map {
            if (it.id == commentId) it.copy(likesCount = (it.likesCount + delta).coerceAtLeast(0)) else it
        }
        // The post of the list the comment is in; site-wide comments carry their own post id
        val postId = when {
            _selectedContentComments.value.any { it.id == commentId } -> currentCommentsPostId
            _dailySuggestedTopComments.value.any { it.id == commentId } -> _dailySuggestedPost.value?.let { toRealPostId(it.id) }
            else -> null
        }
        // The flag is cleared in finally whatever the request does; the request helper gets the
        // state from before the toggle along with the post id found above.
        _isSyncingLikes.value = true
        viewModelScope.launch(Dispatchers.IO) {
            try {
                toggleLikeCommentRequest(postId, wasLiked, commentId)
            } finally {
                withContext(Dispatchers.Main) { _isSyncingLikes.value = false }
            }
        }
    }

    // ================================================================ latest site comments

    internal fun fetchLatestSiteComments(page: Int = 1, forceRefresh: Boolean = false) {
        // Paging and the forceRefresh handling are done inside fetchLatestSiteCommentsPage.
        viewModelScope.launch(Dispatchers.IO) { fetchLatestSiteCommentsPage(page, forceRefresh) }
    }

    fun loadMoreSiteComments() {
        // Asks for the next page only when no load runs and the last page said more exist; the
        // first load starts with hasMore true.
        if (_isLoadingSiteComments.value || !_hasMoreSiteComments.value) return
        fetchLatestSiteComments(_siteCommentsPage.value + 1)
    }

    fun setLatestCommentsScrollIndex(index: Int) {
        _latestCommentsScrollIndex.value = index
    }

    fun setLatestCommentsScrollOffset(offset: Int) {
        _latestCommentsScrollOffset.value = offset
    }

    // ================================================================ home sections

    /** Loads whatever the home page still lacks (the trending rows load themselves). */
    fun loadHomeSections() {
        // Each section is fetched only while its list is empty, so returning to home does not
        // fetch again; the catalog additionally waits while a page load runs.
        if (_catalogContent.value.isEmpty() && !isSyncing.value) fetchPromoviesPage(currentPage.value)
        if (_dailySuggestedPost.value == null) fetchDailySuggested()
        if (_exclusiveContents.value.isEmpty()) fetchExclusiveContents()
        if (_comingSoonContents.value.isEmpty()) fetchComingSoon()
        if (_broadcastSchedule.value.isEmpty()) fetchBroadcastSchedule()
        if (_latestSiteComments.value.isEmpty()) fetchLatestSiteComments(1, false)
    }

    /**
     * Weekly schedule of the titles on the air (site category 2035), grouped by the weekdays named
     * in each post's air text ("پخش از شنبه ها"), Saturday first.
     */
    private fun fetchBroadcastSchedule() {
        // The guard flag is set on the caller's thread and cleared in finally on every outcome.
        if (_isBroadcastLoading.value) return
        _isBroadcastLoading.value = true
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val response = RetrofitClient.annyeongApi.getRawUrl(
                    "https://catalog.example/wp-json/wp/v2/posts?categories=2035&per_page=50&_embed=1"
                )
                val body = if (response.isSuccessful) response.body()?.string()?.trim() else null
                if (body != null && body.startsWith("[")) {
                    val arr = JSONArray(body)
                    val byDay = linkedMapOf<String, MutableList<BroadcastItem>>()
                    // Day buckets are pre-filled in WEEK_DAYS order, so the linked map keeps
                    // Saturday-first order whatever the order of the posts.
                    WEEK_DAYS.forEach { byDay[it] = mutableListOf() }
                    for (i in 0 until arr.length()) {
                        val obj = arr.optJSONObject(i) ?: continue
                        val content = PrmzParser.parsePostJson(obj, i, false)?.content ?: continue
                        // The link falls back to the slug when absent; fetchAndSelectContentByUrl
                        // is the entry for a tap on such an item.
                        val item = BroadcastItem(
                            title = content.title,
                            url = obj.optString("link", "").ifBlank { obj.optString("slug", "") },
                            coverUrl = content.posterPath,
                            status = content.lastSubtitleEpisode
                        )
                        // Days are searched in both the last-episode text and the synopsis. A post
                        // naming two days lands in both buckets; for example, "شنبه و یکشنبه" adds
                        // it to Saturday and Sunday.
                        broadcastDaysOf("${content.lastUpdatedEpisode} ${content.synopsis}").forEach { day -> byDay[day]?.add(item) }
                    }
                    // Days with no title are dropped from the result.
                    val schedule = byDay.filterValues { it.isNotEmpty() }.map { (day, items) -> BroadcastDay(day, items) }
                    withContext(Dispatchers.Main) { _broadcastSchedule.value = schedule }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                withContext(Dispatchers.Main) { _isBroadcastLoading.value = false }
            }
        }
    }

    fun fetchTrendingByCountry(forceRefresh: Boolean) {
        if (_isTrendingLoading.value) return
        // Without forceRefresh, any one filled country row counts as loaded, so a partial earlier
        // result is not reloaded.
        if (!forceRefresh && (_trendingKorea.value.isNotEmpty() || _trendingChina.value.isNotEmpty() || _trendingJapan.value.isNotEmpty())) return
        _isTrendingLoading.value = true
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // coroutineScope runs the three fetches in parallel and fails them together: an
                // exception in one cancels the others, and no row is updated.
                coroutineScope {
                    val korea = async { fetchKoreaTrending(this@AppViewModel) }
                    val china = async { ChinaTrendingFetch(this@AppViewModel).fetch() }
                    val japan = async { fetchJapanTrending(this@AppViewModel) }
                    // Each row goes through the same comparator chain before it is published.
                    val finalKorea = korea.await().sortedWith(IdDescendingTieBreaker(ViewsDescendingComparator()))
                    val finalChina = china.await().sortedWith(IdDescendingTieBreaker(ViewsDescendingComparator()))
                    val finalJapan = japan.await().sortedWith(IdDescendingTieBreaker(ViewsDescendingComparator()))
                    withContext(Dispatchers.Main) {
                        TrendingResultsUpdate(this@AppViewModel, finalKorea, finalChina, finalJapan).update()
                        // The year is updated only after a successful load, so it names the year
                        // in which the rows were fetched.
                        TrendingYearUpdate(this@AppViewModel, Calendar.getInstance().get(Calendar.YEAR)).update()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                withContext(Dispatchers.Main) { TrendingLoadingOff(this@AppViewModel).update() }
            }
        }
    }

    private fun fetchExclusiveContents() {
        if (_isExclusiveLoading.value) return
        _isExclusiveLoading.value = true
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // A stagger of 0 sends the single request at once.
                val list = fetchFromCustomEndpoint(
                    this@AppViewModel,
                    "https://content.example/wp-json/custom/v1/top-posts?type=exclusive&limit=15",
                    0
                ).sortedWith(IdDescendingTieBreaker(ViewsDescendingComparator()))
                withContext(Dispatchers.Main) { updateExclusiveContents(list) }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                withContext(Dispatchers.Main) { stopExclusiveLoading() }
            }
        }
    }

    /** Coming-soon posts (site category 5655), nearest release first. */
    private fun fetchComingSoon() {
        if (_isComingSoonLoading.value) return
        _isComingSoonLoading.value = true
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val response = RetrofitClient.annyeongApi.getRawUrl(
                    "https://catalog.example/wp-json/wp/v2/posts?categories=5655&per_page=20&_embed=1"
                )
                val body = if (response.isSuccessful) response.body()?.string()?.trim() else null
                if (body != null && body.startsWith("[")) {
                    val arr = JSONArray(body)
                    val list = mutableListOf<ContentEntity>()
                    for (i in 0 until arr.length()) {
                        val obj = arr.optJSONObject(i) ?: continue
                        val parsed = PrmzParser.parsePostJson(obj, i, false) ?: continue
                        // Every listed post is stored, so opening one from this row finds a local
                        // copy.
                        repository.insertContent(parsed.content)
                        list.add(parsed.content)
                    }
                    // Sorted by days until release; titles whose countdown has no day count (null)
                    // go last.
                    val sorted = list.sortedWith(compareBy<ContentEntity, Long?>(nullsLast<Long>()) { content ->
                        ComingSoonUtils.calculateCountdown(content.lastUpdatedEpisode, content.year).daysRemaining
                    })
                    withContext(Dispatchers.Main) { publishComingSoon(sorted) }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                withContext(Dispatchers.Main) { finishComingSoonLoading() }
            }
        }
    }

    /**
     * Picks the day's post from the suggested list (same post all day), reads it again in full
     * and loads its three most liked comments.
     */
    private fun fetchDailySuggested() {
        if (_isDailySuggestedLoading.value) return
        startDailySuggestedLoading()
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // When the suggested list is empty, its page 1 is loaded in this coroutine first,
                // so the pick below has candidates.
                if (_suggestedContents.value.isEmpty()) SuggestedPageLoader(1, this@AppViewModel).load()
                val candidates = _suggestedContents.value
                if (candidates.isEmpty()) return@launch
                // Day of year modulo list size: day 45 with 20 candidates picks index 5. The pick
                // stays the same all day, moves on at midnight, and also moves when the list
                // changes size.
                val chosenPost = candidates[Calendar.getInstance().get(Calendar.DAY_OF_YEAR) % candidates.size]
                // The list entry is shown at once, before the full post arrives.
                withContext(Dispatchers.Main) { updateDailySuggestedPost(chosenPost) }
                val realPostId = toRealPostId(chosenPost.id)
                // The summary entry is replaced by a full read of the post when the site answers.
                val full = fetchPostJson("https://catalog.example/wp-json/wp/v2/posts/$realPostId?_embed=1")
                val parsed = full?.let { PrmzParser.parsePostJson(it, 0, false) }
                if (parsed != null) {
                    repository.insertContent(parsed.content)
                    withContext(Dispatchers.Main) { setDailySuggestedFromParsed(parsed) }
                } else {
                    // Site unreachable: the stored copy, when there is one, is shown instead
                    repository.getContentById(chosenPost.id)?.let { withContext(Dispatchers.Main) { setDailySuggestedPost(it) } }
                }
                // Comments are requested even when the full post could not be read, using the id
                // from the list entry.
                _isDailySuggestedCommentsLoading.value = true
                val response = RetrofitClient.annyeongApi.getRawUrl(commentsUrl(realPostId, 1))
                val body = if (response.isSuccessful) response.body()?.string()?.trim() else null
                val comments = if (body != null && body.startsWith("[")) parseCommentsJson(body) else emptyList()
                // At most three comments; a post with two comments shows two.
                val top3 = comments.sortedWith(ThenByIdDescendingComparator(LikesCountDescendingComparator())).take(3)
                withContext(Dispatchers.Main) { updateDailySuggestedTopComments(top3) }
            } catch (e: Exception) {
                e.printStackTrace()
                // The early return for an empty candidate list happens before this flag is set, so
                // only this failure path needs to clear it here.
                _isDailySuggestedCommentsLoading.value = false
            } finally {
                withContext(Dispatchers.Main) { stopDailySuggestedLoading() }
            }
        }
    }

    fun fetchSuggestedPage(page: Int) {
        // Runs the loader for any page on IO; fetchDailySuggested uses the same loader for page 1.
        viewModelScope.launch(Dispatchers.IO) { SuggestedPageLoader(page, this@AppViewModel).load() }
    }

    // ================================================================ wishlist

    fun toggleWishlist(contentId: Int, content: ContentEntity) {
        val user = _currentUser.value
        // Guests cannot keep a wishlist; the login prompt is shown instead.
        if (user == null) {
            wishlistLoginRequired()
            return
        }
        // Decided from the in-memory id set at call time; that set is fed by the wishlist
        // collector started in init.
        val isFavorite = contentId in _favoriteContentIds.value
        viewModelScope.launch {
            try {
                if (isFavorite) {
                    repository.removeWishlist(user.id, contentId)
                    wishlistRemoved()
                } else {
                    // A copy of the content's display fields is stored together with the user and
                    // content ids.
                    repository.insertWishlist(
                        WishlistEntity(
                            userId = user.id,
                            contentId = contentId,
                            title = content.title,
                            englishTitle = content.englishTitle,
                            posterPath = content.posterPath,
                            contentType = content.contentType,
                            rating = content.rating,
                            genres = content.genres,
                            synopsis = content.synopsis,
                            year = content.year,
                            lastUpdatedEpisode = content.lastUpdatedEpisode,
                            lastSubtitleEpisode = content.lastSubtitleEpisode,
                            country = content.country
                        )
                    )
                    wishlistAdded()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    // ================================================================ sign-in / session

    /** Signs in on the panel site; the local user row mirrors the remaining subscription days. */
    fun login(username: String, password: String, onResult: (Boolean, String) -> Unit) {
        val name = username.trim()
        // Empty input is refused before any network call, and onResult runs on the caller's
        // thread.
        if (name.isBlank() || password.isBlank()) {
            onResult(false, "نام کاربری و رمز عبور را وارد کنید.")
            return
        }
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // Cleared first, so only a cookie set during this sign-in passes the check below;
                // one left from an earlier session cannot.
                storedCookieString = null
                val (parsed, days) = performWebLoginAndGetRemainingDays(name, password)
                // No cookie means the sign-in failed, even if days were parsed.
                if (storedCookieString.isNullOrBlank()) {
                    withContext(Dispatchers.Main) { onResult(false, "ورود ناموفق بود. لطفاً دوباره تلاش کنید.") }
                    return@launch
                }
                // The password is kept twice, per user and as the last used; storedPasswordFor
                // tries the per-user key first and falls back to the shared one.
                securePrefs()?.edit()
                    ?.putString("secure_password_$name", password)
                    ?.putString("saved_password", password)
                    ?.apply()
                // Days count only when the panel page showed a subscription state; otherwise the
                // user is stored unsubscribed with 0 days.
                val remaining = if (parsed) days else 0
                val existing = repository.getUserByUsername(name)
                val user = if (existing != null) {
                    existing.copy(isSubscribed = remaining > 0, subscriptionDaysRemaining = remaining).also { repository.updateUser(it) }
                } else {
                    // The local row gets an empty password, because the real one is in the
                    // encrypted prefs written above. Guest progress saved under id 0 is moved to
                    // the new id.
                    val newUser = UserEntity(username = name, password = "", isSubscribed = remaining > 0, subscriptionDaysRemaining = remaining)
                    val newId = repository.registerUser(newUser)
                    repository.transferGuestProgressToUser(newId)
                    newUser.copy(id = newId)
                }
                withContext(Dispatchers.Main) {
                    SubscriptionRefresher(this@AppViewModel, user)()
                    onResult(true, "خوش آمدید $name")
                }
                // Orders load after the success callback, so the panel data fills in a moment
                // later.
                refreshTransactions()
            } catch (e: Exception) {
                e.printStackTrace()
                withContext(Dispatchers.Main) {
                    // The exception's own message is shown when there is one; otherwise a
                    // connection message is shown.
                    onResult(false, e.message ?: "خطا در برقراری ارتباط. لطفاً اتصال اینترنت خود را بررسی کنید.")
                }
            }
        }
    }

    fun logout() {
        // Read before the coroutine starts, so the password key removed below belongs to the
        // account signed in at the time of the call.
        val username = _currentUser.value?.username
        viewModelScope.launch {
            try {
                // Web view cookies, the in-memory cookie, saved credentials and all local users
                // are removed in that order; the state reset below runs even when one of these
                // throws.
                LogoutClearCookies()()
                storedCookieString = null
                val editor = securePrefs()?.edit()
                editor?.remove(KEY_LAST_COOKIE)
                editor?.remove("saved_password")
                if (username != null) editor?.remove("secure_password_$username")
                editor?.apply()
                repository.deleteAllUsers()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            LogoutResetState(this@AppViewModel)()
        }
    }

    /** Two-argument form used by the payment pieces. */
    internal suspend fun performWebLoginAndGetRemainingDays(username: String, password: String): Pair<Boolean, Int> =
        com.example.ui.performWebLoginAndGetRemainingDays(username, password, this)

    private fun storedPasswordFor(username: String): String {
        // Empty when nothing is stored or the store cannot be opened; callers treat blank as
        // "cannot sign in again" and skip the panel request.
        val prefs = securePrefs() ?: return ""
        return (prefs.getString("secure_password_$username", "") ?: "").ifBlank { prefs.getString("saved_password", "") ?: "" }
    }

    /** Copies the panel session cookie into the WebView cookie store of the panel hosts. */
    fun syncCookiesToCookieManager() {
        // Without a stored cookie there is nothing to copy. The header is split at ";" and each
        // name=value pair is set on every panel host with path "/"; for example, "a=1; b=2" gives
        // two cookies per host. Parts without "=" are dropped.
        val cookie = storedCookieString ?: return
        try {
            val cookieManager = CookieManager.getInstance()
            cookieManager.setAcceptCookie(true)
            for (host in PANEL_HOSTS) {
                cookie.split(";").map { it.trim() }.filter { it.contains("=") }.forEach { pair ->
                    cookieManager.setCookie(host, "$pair; path=/")
                }
            }
            // flush writes the cookie store to persistent storage.
            cookieManager.flush()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /** Takes the session cookie the web view holds (after a login or payment in it). */
    fun syncCookiesFromCookieManager() {
        try {
            val cookieManager = CookieManager.getInstance()
            // The first host in PANEL_HOSTS order with a non-blank cookie wins; the other hosts
            // are not read then.
            val cookie = PANEL_HOSTS.firstNotNullOfOrNull { cookieManager.getCookie(it)?.takeIf { c -> c.isNotBlank() } } ?: return
            // An unchanged cookie writes neither the field nor the prefs.
            if (cookie == storedCookieString) return
            storedCookieString = cookie
            securePrefs()?.edit()?.putString(KEY_LAST_COOKIE, cookie)?.apply()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Ends the other sessions the panel lists for this account, so the session limit does not
     * refuse the next sign-in. Best effort: any failure is ignored.
     */
    internal fun cleanDuplicateSessions(cookie: String, client: okhttp3.OkHttpClient) {
        try {
            val html = panelGet(client, "https://prdl.ir/panel/sessions", cookie) ?: return
            // Finds kill, terminate or delete links, absolute or relative, with their session
            // token. A match whose preceding 120 characters contain "current" is taken as this
            // session and skipped. Each remaining token is requested once (distinct) through the
            // kill path.
            val links = Regex("(?:https://prdl\\.ir/)?/?panel/sessions/(?:kill|terminate|delete)/([A-Za-z0-9=_-]+)")
                .findAll(html)
                .filterNot { m -> html.substring(maxOf(0, m.range.first - 120), m.range.first).contains("current") }
                .map { "https://prdl.ir/panel/sessions/kill/" + it.groupValues[1] }
                .distinct()
                .toList()
            // Each link has its own try, so one failed request does not stop the rest.
            for (link in links) {
                try {
                    panelGet(client, link, cookie)
                } catch (_: Exception) {}
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun panelGet(client: okhttp3.OkHttpClient, url: String, cookie: String): String? {
        // Blocking OkHttp call, so it belongs on a background thread; it returns the body only for
        // a 2xx answer and null otherwise.
        val request = okhttp3.Request.Builder()
            .url(url)
            .header("Cookie", cookie)
            .header("User-Agent", com.example.utils.DeviceUtils.getUserAgent())
            .header("Accept-Language", "fa-IR,fa;q=0.9,en-US;q=0.8,en;q=0.7")
            .build()
        // use closes the response on every path, including the early return from inside the block.
        client.newCall(request).execute().use { response ->
            return if (response.isSuccessful) response.body?.string() else null
        }
    }

    /**
     * Reads the remaining subscription days from a panel page. first = the page shows the
     * subscription state at all (false for a login page or an unknown page), second = days.
     */
    internal fun parseSubscriptionStatusFromHtml(html: String): Pair<Boolean, Int> {
        if (html.isBlank()) return false to 0
        // Entities are decoded and digits normalized first; the patterns below use \d, which in
        // Java regex matches only ASCII digits.
        val text = LinkParser.normalizeDigits(PrmzParser.unescapeHtml(html))
        // Tried in order, and the first hit wins. The first is a number, then the day word, then a
        // remaining/left/credit word. The second is such a word followed within 40 characters by a
        // number and the day word. The third is English "remaining" followed within 20 characters
        // by a number. For example, "30 روز باقی مانده" gives (true, 30).
        val patterns = listOf(
            Regex("(\\d+)\\s*روز\\s*(?:باقی|مانده|اعتبار)"),
            Regex("(?:باقی\\s*\u200c?\\s*مانده|باقیمانده|اعتبار)[^\\d\\n]{0,40}?(\\d+)\\s*روز"),
            Regex("remaining[^\\d\\n]{0,20}(\\d+)", RegexOption.IGNORE_CASE)
        )
        for (pattern in patterns) {
            val days = pattern.find(text)?.groupValues?.get(1)?.toIntOrNull()
            if (days != null) return true to days
        }
        // With no number, a no-subscription or expired phrase still means the state was read,
        // giving (true, 0). Anything else, such as a login page, gives (false, 0), and callers
        // then keep their stored days.
        val noSubscription = listOf("اشتراک فعالی ندارید", "اشتراک فعال ندارید", "فاقد اشتراک", "بدون اشتراک", "اشتراک شما به پایان رسیده", "منقضی شده")
        if (noSubscription.any { text.contains(it) }) return true to 0
        return false to 0
    }

    // ================================================================ subscription status

    /** Re-reads the subscription days of the signed-in user from the panel (no-op when signed out). */
    fun refreshSubscription() {
        // Runs a full web sign-in with the stored password to read the days. Without a stored
        // password it does nothing, not even the order refresh.
        val user = _currentUser.value ?: return
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val password = storedPasswordFor(user.username)
                if (password.isBlank()) return@launch
                val (parsed, days) = performWebLoginAndGetRemainingDays(user.username, password)
                if (parsed) updateUserDays(user, days)
                refreshTransactions()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private suspend fun updateUserDays(user: UserEntity, days: Int): UserEntity {
        // Writes the database first, then the screen state on Main; it returns the updated row so
        // callers can read the new day count.
        val updated = user.copy(isSubscribed = days > 0, subscriptionDaysRemaining = days)
        repository.updateUser(updated)
        withContext(Dispatchers.Main) { SubscriptionRefresher(this@AppViewModel, updated)() }
        return updated
    }

    private fun currentCookie(): String =
        storedCookieString ?: securePrefs()?.getString(KEY_LAST_COOKIE, "") ?: ""

    /** Orders and the reserved plan, both from the panel's buy page. */
    private suspend fun fetchOrders(): Pair<List<UserTransaction>, ReservedSubscription?>? {
        val cookie = currentCookie()
        // null means no cookie or a failed page, which callers keep apart from an empty order
        // list.
        if (cookie.isBlank()) return null
        val html = panelGet(panelClient, "https://prdl.ir/panel/buy", cookie) ?: return null
        return parseUserTransactionsFromHtml(html)
    }

    private suspend fun refreshTransactions() {
        val (transactions, reserved) = fetchOrders() ?: return
        withContext(Dispatchers.Main) {
            // The first paid order in page order is passed as the latest purchase.
            applyUserTransactions(this@AppViewModel, transactions, transactions.firstOrNull { it.isPaid })
            // Passed on even when null, so a plan that the page no longer lists is not kept.
            storeReservedSubscription(reserved)
        }
    }

    /**
     * Gate of downloads for subscribers: signed in and days left on the panel. Sends the user to
     * the profile tab otherwise.
     */
    suspend fun verifyLoginAndSubscription(): Boolean {
        // Callable from any dispatcher: UI work is moved to Main and the panel check to IO.
        val user = _currentUser.value
        if (user == null) {
            withContext(Dispatchers.Main) {
                toast("ابتدا وارد حساب کاربری خود شوید.")
                navigateTo(Screen.Profile)
            }
            return false
        }
        val days = withContext(Dispatchers.IO) {
            try {
                val password = storedPasswordFor(user.username)
                // With no stored password, the last known day count decides and no request is
                // made.
                if (password.isBlank()) return@withContext user.subscriptionDaysRemaining
                val (parsed, remaining) = performWebLoginAndGetRemainingDays(user.username, password)
                // An unreadable page, like an exception below, falls back to the stored days, so
                // the gate then follows the last known count.
                if (parsed) updateUserDays(user, remaining).subscriptionDaysRemaining else user.subscriptionDaysRemaining
            } catch (e: Exception) {
                e.printStackTrace()
                user.subscriptionDaysRemaining
            }
        }
        if (days <= 0) {
            withContext(Dispatchers.Main) {
                toast("برای دانلود، اشتراک فعال لازم است.")
                navigateTo(Screen.Profile)
            }
            return false
        }
        return true
    }

    fun activateReservedSubscription(onComplete: ((Boolean, String) -> Unit)? = null) {
        val reserved = _reservedSubscription.value
        val user = _currentUser.value
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // A missing plan, user or activation link is reported through onComplete as an
                // error, like any failure below.
                if (reserved == null || user == null || reserved.activateUrl.isBlank()) throw Exception("اشتراک رزروی برای فعال‌سازی یافت نشد.")
                val cookie = currentCookie()
                // Sent as a POST with an empty form and an XMLHttpRequest header; only the status
                // code is checked.
                val request = okhttp3.Request.Builder()
                    .url(reserved.activateUrl)
                    .post(okhttp3.FormBody.Builder().build())
                    .header("Cookie", cookie)
                    .header("User-Agent", com.example.utils.DeviceUtils.getUserAgent())
                    .header("X-Requested-With", "XMLHttpRequest")
                    .build()
                panelClient.newCall(request).execute().use { if (!it.isSuccessful) throw Exception("خطا در فعال‌سازی اشتراک رزرو (${it.code})") }
                // The dashboard is read after activation to update the day count; a failed read
                // gives an empty page and parsed false, so the days stay.
                val dashboard = panelGet(panelClient, "https://prdl.ir/panel/dashboard", cookie) ?: ""
                val (parsed, days) = parseSubscriptionStatusFromHtml(dashboard)
                if (parsed) updateUserDays(user, days)
                // Orders that fail to load count as none, with no reserved plan.
                val (transactions, stillReserved) = fetchOrders() ?: (emptyList<UserTransaction>() to null)
                withContext(Dispatchers.Main) {
                    // If the page still lists a reserved plan it is passed on, else the one just
                    // activated; the stored plan is cleared only when the page lists none.
                    ReservedSubscriptionActivation(this@AppViewModel, stillReserved ?: reserved, transactions, onComplete)()
                    if (stillReserved == null) storeReservedSubscription(null)
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) { ReservedSubscriptionFailure(onComplete, e)() }
            }
        }
    }

    // ================================================================ payment

    /** Opens the payment page of a plan: the bank gateway link when the panel gives one. */
    fun purchaseSubscription(planId: Int) {
        if (_currentUser.value == null) {
            toast("ابتدا وارد حساب کاربری خود شوید.")
            return
        }
        viewModelScope.launch {
            // The payment URL is looked up on IO. A URL containing the gateway path is opened
            // directly in the web view after the cookies are synced; any other answer goes through
            // the sync-and-open path.
            val url = withContext(Dispatchers.IO) { SubscriptionPaymentUrlFetch(this@AppViewModel, planId)() }
            if (url.contains("gateway/send")) {
                syncSubscriptionCookies(this@AppViewModel)
                SubscriptionPaymentOpenWebView(this@AppViewModel, url, planId)()
            } else {
                SubscriptionPaymentSyncAndOpen(this@AppViewModel, planId)()
            }
        }
    }

    fun openUserPanelInApp(url: String, title: String) {
        OpenUserPanelInApp(this, url, title)()
    }

    fun openPaymentWebView(url: String, planId: Int?, title: String) {
        // Setting this state opens the payment web view; closePaymentWebView clears it.
        _activePaymentState.value = PaymentWebState(url, planId, title)
    }

    fun closePaymentWebView() {
        _activePaymentState.value = null
    }

    /**
     * After the gateway returns: reads the orders up to [maxAttempts] times and succeeds only when
     * a paid order appears that was not the last known purchase.
     */
    suspend fun verifyAndProcessPaymentResult(maxAttempts: Int): Pair<Boolean, UserTransaction?> = withContext(Dispatchers.IO) {
        // Guests get (false, null) at once.
        val user = _currentUser.value ?: return@withContext false to null
        // Captured once before the loop, so a paid order already known before the payment is not
        // reported as new.
        val previous = _lastPurchasedSubscription.value
        // Each attempt reads the orders and the dashboard. With maxAttempts 3 and the 3000 ms
        // delay, the check waits about 6 s in total plus request time.
        for (attempt in 1..maxAttempts) {
            try {
                val (transactions, reserved) = fetchOrders() ?: (emptyList<UserTransaction>() to null)
                val dashboard = panelGet(panelClient, "https://prdl.ir/panel/dashboard", currentCookie()) ?: ""
                val (parsed, days) = parseSubscriptionStatusFromHtml(dashboard)
                val currentDays = if (parsed) updateUserDays(user, days).subscriptionDaysRemaining else user.subscriptionDaysRemaining
                withContext(Dispatchers.Main) { verifyPaymentTransactionsAction(transactions, reserved) }
                val paid = transactions.firstOrNull { it.isPaid }
                // Data class equality: the same order parsed again equals previous and is not new,
                // while any changed field makes it differ.
                if (paid != null && paid != previous) {
                    withContext(Dispatchers.Main) {
                        if (reserved != null) verifyPaymentPaidReservedAction(paid, currentDays, reserved)
                        else verifyPaymentPaidNotReservedAction(paid, currentDays)
                    }
                    return@withContext true to paid
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // No wait after the last attempt.
            if (attempt < maxAttempts) delay(PAYMENT_RETRY_DELAY_MS)
        }
        // All attempts are used up without a new paid order.
        false to null
    }

    /** After the success banner: refreshes the status and shows the latest paid purchase. */
    fun handleSuccessfulPayment() {
        val user = _currentUser.value ?: return
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val dashboard = panelGet(panelClient, "https://prdl.ir/panel/dashboard", currentCookie()) ?: ""
                val (parsed, days) = parseSubscriptionStatusFromHtml(dashboard)
                val currentDays = if (parsed) updateUserDays(user, days).subscriptionDaysRemaining else user.subscriptionDaysRemaining
                // No cookie or a failed page stops here, after the days have already been updated.
                val (transactions, reserved) = fetchOrders() ?: return@launch
                val latestPaid = transactions.firstOrNull { it.isPaid } ?: return@launch
                withContext(Dispatchers.Main) {
                    applyUserTransactions(this@AppViewModel, transactions, latestPaid)
                    // The dialog is built only when none is showing, so a result set by
                    // verifyAndProcessPaymentResult is not replaced.
                    if (_purchaseSuccessResult.value == null) {
                        verifyPaymentLatestPurchaseAction(latestPaid, currentDays, reserved != null, reserved)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun dismissPurchaseSuccessDialog() {
        _purchaseSuccessResult.value = null
    }

    // ================================================================ soundtrack player

    fun playOstTrack(index: Int) {
        val album = _currentOstAlbum.value ?: return
        // An out-of-range index is ignored and the current playback keeps going.
        if (index !in album.tracks.indices) return
        // The old player is released first, which nulls ostPlayer, so any of its pending callbacks
        // fail the identity check.
        releaseOstPlayer()
        _currentPlayingTrackIndex.value = index
        _ostPlaybackPosition.value = 0L
        _ostPlaybackDuration.value = 0L
        val track = album.tracks[index]
        try {
            // Remote tracks pass through UrlUtils.formatAuthenticatedUrl with the current user;
            // local paths are used as they are.
            val source = if (track.audioUrlOrPath.startsWith("http")) {
                UrlUtils.formatAuthenticatedUrl(track.audioUrlOrPath, _currentUser.value, getApplication())
            } else track.audioUrlOrPath
            val player = MediaPlayer()
            // Assigned before prepare, so the identity checks in the listeners accept only this
            // instance.
            ostPlayer = player
            player.setDataSource(source)
            player.setOnPreparedListener { mp ->
                if (ostPlayer !== mp) return@setOnPreparedListener
                // Playback starts only when preparation has finished and this player is still the
                // current one.
                mp.start()
                _isOstPlaying.value = true
                // MediaPlayer reports -1 when the duration is not available, which is shown as 0.
                _ostPlaybackDuration.value = mp.duration.toLong().coerceAtLeast(0L)
                startOstProgressTicker()
                updateOstNotification()
            }
            player.setOnCompletionListener { mp ->
                if (ostPlayer !== mp) return@setOnCompletionListener
                // Auto-advance: the next track plays while one remains, and after the last one
                // playback stops with the notification showing paused. For example, with 5 tracks
                // and index 4 finished, 5 < 5 is false, so it stops.
                val current = _currentPlayingTrackIndex.value
                if (current + 1 < (_currentOstAlbum.value?.tracks?.size ?: 0)) {
                    playOstTrack(current + 1)
                } else {
                    _isOstPlaying.value = false
                    updateOstNotification()
                }
            }
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            player.setOnErrorListener { _, _, _ ->
                _isOstPlaying.value = false
                true
            }
            // Asynchronous prepare keeps buffering off the main thread; the prepared listener does
            // the rest.
            player.prepareAsync()
        } catch (e: Exception) {
            e.printStackTrace()
            // Failures of setDataSource or creation land here and leave no player.
            releaseOstPlayer()
            _isOstPlaying.value = false
        }
    }

    fun playNextOstTrack() {
        val album = _currentOstAlbum.value ?: return
        val next = _currentPlayingTrackIndex.value + 1
        // At the last track nothing happens; there is no wrap-around.
        if (next in album.tracks.indices) playOstTrack(next)
    }

    fun playPreviousOstTrack() {
        val current = _currentPlayingTrackIndex.value
        val player = ostPlayer
        // Past the first seconds, "previous" restarts the track, as players do
        if (player != null && _ostPlaybackPosition.value > 3000L) {
            seekOstTo(0L)
        } else if (current > 0) {
            playOstTrack(current - 1)
        }
    }

    fun toggleOstPlayPause() {
        val player = ostPlayer
        // With no player (stopped or never started), the current track starts, or track 0 when
        // none is selected (index -1).
        if (player == null) {
            playOstTrack(_currentPlayingTrackIndex.value.coerceAtLeast(0))
            return
        }
        try {
            if (player.isPlaying) {
                // The ticker is not cancelled here; it ends by itself on its next check of
                // isOstPlaying.
                player.pause()
                _isOstPlaying.value = false
            } else {
                player.start()
                _isOstPlaying.value = true
                // The ticker is restarted on resume, since it ended at the pause.
                startOstProgressTicker()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // The notification is updated after either branch, even after a failed toggle.
        updateOstNotification()
    }

    fun seekOstTo(positionMs: Long) {
        try {
            // The position flow is set at once, without waiting for the seek; without a player,
            // only the flow changes.
            ostPlayer?.seekTo(positionMs.toInt())
            _ostPlaybackPosition.value = positionMs
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun stopOstPlayback() {
        // The album is kept, so toggleOstPlayPause afterwards starts its track 0.
        releaseOstPlayer()
        _isOstPlaying.value = false
        _currentPlayingTrackIndex.value = -1
        _ostPlaybackPosition.value = 0L
        _ostPlaybackDuration.value = 0L
        try {
            OstMediaNotificationManager.dismissNotification(getApplication())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun releaseOstPlayer() {
        // The ticker is cancelled first, so it does not read a released player; ostPlayer is
        // nulled before reset and release, so this player's listeners fail the identity check.
        ostProgressJob?.cancel()
        ostProgressJob = null
        val player = ostPlayer ?: return
        ostPlayer = null
        try {
            player.reset()
            player.release()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun startOstProgressTicker() {
        ostProgressJob?.cancel()
        // Polls the position every 500 ms while playing. It stops by itself when the player is
        // gone, when reading the position throws (for example after release), or when playback is
        // paused.
        ostProgressJob = viewModelScope.launch {
            while (isActive) {
                val player = ostPlayer ?: break
                try {
                    _ostPlaybackPosition.value = player.currentPosition.toLong()
                } catch (_: Exception) {
                    break
                }
                if (!_isOstPlaying.value) break
                delay(500)
            }
        }
    }

    private fun updateOstNotification() {
        // Nothing is shown without an album or a valid track index, for example at index -1.
        val album = _currentOstAlbum.value ?: return
        val track = album.tracks.getOrNull(_currentPlayingTrackIndex.value) ?: return
        try {
            OstMediaNotificationManager.showOrUpdateNotification(
                getApplication(),
                track.title,
                track.artist,
                album.albumTitle,
                _isOstPlaying.value,
                _ostPlaybackPosition.value,
                _ostPlaybackDuration.value
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // ================================================================ soundtrack download

    /**
     * Downloads (or reuses) the soundtrack zip of a title, extracts it and opens the player.
     * [zipUrl] may carry a ";;label" suffix as stored by the parser.
     */
    fun downloadAndPlayOst(contentId: Int, zipUrl: String, coverUrl: String?, title: String) {
        // The label after ";;" is cut off; for example, "ost.zip;;Part 1" becomes "ost.zip".
        val cleanUrl = zipUrl.substringBefore(";;").trim()
        val album = _currentOstAlbum.value
        // If the loaded album is for the same title and zip, the player is shown with no download.
        if (album != null && album.contentId == contentId && album.zipUrl == cleanUrl) {
            showOstPlayer()
            return
        }
        // One download at a time; a second request is ignored, not queued.
        if (_isDownloadingOst.value) return
        _isDownloadingOst.value = true
        _currentDownloadingZipUrl.value = cleanUrl
        _ostDownloadProgress.value = "در حال آماده‌سازی..."
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // The song list is rescanned afterwards, on success and on failure alike.
                downloadAndExtractOst(this@AppViewModel, contentId, cleanUrl, coverUrl, title)
            } finally {
                refreshDownloadedSongs()
            }
        }
    }

    /** Lists the mp3 files of the extracted soundtrack folders, newest first. */
    suspend fun refreshDownloadedSongs() {
        val songs = withContext(Dispatchers.IO) {
            val filesDir = getApplication<Application>().filesDir
            val result = mutableListOf<DownloadedSongItem>()
            // Scans filesDir for "ost_" folders. The text between "ost_" and the next "_" is taken
            // as the content id: "ost_10123_part1" gives 10123, and a non-number gives null.
            filesDir.listFiles { f -> f.isDirectory && f.name.startsWith("ost_") }?.forEach { dir ->
                val contentId = dir.name.removePrefix("ost_").substringBefore("_").toIntOrNull()
                // Subfolders are walked too; only .mp3 files, in any letter case, count.
                dir.walkTopDown().filter { it.isFile && it.name.lowercase().endsWith(".mp3") }.forEach { mp3 ->
                    val cover = File(dir, "cover_${mp3.nameWithoutExtension}.jpg")
                    // The cover is looked up as "cover_<name>.jpg" at the top of the album folder,
                    // even for an mp3 in a subfolder; the title is the file name with "_" turned
                    // into spaces.
                    result.add(
                        DownloadedSongItem(
                            filePath = mp3.absolutePath,
                            title = mp3.nameWithoutExtension.replace("_", " "),
                            coverPath = if (cover.exists()) cover.absolutePath else "",
                            sizeBytes = mp3.length(),
                            lastModified = mp3.lastModified(),
                            contentId = contentId
                        )
                    )
                }
            }
            // Sorted before switching to Main, so the UI receives the final order in one update.
            result.sortedWith(DownloadedSongsByLastModifiedDesc())
        }
        withContext(Dispatchers.Main) { DownloadedSongsRefresher(this@AppViewModel, songs)() }
    }

    fun deleteDownloadedSong(song: DownloadedSongItem, onDeleted: (() -> Unit)? = null) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                deleteDownloadedSongBody(song, onDeleted)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /** Plays the downloaded songs as one album, starting with [startIndex]. */
    fun playDownloadedSongs(startIndex: Int = 0) {
        val songs = _downloadedSongs.value
        // With no downloaded songs, nothing changes.
        if (songs.isEmpty()) return
        // All downloaded songs become one album with contentId 0 and no zip URL, titled after the
        // first song.
        _currentOstAlbum.value = OSTAlbum(
            contentId = 0,
            albumTitle = songs.first().albumTitle,
            zipUrl = "",
            isDownloaded = true,
            tracks = songs.map { OSTTrack(it.title, it.artist, it.filePath, it.coverPath) }
        )
        // The start index is clamped; for example, 9 with 5 songs plays index 4.
        playOstTrack(startIndex.coerceIn(songs.indices))
        navigateTo(Screen.OSTPlayer)
    }

    private fun findTrackFile(fileName: String): File? {
        // Looks in the loaded album first, by file name and only if that path exists, then
        // searches every "ost_" folder; the first file with that name wins.
        _currentOstAlbum.value?.tracks?.firstOrNull { it.fileName == fileName }?.let { track ->
            File(track.audioUrlOrPath).takeIf { it.exists() }?.let { return it }
        }
        val filesDir = getApplication<Application>().filesDir
        return filesDir.listFiles { f -> f.isDirectory && f.name.startsWith("ost_") }
            ?.firstNotNullOfOrNull { dir -> dir.walkTopDown().firstOrNull { it.isFile && it.name == fileName } }
    }

    /** Shares one downloaded track as an audio file. */
    fun shareTrack(context: Context, fileName: String, title: String) {
        val file = findTrackFile(fileName)
        if (file == null) {
            Toast.makeText(context, "فایل آهنگ پیدا نشد.", Toast.LENGTH_SHORT).show()
            return
        }
        try {
            // The authority is "<package>.fileprovider", which must match the FileProvider
            // declared in the manifest; the read grant lets the receiving app open the file.
            val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
            val send = Intent(Intent.ACTION_SEND).apply {
                type = "audio/mpeg"
                putExtra(Intent.EXTRA_STREAM, uri)
                putExtra(Intent.EXTRA_TEXT, title)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            // NEW_TASK is added so that a non-activity context can start the chooser.
            context.startActivity(Intent.createChooser(send, title).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(context, "اشتراک‌گذاری انجام نشد.", Toast.LENGTH_SHORT).show()
        }
    }

    /** Saves one track into the device's Music folder. */
    fun downloadSingleTrackToDevice(context: Context, track: OSTTrack) {
        // The application context is kept, so the coroutine does not hold on to the caller's
        // activity.
        val appContext = context.applicationContext
        viewModelScope.launch(Dispatchers.IO) {
            val ok = try {
                // The file name falls back to "<title>.mp3".
                val displayName = track.fileName.ifBlank { "${track.title}.mp3" }
                val input = if (track.audioUrlOrPath.startsWith("http")) {
                    val user = _currentUser.value
                    val connection = URL(UrlUtils.formatAuthenticatedUrl(track.audioUrlOrPath, user, appContext)).openConnection()
                    // The media host reads the Basic header, not the URL's user info (as the player's subtitles do)
                    user?.let { SubtitleManager.getAuthHeader(appContext, it) }?.let { connection.setRequestProperty("Authorization", it) }
                    connection.getInputStream()
                } else {
                    File(track.audioUrlOrPath).inputStream()
                }
                input.use { stream ->
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        // Android 10 and later insert through MediaStore into the shared Music
                        // folder. Older versions write to the Music folder under the app's
                        // external files directory.
                        val values = ContentValues().apply {
                            put(MediaStore.Audio.Media.DISPLAY_NAME, displayName)
                            put(MediaStore.Audio.Media.MIME_TYPE, "audio/mpeg")
                            put(MediaStore.Audio.Media.RELATIVE_PATH, Environment.DIRECTORY_MUSIC)
                            put(MediaStore.Audio.Media.TITLE, track.title)
                            put(MediaStore.Audio.Media.ARTIST, track.artist)
                        }
                        val resolver = appContext.contentResolver
                        // An insert that returns null fails the save, like a missing output
                        // stream.
                        val uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values) ?: throw Exception("no uri")
                        (resolver.openOutputStream(uri) ?: throw Exception("no stream")).use { stream.copyTo(it) }
                    } else {
                        val dir = appContext.getExternalFilesDir(Environment.DIRECTORY_MUSIC) ?: throw Exception("no dir")
                        File(dir, displayName).outputStream().use { stream.copyTo(it) }
                    }
                }
                true
            } catch (e: Exception) {
                e.printStackTrace()
                false
            }
            // One toast reports the outcome after the input stream has been closed.
            withContext(Dispatchers.Main) {
                Toast.makeText(
                    appContext,
                    if (ok) "آهنگ «${track.title}» در پوشه موسیقی ذخیره شد." else "ذخیره آهنگ انجام نشد.",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    // ================================================================ theme / app update

    fun toggleThemeMode() {
        val modes = ThemeMode.entries
        // Cycles through all ThemeMode entries in declaration order and wraps from the last to the
        // first; the new name is saved for the next start.
        val next = modes[(modes.indexOf(_themeMode.value) + 1) % modes.size]
        _themeMode.value = next
        settingsPrefs.edit().putString(KEY_THEME_MODE, next.name).apply()
    }

    /** Reads the latest app version; [manual] also reports "up to date" and errors by toast. */
    fun checkForAppUpdate(manual: Boolean) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val response = RetrofitClient.annyeongApi.getRawUrl("https://content.example/wp-json/app/v1/update")
                val body = if (response.isSuccessful) response.body()?.string()?.trim() else null
                // A missing or non-object body is reported as no connection, and only for a manual
                // check.
                if (body == null || !body.startsWith("{")) {
                    if (manual) withContext(Dispatchers.Main) { checkForUpdatesNoConnectionToast() }
                    return@launch
                }
                val json = JSONObject(body)
                // Each field accepts a camelCase or a snake_case key; missing ones default to 0,
                // empty or false.
                val info = AppUpdateInfo(
                    versionCode = json.optInt("versionCode", json.optInt("version_code", 0)),
                    versionName = json.optString("versionName", json.optString("version_name", "")),
                    downloadUrl = json.optString("downloadUrl", json.optString("download_url", "")),
                    changeLog = json.optString("changeLog", json.optString("changelog", "")),
                    isForce = json.optBoolean("isForce", json.optBoolean("is_force", false))
                )
                withContext(Dispatchers.Main) {
                    // Only a higher versionCode with a download link raises the dialog; an equal
                    // version, or a higher one without a link, counts as up to date.
                    if (info.versionCode > BuildConfig.VERSION_CODE && info.downloadUrl.isNotBlank()) {
                        _appUpdateInfo.value = info
                    } else if (manual) {
                        showLatestVersionToast()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                if (manual) withContext(Dispatchers.Main) { checkForUpdatesErrorToast() }
            }
        }
    }

    fun dismissUpdateDialog() {
        _appUpdateInfo.value = null
    }

    // ================================================================ admin editing

    fun addGenre(name: String) {
        viewModelScope.launch { addGenreBody(name) }
    }

    fun updateGenre(id: Int, name: String) {
        viewModelScope.launch { updateGenreAction(name, id) }
    }

    fun deleteGenre(id: Int) {
        viewModelScope.launch { repository.deleteGenre(id) }
    }

    fun addContent(
        title: String, englishTitle: String, synopsis: String, posterPath: String, actors: String,
        genres: String, contentType: String, year: String, rating: Float, freeEpisodesCount: Int,
        status: String, lastUpdatedEpisode: String, lastSubtitleEpisode: String, ostZipUrl: String,
        episodes: List<EpisodeEntity>, rawDownloadLinks: String, ostParts: List<OSTPartEntity>, rawOstLinks: String
    ) {
        viewModelScope.launch {
            addNewContent(
                title, englishTitle, synopsis, posterPath, actors, genres, contentType, year, rating,
                freeEpisodesCount, status, lastUpdatedEpisode, lastSubtitleEpisode, ostZipUrl,
                episodes, rawDownloadLinks, ostParts, rawOstLinks
            )
        }
    }

    fun updateContent(
        id: Int, title: String, englishTitle: String, synopsis: String, posterPath: String, actors: String,
        genres: String, contentType: String, year: String, rating: Float, freeEpisodesCount: Int,
        status: String, lastUpdatedEpisode: String, lastSubtitleEpisode: String, ostZipUrl: String
    ) {
        viewModelScope.launch {
            updateContentAction(
                id, title, englishTitle, synopsis, posterPath, actors, genres, contentType, year, rating,
                freeEpisodesCount, status, lastUpdatedEpisode, lastSubtitleEpisode, ostZipUrl
            )
            // Read back after the write, so an open details screen shows the edit.
            repository.getContentById(id)?.let { if (_selectedContentDetails.value?.id == id) _selectedContentDetails.value = it }
        }
    }

    fun deleteContent(contentId: Int) {
        viewModelScope.launch {
            repository.deleteContent(contentId)
            // Leaves the details screen when it shows the deleted title.
            if (_selectedContentDetails.value?.id == contentId) navigateBack()
        }
    }

    fun addEpisode(contentId: Int, episodeNumber: Int, title: String, url480p: String, url720p: String, url1080p: String, duration: String) {
        viewModelScope.launch { addNewEpisode(contentId, episodeNumber, title, url480p, url720p, url1080p, duration) }
    }

    fun deleteEpisode(episode: EpisodeEntity) {
        viewModelScope.launch {
            repository.deleteEpisode(episode.id)
            // The episodes of the title are read again, so the open list drops the deleted row.
            _selectedContentEpisodes.value = repository.getEpisodesForContent(episode.contentId)
        }
    }

    fun parseAndAddBulkLinks(contentId: Int, rawEpisodesText: String, rawOstText: String) {
        viewModelScope.launch { ParseAndAddBulkLinks(rawEpisodesText, contentId, rawOstText, this@AppViewModel)() }
    }

    companion object {
        private const val KEY_THEME_MODE = "theme_mode"
        private const val KEY_LAST_COOKIE = "last_cookie_string"
        /**
         * Page size of every comment request, and also the full-page test when no total-pages
         * header comes.
         */
        internal const val COMMENTS_PER_PAGE = 20
        /**
         * Wait in milliseconds between payment verification attempts; nothing follows the last
         * attempt.
         */
        internal var PAYMENT_RETRY_DELAY_MS = 3000L
        /** Persian week, Saturday first. */
        internal val WEEK_DAYS = listOf("شنبه", "یکشنبه", "دوشنبه", "سه‌شنبه", "چهارشنبه", "پنجشنبه", "جمعه")
        /**
         * Hosts sharing the panel session cookie; their order decides which one
         * syncCookiesFromCookieManager reads first.
         */
        private val PANEL_HOSTS = listOf("https://prdl.ir", "https://panel-site.example", "https://app.example")

        /**
         * Shared by all instances and built on first use; it follows redirects and gives up after
         * 10 s to connect or 10 s of waiting on a read.
         */
        private val panelClient: okhttp3.OkHttpClient by lazy {
            okhttp3.OkHttpClient.Builder()
                .followRedirects(true)
                .connectTimeout(10, java.util.concurrent.TimeUnit.SECONDS)
                .readTimeout(10, java.util.concurrent.TimeUnit.SECONDS)
                .build()
        }
    }
}

/** Content ids are WordPress post ids + 10000; a smaller id is taken as the post id itself. */
internal fun toRealPostId(id: Int): Int = if (id > 10000) id - 10000 else id

/** Number of replies below a comment, at any depth. */
fun getDescendantsCount(childrenMap: Map<Int, List<CommentItem>>, commentId: Int): Int {
    // Counts each child plus its own descendants. For example, a comment with 2 replies, one of
    // which has 3 replies, gives 2 + 3 = 5. A child listing itself as its parent is skipped.
    val children = childrenMap[commentId] ?: return 0
    return children.filter { it.id != commentId }.sumOf { 1 + getDescendantsCount(childrenMap, it.id) }
}

/**
 * Reads a custom top-posts list. [staggerMs] delays the request so parallel callers do not hit
 * the site at the same moment. Posts are stored locally so that opening one works offline.
 */
internal suspend fun fetchFromCustomEndpoint(model: AppViewModel, url: String, staggerMs: Int): List<ContentEntity> {
    // The delay is only applied for a positive stagger.
    if (staggerMs > 0) delay(staggerMs.toLong())
    val response = RetrofitClient.annyeongApi.getRawUrl(url)
    val body = if (response.isSuccessful) response.body()?.string()?.trim() else null
    // A blank or failed reply gives an empty list.
    if (body.isNullOrBlank()) return emptyList()
    val arr = if (body.startsWith("[")) JSONArray(body) else {
        // An object reply is searched for a posts, data or items array, in that order; none of
        // them gives an empty list.
        val json = JSONObject(body)
        json.optJSONArray("posts") ?: json.optJSONArray("data") ?: json.optJSONArray("items") ?: JSONArray()
    }
    val result = mutableListOf<ContentEntity>()
    for (i in 0 until arr.length()) {
        val obj = arr.optJSONObject(i) ?: continue
        val parsed = PrmzParser.parsePostJson(obj, i, false) ?: continue
        model.repository.insertContent(parsed.content)
        result.add(parsed.content)
    }
    return result
}

/** End of a finished soundtrack download: open the player on the first track. */
internal fun notifyOstAlbumReady(viewModel: AppViewModel) {
    viewModel.showOstPlayer()
}

/** Last step of a web sign-in: hand the new cookies to the web view. */
internal suspend fun webLoginCleanup(model: AppViewModel) {
    PerformWebLoginSyncCookies(model)()
}

/**
 * Persian "time ago" text for a WordPress date ("2024-05-01T12:30:00", site local time). An
 * unreadable date comes back unchanged.
 */
internal fun formatRelativeTime(wpDate: String, nowMs: Long = System.currentTimeMillis()): String {
    // Only the first 19 characters are parsed, so fractional seconds or a zone suffix are ignored;
    // the time is read in the device's default zone.
    val millis = try {
        val format = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", java.util.Locale.US)
        format.parse(wpDate.trim().take(19))?.time
    } catch (e: Exception) {
        null
    } ?: return wpDate
    return formatRelativeTime(millis, nowMs)
}

internal fun formatRelativeTime(timeMs: Long, nowMs: Long = System.currentTimeMillis()): String {
    // Whole minutes, rounded down; a future date gives a negative count and therefore the "just
    // now" text.
    val minutes = (nowMs - timeMs) / 60_000L
    // Each step uses the next unit. Under a day gives hours, under a week days, under 30 days
    // weeks, and under 365 days months of 30 days. For example, 45 days is 64800 minutes, which
    // gives 64800 / 43200 = 1 month.
    return when {
        minutes < 1 -> "همین الان"
        minutes < 60 -> "$minutes دقیقه پیش"
        minutes < 60 * 24 -> "${minutes / 60} ساعت پیش"
        minutes < 60 * 24 * 7 -> "${minutes / (60 * 24)} روز پیش"
        minutes < 60 * 24 * 30 -> "${minutes / (60 * 24 * 7)} هفته پیش"
        minutes < 60 * 24 * 365 -> "${minutes / (60 * 24 * 30)} ماه پیش"
        else -> "${minutes / (60 * 24 * 365)} سال پیش"
    }
}

/**
 * Comment HTML to plain text: paragraphs and <br> become line breaks, wpDiscuz vote markup and
 * other tags go, entities are decoded, blank runs collapse.
 */
internal fun cleanCommentContent(html: String): String {
    if (html.isBlank()) return ""
    // Order matters: vote blocks are removed before the general tag strip, and breaks and
    // paragraph joins become newlines before tags are stripped, so they survive.
    var text = html
        .replace(Regex("<div[^>]*wpd-[^>]*>.*?</div>", RegexOption.DOT_MATCHES_ALL), "")
        .replace(Regex("<br\\s*/?>", RegexOption.IGNORE_CASE), "\n")
        .replace(Regex("</p>\\s*<p[^>]*>", RegexOption.IGNORE_CASE), "\n\n")
        .replace(Regex("<[^>]+>"), "")
    // &amp; is decoded last, so "&amp;lt;" becomes the text "&lt;" rather than "<".
    text = text
        .replace("&nbsp;", " ")
        .replace("&#8220;", "“").replace("&#8221;", "”")
        .replace("&#8216;", "‘").replace("&#8217;", "’")
        .replace("&#8230;", "…").replace("&#8211;", "–")
        .replace("&quot;", "\"").replace("&#039;", "'").replace("&#39;", "'")
        .replace("&lt;", "<").replace("&gt;", ">")
        .replace("&amp;", "&")
    // Spaces and tabs within each line collapse to one and the line is trimmed; three or more
    // newlines become a single blank line.
    return text.lines().joinToString("\n") { it.replace(Regex("[ \\t]+"), " ").trim() }
        .replace(Regex("\n{3,}"), "\n\n")
        .trim()
}

/**
 * Vote count of a comment: the JSON fields the site may send (top level or under "meta"), else
 * the wpDiscuz vote counter in the rendered HTML, else 0.
 */
internal fun extractLikesCount(obj: JSONObject, contentHtml: String): Int {
    // Top-level keys are tried before meta, and within each object the keys in list order. The
    // first value that reads as a number wins: meta.votes "7" gives 7 when no top-level key is
    // present. Negative values become 0.
    val keys = listOf("likes", "like_count", "votes", "votesCount", "wc_like", "wpdiscuz_votes")
    val sources = listOfNotNull(obj, obj.optJSONObject("meta"))
    for (source in sources) {
        for (key in keys) {
            if (!source.has(key)) continue
            val value = source.opt(key)
            // An array value uses its first element.
            val number = when (value) {
                is Number -> value.toInt()
                is String -> value.trim().toIntOrNull()
                is JSONArray -> value.optString(0).trim().toIntOrNull()
                else -> null
            }
            if (number != null) return number.coerceAtLeast(0)
        }
    }
    // HTML fallback: first the wpDiscuz vote result, which may be negative, then a data-likes
    // attribute.
    val fromHtml = Regex("wpd-vote-result[^>]*>\\s*(-?\\d+)\\s*<").find(contentHtml)?.groupValues?.get(1)?.toIntOrNull()
        ?: Regex("data-likes=[\"'](\\d+)[\"']").find(contentHtml)?.groupValues?.get(1)?.toIntOrNull()
    return (fromHtml ?: 0).coerceAtLeast(0)
}

/**
 * Orders and a reserved plan from the panel's buy page. Each order is a table row whose cells are
 * id, title, amount, [date,] status (last cell); a status saying paid/successful makes it a purchase. A block
 * with class "reserved" gives the reserved plan (its title, "N روز", date and activate link).
 */
internal fun parseUserTransactionsFromHtml(html: String): Pair<List<AppViewModel.UserTransaction>, AppViewModel.ReservedSubscription?> {
    val transactions = mutableListOf<AppViewModel.UserTransaction>()
    val rowRegex = Regex("<tr[^>]*>(.*?)</tr>", setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE))
    val cellRegex = Regex("<td[^>]*>(.*?)</td>", setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE))
    for (row in rowRegex.findAll(html)) {
        // Cells are cleaned the same way as comments, so tags and entities go.
        val cells = cellRegex.findAll(row.groupValues[1]).map { cleanCommentContent(it.groupValues[1]) }.toList()
        // Rows with fewer than 4 td cells are skipped, which includes header rows made only of th
        // cells.
        if (cells.size < 4) continue
        val status = cells.last()
        // Paid when the status says paid but not unpaid, says success, says the Persian word for
        // paid, or says the Persian word for successful without the Persian word for unsuccessful.
        // Since && binds tighter than ||, the last negation guards only that Persian successful
        // test.
        val lower = status.lowercase()
        val isPaid = (lower.contains("paid") && !lower.contains("unpaid")) || lower.contains("success") ||
            status.contains("پرداخت شده") || status.contains("موفق") && !status.contains("ناموفق")
        // A date exists only with 5 or more cells and is then taken from the fourth; with 4 cells
        // it is empty and the status is the fourth cell.
        val date = if (cells.size >= 5) cells[3] else ""
        transactions.add(AppViewModel.UserTransaction(cells[0], cells[1], cells[2], date, status, isPaid))
    }
    // The first element whose class contains "reserved", up to the first closing div or section
    // tag after it.
    val reservedBlock = Regex("<[^>]*class=[\"'][^\"']*reserved[^\"']*[\"'][^>]*>(.*?)</(?:div|section)>", setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE))
        .find(html)?.groupValues?.get(1)
    val reserved = reservedBlock?.let { block ->
        val text = LinkParser.normalizeDigits(cleanCommentContent(block))
        // Day count from "N روز", 0 when absent. The first href is the activation link, and a
        // relative link is made absolute on the panel host.
        val days = Regex("(\\d+)\\s*روز").find(text)?.groupValues?.get(1)?.toIntOrNull() ?: 0
        val link = Regex("href=[\"']([^\"']+)[\"']").find(block)?.groupValues?.get(1) ?: ""
        // A date in y/m/d form with a 4-digit year; the title is the first non-blank line of the
        // block.
        val date = Regex("\\d{4}/\\d{1,2}/\\d{1,2}").find(text)?.value ?: ""
        AppViewModel.ReservedSubscription(
            title = text.lines().firstOrNull { it.isNotBlank() }?.trim() ?: "",
            days = days,
            date = date,
            activateUrl = if (link.isBlank() || link.startsWith("http")) link else "https://prdl.ir/" + link.removePrefix("/")
        )
    }
    return transactions to reserved
}

/** Weekdays named in an air-time text, as canonical names of [AppViewModel.WEEK_DAYS], in week order. */
internal fun broadcastDaysOf(text: String): List<String> {
    val found = Regex("(یک|دو|سه|چهار|پنج)?\\s*\u200c?\\s*شنبه|جمعه").findAll(text).map { m ->
        when {
            m.value == "جمعه" -> "جمعه"
            m.groupValues[1] == "یک" -> "یکشنبه"
            m.groupValues[1] == "دو" -> "دوشنبه"
            m.groupValues[1] == "سه" -> "سه‌شنبه"
            m.groupValues[1] == "چهار" -> "چهارشنبه"
            m.groupValues[1] == "پنج" -> "پنجشنبه"
            else -> "شنبه"
        }
    }.toSet()
    // The output follows WEEK_DAYS order, not the order in which the days appear in the text.
    return AppViewModel.WEEK_DAYS.filter { it in found }
}
