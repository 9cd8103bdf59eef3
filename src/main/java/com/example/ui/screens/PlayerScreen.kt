/*
 * Plays one episode of a content item in an ExoPlayer, with custom overlay controls, side-loaded
 * and user-picked subtitles, a speed menu, an episode drawer and a GIF maker. Top-level helpers
 * pick the link for a quality, detect subtitle formats, prepare subtitle files, build the media
 * item and format times, and PlayerScreen ties them together. Changing activeEpisodeId restarts a
 * LaunchedEffect that resolves credentials, builds the media item and prepares the player. A
 * listener object is handed the remembered MutableStates for buffering, errors, tracks, cues and
 * play state, and the UI reads those states. Progress is saved through the view model on stop, on
 * dispose, on episode switch and every ten seconds of playback, and the player is released when
 * the composable leaves.
 */
package com.example.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.Uri
import android.view.View
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Gif
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import com.example.R
import com.example.data.ContentEntity
import com.example.data.EpisodeEntity
import com.example.data.PlaybackProgressEntity
import com.example.data.SubtitleSettingEntity
import com.example.data.isEnglishSubtitleUrl
import com.example.ui.AppViewModel
import com.example.ui.components.GifMakerDialog
import com.example.ui.components.attachPlayerSurface
import com.example.ui.components.captureActiveFrame
import com.example.ui.components.createPlayerSurface
import com.example.ui.components.searchTextureView
import com.example.ui.theme.AppTheme
import com.example.utils.DeviceUtils
import com.example.utils.SubtitleManager
import com.example.utils.UrlUtils
import com.example.utils.VideoCacheManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Choices offered in the speed dialog; 1f is also the starting speed and the reset value.
 */
private val PLAYBACK_SPEEDS = listOf(0.5f, 0.75f, 1f, 1.25f, 1.5f, 2f)

/** Whether the device has a connected network; tells "offline" apart from other playback errors. */
@Suppress("DEPRECATION")
internal fun checkIsNetworkConnected(context: Context): Boolean {
    // A missing or differently typed service counts as offline. The deprecated activeNetworkInfo
    // is what needs the suppression, and a null network info also counts as offline.
    val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
    return cm.activeNetworkInfo?.isConnected == true
}

/** The link for [quality], else the first link, else "". */
internal fun pickEpisodeUrl(ep: EpisodeEntity, quality: String): String {
    // When the quality is absent, the fallback is the first value in that map's iteration order.
    // An episode with no links gives an empty string.
    val links = episodeQualityLinks(ep)
    return links[quality] ?: links.values.firstOrNull() ?: ""
}

internal fun subtitleMimeType(name: String): String {
    // Query string and fragment are stripped and the name is lower-cased first, so
    // "Sub.VTT?token=x" counts as VTT. Any other name, including one with no extension, is treated
    // as SubRip.
    val path = name.substringBefore("?").substringBefore("#").lowercase()
    return when {
        path.endsWith(".vtt") -> MimeTypes.TEXT_VTT
        path.endsWith(".ass") || path.endsWith(".ssa") -> MimeTypes.TEXT_SSA
        else -> MimeTypes.APPLICATION_SUBRIP
    }
}

/** The episode's subtitle files, each fetched or unzipped by SubtitleManager; Persian ones first. */
internal suspend fun prepareEpisodeSubtitles(context: Context, ep: EpisodeEntity, authHeader: String?): List<PreparedSub> =
    ep.getAllSubtitleUrls().mapNotNull { raw ->
        val uri = SubtitleManager.prepareSubtitleFile(context, raw, ep.getParsedEpisodeNumber(), authHeader) ?: return@mapNotNull null
        // Language is judged from the original URL, not from the prepared file. Files
        // SubtitleManager cannot prepare return null and are dropped by mapNotNull.
        val english = isEnglishSubtitleUrl(raw)
        PreparedSub(uri, subtitleMimeType(uri.toString()), english, if (english) "English" else "فارسی", if (english) "en" else "fa")
    }.sortedWith(IsEnglishComparator())

/** The media item for [url] with [subs] side-loaded, non-English first; the first is the default. */
internal fun buildEpisodeMediaItem(url: String, subs: List<PreparedSub>): MediaItem =
    MediaItem.Builder()
        .setUri(url)
        .setSubtitleConfigurations(
            subs.sortedWith(IsEnglishComparator()).mapIndexed { i, sub ->
                MediaItem.SubtitleConfiguration.Builder(sub.uri)
                    .setMimeType(sub.mimeType)
                    .setLanguage(sub.languageCode)
                    .setLabel(sub.label)
                    .setSelectionFlags(if (i == 0) C.SELECTION_FLAG_DEFAULT else 0)
                    .build()
            }
        )
        .build()

/** Where playback starts: the stored progress when it is more than a second in, else 0. */
internal fun resumePositionMs(progress: PlaybackProgressEntity?): Long =
    progress?.positionMs?.takeIf { it > 1000L } ?: 0L

/**
 * Negative input is clamped to 0, and hours appear only when non-zero. For example, 3 725 000 ms
 * is 3725 s, so h = 1, m = 2, s = 5 and the result is 1:02:05, while 65 000 ms gives 01:05.
 */
internal fun formatPlaybackTime(ms: Long): String {
    val totalSec = (ms.coerceAtLeast(0L)) / 1000
    val h = totalSec / 3600
    val m = (totalSec % 3600) / 60
    val s = totalSec % 60
    return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%02d:%02d".format(m, s)
}

/**
 * Any string that parseColor rejects yields the fallback instead of throwing.
 */
private fun parseHexColor(hex: String, fallback: Color): Color =
    try { Color(android.graphics.Color.parseColor(hex)) } catch (e: Exception) { fallback }

/** The subtitle font by its settings name; the system font when it is unknown or fails to load. */
@Composable
private fun subtitleFontFamily(name: String): FontFamily {
    val context = LocalContext.current
    // Remembered per name, so the font is looked up once for each distinct setting and not on
    // every recomposition.
    return remember(name) {
        val res = when (name) {
            "IRANSans" -> R.font.iransans
            "IRANSansX" -> R.font.iransansx_regular
            else -> 0
        }
        // 0 marks an unrecognised name. A loading exception or a null typeface also ends in
        // FontFamily.Default.
        val typeface = if (res == 0) null else try { ResourcesCompat.getFont(context, res) } catch (e: Exception) { null }
        if (typeface != null) FontFamily(typeface) else FontFamily.Default
    }
}

/**
 * Opt-in for the media3 APIs marked UnstableApi; it covers the whole function body.
 */
@androidx.annotation.OptIn(UnstableApi::class)
@Composable
fun PlayerScreen(
    viewModel: AppViewModel,
    contentId: Int,
    episodeId: Int,
    selectedQuality: String,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val colors = AppTheme.colors
    val scope = rememberCoroutineScope()
    val currentUser by viewModel.currentUser.collectAsState()
    val subtitleSettings by viewModel.subtitleSettings.collectAsState()
    // The flow is recreated only when contentId changes. Until it emits, the list is empty and
    // activeEpisode is null, which holds back the loading effect.
    val episodes by remember(contentId) { viewModel.repository.getEpisodesForContentFlow(contentId) }
        .collectAsState(initial = emptyList())
    // Loaded once per contentId; it is null until the repository answers, so the title row shows
    // an empty string meanwhile.
    val content by produceState<ContentEntity?>(null, contentId) { value = viewModel.repository.getContentById(contentId) }
    // Seeded once from the episodeId argument, because remember has no key; only the drawer
    // changes it afterwards.
    var activeEpisodeId by remember { mutableIntStateOf(episodeId) }
    // Null while episodes are loading or when the id is not in the list; the drawer and loading
    // effect both check for that.
    val activeEpisode = episodes.firstOrNull { it.id == activeEpisodeId }

    // Held on to so the loading effect can set the Authorization header on it. The player's media
    // source factory wraps it in the cache data source factory, so headers set later apply to data
    // sources it creates afterwards.
    val httpFactory = remember {
        DefaultHttpDataSource.Factory()
            .setUserAgent(DeviceUtils.getUserAgent())
            .setAllowCrossProtocolRedirects(true)
    }
    // One player for the life of this composition; it is released only by the DisposableEffect
    // keyed on it.
    val exoPlayer = remember {
        ExoPlayer.Builder(context)
            .setMediaSourceFactory(DefaultMediaSourceFactory(VideoCacheManager.createCacheDataSourceFactory(context, httpFactory)))
            .build()
    }

    // Kept as MutableState holders, not delegates, because the holders themselves are passed to
    // PlayerListener, KeyPressHandler, the tap-gesture detector and the zip picker, which write
    // back through them.
    val subtitleTracks = remember { mutableStateOf(emptyList<Tracks.Group>()) }
    // -1 means subtitles are off; any other value is an index into subtitleTracks, as used by the
    // settings dialog.
    val selectedSubtitleGroupIndex = remember { mutableStateOf(-1) }
    val softSubtitleText = remember { mutableStateOf("") }
    // Starts true so the spinner shows before the first media item is prepared.
    val isBuffering = remember { mutableStateOf(true) }
    val isNetworkError = remember { mutableStateOf(false) }
    val isNetworkDisconnected = remember { mutableStateOf(false) }
    val isPlaying = remember { mutableStateOf(false) }
    val showControls = remember { mutableStateOf(true) }
    val showForwardRipple = remember { mutableStateOf(false) }
    val showBackwardRipple = remember { mutableStateOf(false) }
    // Stays 0 until the player reports a known positive duration; the slider is disabled while it
    // is 0.
    val totalDuration = remember { mutableStateOf(0L) }
    var currentPosition by remember { mutableLongStateOf(0L) }
    val preparedSubs = remember { mutableStateOf(emptyList<PreparedSub>()) }
    // rawUrl is the episode link before authentication and is used only for the soft-sub badge
    // test. playUrl is the authenticated form given to the player, reused when a manual subtitle
    // is applied and by the GIF maker.
    var rawUrl by remember { mutableStateOf("") }
    var playUrl by remember { mutableStateOf("") }
    var playbackSpeed by remember { mutableFloatStateOf(1f) }
    var showDrawer by remember { mutableStateOf(false) }
    var showSpeedMenu by remember { mutableStateOf(false) }
    var showSubtitleSettings by remember { mutableStateOf(false) }
    var showGifMaker by remember { mutableStateOf(false) }
    var gifFrame by remember { mutableStateOf<Bitmap?>(null) }
    val zipSubtitles = remember { mutableStateOf(emptyList<SubtitleManager.ExtractedSubtitle>()) }
    val showZipSubtitlePickerDialog = remember { mutableStateOf(false) }
    // Drawer filter key, one of ALL, SS, TV or WEB, handed to each episode row.
    val preferredVersionFilter = remember { mutableStateOf("ALL") }
    // The view made by createPlayerSurface, kept so a frame can be captured from it and the player
    // re-attached after the GIF dialog.
    var playerSurface by remember { mutableStateOf<View?>(null) }
    val focusRequester = remember { FocusRequester() }
    // Lets the loading effect read the latest user without restarting when the user changes.
    val userState = rememberUpdatedState(currentUser)

    // Stores the position of the episode on screen (the view model's scope, so it also completes
    // while the screen is leaving).
    val saveProgress: (Int) -> Unit = { epId ->
        val pos = exoPlayer.currentPosition
        if (epId > 0 && pos > 0L) viewModel.savePlaybackProgress(contentId, epId, pos)
    }
    // Effects that start once (dispose, lifecycle, ticker) read this holder, so they save the
    // episode current at that moment, not the one captured when they started.
    val currentEpisodeIdState = rememberUpdatedState(activeEpisodeId)

    // Keyed on a player that never changes here, so it runs once. It registers the listener on
    // entry, and on leave it saves progress before release because saveProgress reads
    // exoPlayer.currentPosition.
    DisposableEffect(exoPlayer) {
        val listener = PlayerListener(
            context, exoPlayer, subtitleTracks, selectedSubtitleGroupIndex, softSubtitleText,
            isBuffering, isNetworkError, isNetworkDisconnected, isPlaying
        )
        exoPlayer.addListener(listener)
        onDispose {
            saveProgress(currentEpisodeIdState.value)
            exoPlayer.removeListener(listener)
            exoPlayer.release()
        }
    }

    val lifecycleOwner = LocalLifecycleOwner.current
    // On ON_STOP it saves and pauses; nothing here resumes playback on a later start event.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) {
                saveProgress(currentEpisodeIdState.value)
                exoPlayer.pause()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    val view = LocalView.current
    DisposableEffect(view) {
        // Keeps the display awake only while this screen is shown.
        view.keepScreenOn = true
        onDispose { view.keepScreenOn = false }
    }

    // Loads the active episode: credentials, the link at the chosen quality, its subtitles and
    // the stored position.
    LaunchedEffect(activeEpisode?.id) {
        // Keyed on the episode id, so it restarts, cancelling an unfinished load, when the episode
        // changes or first appears. A null episode means the list has not loaded yet.
        val ep = activeEpisode ?: return@LaunchedEffect
        // Flags are reset so the spinner shows and an earlier error box disappears while the new
        // episode loads.
        isBuffering.value = true
        isNetworkError.value = false
        val user = userState.value
        val link = pickEpisodeUrl(ep, selectedQuality)
        // Credential lookup and URL signing run on the IO dispatcher, both from the same user
        // snapshot.
        val (authHeader, url) = withContext(Dispatchers.IO) {
            SubtitleManager.getAuthHeader(context, user) to UrlUtils.formatAuthenticatedUrl(link, user, context)
        }
        // Replaces the previous header set; with no credentials the map is emptied so the last
        // episode's header is not sent again.
        httpFactory.setDefaultRequestProperties(authHeader?.let { mapOf("Authorization" to it) } ?: emptyMap())
        // Suspends until every subtitle file is fetched or skipped, so the media item is built
        // with its full subtitle list.
        val subs = prepareEpisodeSubtitles(context, ep, authHeader)
        // For example, stored progress of 800 ms is treated as a fresh start at 0, while 95 000 ms
        // resumes there.
        val resumeAt = resumePositionMs(viewModel.getPlaybackProgress(contentId, ep.id))
        // The player is driven from the main thread only.
        withContext(Dispatchers.Main) {
            rawUrl = link
            playUrl = url
            preparedSubs.value = subs
            // Replaces any earlier item and starts at resumeAt. The speed is reapplied so a
            // changed speed carries over to the next episode.
            exoPlayer.setMediaItem(buildEpisodeMediaItem(url, subs), resumeAt)
            exoPlayer.setPlaybackSpeed(playbackSpeed)
            exoPlayer.prepare()
            exoPlayer.playWhenReady = true
        }
    }

    // Position / duration for the controls, and a progress save every 10 s of playback.
    LaunchedEffect(exoPlayer) {
        // Runs on the main thread for the player's lifetime. It polls every 500 ms, so 20 ticks is
        // about 10 s. Because of the && short-circuit, ticks only advance while playing, so paused
        // time does not count toward the next save.
        withContext(Dispatchers.Main) {
            var ticks = 0
            while (isActive) {
                currentPosition = exoPlayer.currentPosition
                val d = exoPlayer.duration
                // TIME_UNSET means the length is not known yet; the last known duration is kept
                // until then.
                if (d != C.TIME_UNSET && d > 0) totalDuration.value = d
                if (isPlaying.value && ++ticks % 20 == 0) saveProgress(currentEpisodeIdState.value)
                delay(500)
            }
        }
    }
    // Hides the controls 4 s after they appear while playing. Any change of either key restarts
    // the timer, and pausing cancels it.
    LaunchedEffect(showControls.value, isPlaying.value) {
        if (showControls.value && isPlaying.value) {
            delay(4000)
            showControls.value = false
        }
    }
    // Clears the ripple after 600 ms. Setting it true again while it is already true does not
    // change the key, so the timer is not restarted.
    LaunchedEffect(showForwardRipple.value) {
        if (showForwardRipple.value) { delay(600); showForwardRipple.value = false }
    }
    LaunchedEffect(showBackwardRipple.value) {
        if (showBackwardRipple.value) { delay(600); showBackwardRipple.value = false }
    }
    LaunchedEffect(Unit) {
        // Focus is needed for the key handler to receive events. requestFocus throws
        // IllegalStateException when the requester is not attached yet, and that case is ignored.
        try { focusRequester.requestFocus() } catch (_: IllegalStateException) { }
    }

    // The picked file is marked non-English and put in front, so the stable sort in
    // buildEpisodeMediaItem keeps it first and gives it the default flag. The item is rebuilt at
    // the current position, and earlier picks stay in preparedSubs.
    val applyManualSubtitle: (SubtitleManager.ExtractedSubtitle) -> Unit = { sub ->
        val manual = PreparedSub(sub.uri, subtitleMimeType(sub.name), false, sub.name, "fa")
        val subs = listOf(manual) + preparedSubs.value
        preparedSubs.value = subs
        val pos = exoPlayer.currentPosition
        exoPlayer.setMediaItem(buildEpisodeMediaItem(playUrl, subs), pos)
        exoPlayer.prepare()
        exoPlayer.playWhenReady = true
    }
    // A null uri means the picker was cancelled. One subtitle found is applied directly, several
    // open the picker dialog, and none shows a toast.
    val pickSubtitleFile = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri != null) scope.launch(Dispatchers.Main) {
            val found = SubtitleManager.processLocalSubtitleUri(context, uri, activeEpisode?.getParsedEpisodeNumber())
            when {
                found.isEmpty() -> Toast.makeText(context, "زیرنویسی در این فایل پیدا نشد", Toast.LENGTH_SHORT).show()
                found.size == 1 -> applyManualSubtitle(found[0])
                else -> {
                    zipSubtitles.value = found
                    showZipSubtitlePickerDialog.value = true
                }
            }
        }
    }
    // Clamped at 0 going back and at totalDuration going forward; the sign also chooses which
    // ripple shows. For example, at 5 s a -10 000 ms step seeks to 0.
    val seekBy: (Long) -> Unit = { deltaMs ->
        val target = exoPlayer.currentPosition + deltaMs
        exoPlayer.seekTo(if (deltaMs < 0) target.coerceAtLeast(0L) else target.coerceAtMost(totalDuration.value))
        if (deltaMs < 0) showBackwardRipple.value = true else showForwardRipple.value = true
    }

    // Key events arrive only while this box holds focus, which the focusRequester, focusable and
    // the focus request above provide.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Color.Black)
            .onKeyEvent(KeyPressHandler(exoPlayer, showControls, showForwardRipple, showBackwardRipple, isPlaying, totalDuration))
            .focusRequester(focusRequester)
            .focusable()
            .pointerInput(exoPlayer) { detectPlayerTapGestures(exoPlayer, showControls, showForwardRipple, showBackwardRipple) }
    ) {
        // factory runs once per view; the created surface is recorded for frame capture and
        // re-attaching.
        AndroidView(
            factory = { ctx -> createPlayerSurface(ctx, exoPlayer).also { playerSurface = it } },
            modifier = Modifier.fillMaxSize()
        )

        // Lifted 80 dp while the controls are shown so the bottom time bar does not cover the cue.
        if (softSubtitleText.value.isNotBlank()) {
            SubtitleOverlay(
                text = softSubtitleText.value,
                settings = subtitleSettings,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = (subtitleSettings.paddingBottom + if (showControls.value) 80 else 0).dp, start = 24.dp, end = 24.dp)
            )
        }

        // The spinner yields to the error box when both flags are set.
        if (isBuffering.value && !isNetworkError.value) {
            CircularProgressIndicator(modifier = Modifier.align(Alignment.Center), color = colors.primary)
        }

        if (showBackwardRipple.value || showForwardRipple.value) {
            // If both ripples are set the forward label wins; each is placed toward its own side
            // of the screen.
            Text(
                text = if (showForwardRipple.value) "۱۰+ ثانیه" else "۱۰- ثانیه",
                color = Color.White,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier
                    .align(if (showForwardRipple.value) Alignment.CenterEnd else Alignment.CenterStart)
                    .padding(horizontal = 48.dp)
                    .background(Color.Black.copy(alpha = 0.4f), CircleShape)
                    .padding(16.dp)
            )
        }

        AnimatedVisibility(visible = showControls.value, enter = fadeIn(), exit = fadeOut(), modifier = Modifier.fillMaxSize()) {
            Box(modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.35f))) {
                Row(
                    modifier = Modifier.fillMaxWidth().align(Alignment.TopCenter).padding(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    IconButton(
                        onClick = { viewModel.navigateBack() },
                        content = PlayerScreenSingletons.backIcon
                    )
                    Column(modifier = Modifier.weight(1f)) {
                        Text(content?.title ?: "", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                        Text(activeEpisode?.title ?: "", color = Color.White.copy(alpha = 0.7f), fontSize = 12.sp, maxLines = 1)
                    }
                    // The badge depends only on the unauthenticated link matching SoftSubUrlRegex.
                    if (SoftSubUrlRegex.containsMatchIn(rawUrl)) {
                        Surface(color = Color.Black.copy(alpha = 0.5f), shape = RoundedCornerShape(6.dp), content = PlayerScreenSingletons.softSubBadge)
                    }
                    // Any file type is offered; processLocalSubtitleUri decides what in the chosen
                    // file is usable.
                    IconButton(onClick = { pickSubtitleFile.launch("*/*") }, content = PlayerScreenSingletons.pickSubtitleFileIcon)
                    IconButton(onClick = { showSubtitleSettings = true }, content = PlayerScreenSingletons.subtitleSettingsIcon)
                    IconButton(onClick = { showSpeedMenu = true }) {
                        Icon(Icons.Filled.Speed, contentDescription = "سرعت پخش", tint = Color.White)
                    }
                    // Playback is paused first so the captured frame matches the frame left on
                    // screen.
                    IconButton(onClick = {
                        exoPlayer.pause()
                        scope.launch(Dispatchers.Main) {
                            // The dialog opens even when no frame could be captured, since
                            // gifFrame may be null.
                            gifFrame = captureActiveFrame(searchTextureView(playerSurface))
                            showGifMaker = true
                        }
                    }) {
                        Icon(Icons.Filled.Gif, contentDescription = "ساخت گیف", tint = Color.White)
                    }
                    // The drawer button is offered only when there is another episode to switch
                    // to.
                    if (episodes.size > 1) {
                        IconButton(onClick = { showDrawer = true }) {
                            Icon(Icons.AutoMirrored.Filled.List, contentDescription = "قسمت‌ها", tint = Color.White)
                        }
                    }
                }

                Row(
                    modifier = Modifier.align(Alignment.Center),
                    horizontalArrangement = Arrangement.spacedBy(32.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    IconButton(onClick = { seekBy(-10_000L) }, content = PlayerScreenSingletons.replay10Icon)
                    IconButton(
                        onClick = { if (isPlaying.value) exoPlayer.pause() else exoPlayer.play() },
                        modifier = Modifier.size(64.dp).background(colors.primary.copy(alpha = 0.8f), CircleShape)
                    ) {
                        Icon(
                            imageVector = if (isPlaying.value) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                            contentDescription = if (isPlaying.value) "توقف" else "پخش",
                            tint = Color.White,
                            modifier = Modifier.size(36.dp)
                        )
                    }
                    IconButton(onClick = { seekBy(10_000L) }, content = PlayerScreenSingletons.forward10Icon)
                }

                // The time row is forced left-to-right so elapsed time sits at the left and the
                // slider grows rightward, even in a right-to-left layout.
                CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                    Row(
                        modifier = Modifier.fillMaxWidth().align(Alignment.BottomCenter).padding(horizontal = 16.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(formatPlaybackTime(currentPosition), color = Color.White, fontSize = 12.sp)
                        // Works on a 0..1 fraction. For example, 30 000 of 120 000 ms shows 0.25,
                        // and dragging to 0.5 seeks to 60 000 ms; each drag step seeks at once.
                        Slider(
                            value = if (totalDuration.value > 0) currentPosition.toFloat() / totalDuration.value else 0f,
                            onValueChange = { f ->
                                currentPosition = (f * totalDuration.value).toLong()
                                exoPlayer.seekTo(currentPosition)
                            },
                            enabled = totalDuration.value > 0,
                            modifier = Modifier.weight(1f).padding(horizontal = 8.dp)
                        )
                        Text(formatPlaybackTime(totalDuration.value), color = Color.White, fontSize = 12.sp)
                    }
                }
            }
        }

        if (isNetworkError.value) {
            Column(
                modifier = Modifier.align(Alignment.Center).background(Color.Black.copy(alpha = 0.7f), RoundedCornerShape(12.dp)).padding(20.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Text(
                    if (isNetworkDisconnected.value) "اتصال اینترنت برقرار نیست" else "خطا در پخش ویدیو",
                    color = Color.White,
                    fontSize = 14.sp
                )
                // Re-prepares the same media item and plays. The error flag is cleared first so
                // the spinner can show during the retry.
                Button(
                    onClick = {
                        isNetworkError.value = false
                        isBuffering.value = true
                        exoPlayer.prepare()
                        exoPlayer.play()
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = colors.primary)
                ) {
                    Icon(Icons.Filled.Refresh, contentDescription = null, tint = Color.White)
                    Spacer(Modifier.width(6.dp))
                    Text("تلاش مجدد", color = Color.White)
                }
            }
        }

        // Drawn only when an episode is active, because the rows below need drawerEpisode.
        AnimatedVisibility(visible = showDrawer && activeEpisode != null, modifier = Modifier.align(Alignment.CenterStart)) {
            Column(
                modifier = Modifier.fillMaxHeight().width(300.dp).background(colors.dialogBackground).padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Text("قسمت‌ها", color = colors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    listOf("ALL" to "همه", "SS" to "SS", "TV" to "TV", "WEB" to "WEB").forEach { (key, title) ->
                        FilterChip(
                            selected = preferredVersionFilter.value == key,
                            onClick = { preferredVersionFilter.value = key },
                            label = { Text(title, fontSize = 11.sp) }
                        )
                    }
                }
                val drawerEpisode = activeEpisode
                if (drawerEpisode != null) {
                    // The old episode's position is saved before the id changes. The new id
                    // restarts the loading effect; picking the current episode only closes the
                    // drawer.
                    val onSelectEpisode: (EpisodeEntity) -> Unit = { ep ->
                        if (ep.id != activeEpisodeId) {
                            saveProgress(activeEpisodeId)
                            activeEpisodeId = ep.id
                        }
                        showDrawer = false
                    }
                    LazyColumn(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        // One row per episode; PlayerEpisodeItemContent is invoked with this item
                        // scope as its receiver and the row index.
                        items(episodes.size) { i ->
                            PlayerEpisodeItemContent(episodes, drawerEpisode, selectedQuality, onSelectEpisode, preferredVersionFilter, SoftSubUrlRegex)
                                .invoke(this, i)
                        }
                    }
                }
                Button(
                    onClick = { showDrawer = false },
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = colors.chipBackground),
                    content = PlayerScreenSingletons.episodeDrawerCloseLabel
                )
            }
        }
    }

    if (showSpeedMenu) {
        Dialog(onDismissRequest = { showSpeedMenu = false }) {
            Surface(shape = RoundedCornerShape(16.dp), color = colors.dialogBackground) {
                Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text("سرعت پخش", color = colors.textPrimary, fontWeight = FontWeight.Bold)
                    // The entry equal to playbackSpeed is highlighted; exact float equality works
                    // because both values come from this list or the 1f literal.
                    PLAYBACK_SPEEDS.forEach { speed ->
                        Text(
                            text = "${speed}x",
                            color = if (speed == playbackSpeed) colors.primary else colors.textPrimary,
                            modifier = Modifier.fillMaxWidth().clickable {
                                // Stored as well as applied, so the loading effect reapplies it to
                                // the next episode.
                                playbackSpeed = speed
                                exoPlayer.setPlaybackSpeed(speed)
                                showSpeedMenu = false
                            }.padding(10.dp)
                        )
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        TextButton(
                            onClick = {
                                playbackSpeed = 1f
                                exoPlayer.setPlaybackSpeed(1f)
                                showSpeedMenu = false
                            },
                            content = PlayerScreenSingletons.normalSpeedLabel
                        )
                        Button(
                            onClick = { showSpeedMenu = false },
                            colors = ButtonDefaults.buttonColors(containerColor = colors.primary),
                            content = PlayerScreenSingletons.speedMenuCloseLabel
                        )
                    }
                }
            }
        }
    }

    if (showSubtitleSettings) {
        SubtitleSettingsDialog(
            settings = subtitleSettings,
            tracks = subtitleTracks.value,
            selectedTrack = selectedSubtitleGroupIndex.value,
            onSelectTrack = { index ->
                val builder = exoPlayer.trackSelectionParameters.buildUpon()
                if (index < 0) {
                    // Turns text tracks off and clears the overlay so the last cue does not stay
                    // on screen.
                    builder.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                    softSubtitleText.value = ""
                } else {
                    // Re-enables text tracks and forces track 0 of the chosen group.
                    builder.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                        .setOverrideForType(TrackSelectionOverride(subtitleTracks.value[index].mediaTrackGroup, 0))
                }
                exoPlayer.trackSelectionParameters = builder.build()
                selectedSubtitleGroupIndex.value = index
            },
            onChange = { s ->
                viewModel.updateSubtitleSettings(s.fontSize, s.fontColor, s.fontFamily, s.backgroundColor, s.paddingBottom, s.borderStyle, s.borderColor)
            },
            onDismiss = { showSubtitleSettings = false }
        )
    }

    // Shown only after a picked file held more than one subtitle.
    if (showZipSubtitlePickerDialog.value) {
        ZipSubtitlePickerDialog(zipSubtitles.value, applyManualSubtitle, showZipSubtitlePickerDialog)
    }

    // The surface is re-attached on dismiss so the player draws into this screen's view again.
    if (showGifMaker) {
        GifMakerDialog(
            exoPlayer = exoPlayer,
            videoUri = Uri.parse(playUrl),
            currentFrameBitmap = gifFrame,
            onDismiss = {
                showGifMaker = false
                gifFrame = null
                playerSurface?.let { attachPlayerSurface(it, exoPlayer) }
            }
        )
    }
}

/** The current cues, styled by the subtitle settings (size, colours, font, outline or shadow). */
@Composable
private fun SubtitleOverlay(text: String, settings: SubtitleSettingEntity, modifier: Modifier) {
    // Border colour serves as both the shadow colour and the outline stroke colour.
    val border = parseHexColor(settings.borderColor, Color.Black)
    val style = TextStyle(
        color = parseHexColor(settings.fontColor, Color.White),
        fontSize = settings.fontSize.sp,
        fontFamily = subtitleFontFamily(settings.fontFamily),
        textAlign = TextAlign.Center,
        shadow = if (settings.borderStyle == "SHADOW") Shadow(border, Offset(2f, 2f), 4f) else null
    )
    // An unparseable background falls back to semi-transparent black.
    Box(
        modifier = modifier
            .background(parseHexColor(settings.backgroundColor, Color(0x99000000)), RoundedCornerShape(4.dp))
            .padding(horizontal = 8.dp, vertical = 2.dp)
    ) {
        // The outline is a stroked copy drawn first; the filled text drawn after it in the same
        // Box lies on top, leaving only the stroke's outer edge visible.
        if (settings.borderStyle == "OUTLINE") {
            Text(text, style = style.copy(color = border, drawStyle = Stroke(width = 4f)))
        }
        Text(text, style = style)
    }
}

@Composable
private fun SubtitleSettingsDialog(
    settings: SubtitleSettingEntity,
    tracks: List<Tracks.Group>,
    selectedTrack: Int,
    onSelectTrack: (Int) -> Unit,
    onChange: (SubtitleSettingEntity) -> Unit,
    onDismiss: () -> Unit
) {
    val colors = AppTheme.colors
    // Slider values live locally, keyed on the stored values so outside updates reset them. They
    // are only written back on onValueChangeFinished, not on every drag step.
    var fontSize by remember(settings.fontSize) { mutableFloatStateOf(settings.fontSize) }
    var paddingBottom by remember(settings.paddingBottom) { mutableFloatStateOf(settings.paddingBottom.toFloat()) }
    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = RoundedCornerShape(16.dp), color = colors.dialogBackground) {
            Column(
                modifier = Modifier.heightIn(max = 560.dp).verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("تنظیمات زیرنویس", color = colors.textPrimary, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                    IconButton(onClick = onDismiss, content = PlayerScreenSingletons.closeIcon)
                }
                Text("زیرنویس", color = colors.textSecondary, fontSize = 12.sp)
                // -1 is the off chip. Tracks are labelled by format label, then language, then a
                // 1-based number, so group 0 with neither shows number 1.
                SettingChips(listOf(-1 to "خاموش") + tracks.mapIndexed { i, g ->
                    val format = g.mediaTrackGroup.getFormat(0)
                    i to (format.label ?: format.language ?: "زیرنویس ${i + 1}")
                }, selectedTrack, onSelectTrack)
                Text("اندازه قلم: ${fontSize.toInt()}", color = colors.textSecondary, fontSize = 12.sp)
                Slider(
                    value = fontSize,
                    onValueChange = { fontSize = it },
                    valueRange = 10f..40f,
                    onValueChangeFinished = { onChange(settings.copy(fontSize = fontSize)) }
                )
                Text("رنگ متن", color = colors.textSecondary, fontSize = 12.sp)
                SettingChips(listOf("#FFFFFF" to "سفید", "#FFEB3B" to "زرد", "#00E5FF" to "آبی", "#FF2A7A" to "صورتی"), settings.fontColor) {
                    onChange(settings.copy(fontColor = it))
                }
                Text("پس‌زمینه", color = colors.textSecondary, fontSize = 12.sp)
                SettingChips(listOf("#00000000" to "بدون", "#99000000" to "نیمه‌شفاف", "#FF000000" to "مشکی"), settings.backgroundColor) {
                    onChange(settings.copy(backgroundColor = it))
                }
                Text("حاشیه متن", color = colors.textSecondary, fontSize = 12.sp)
                SettingChips(listOf("NONE" to "بدون", "OUTLINE" to "دورخط", "SHADOW" to "سایه"), settings.borderStyle) {
                    onChange(settings.copy(borderStyle = it))
                }
                SettingChips(listOf("#000000" to "مشکی", "#FFFFFF" to "سفید"), settings.borderColor) {
                    onChange(settings.copy(borderColor = it))
                }
                Text("قلم", color = colors.textSecondary, fontSize = 12.sp)
                SettingChips(listOf("IRANSans" to "ایران‌سنس", "IRANSansX" to "ایران‌سنس X", "Default" to "پیش‌فرض"), settings.fontFamily) {
                    onChange(settings.copy(fontFamily = it))
                }
                Text("فاصله از پایین: ${paddingBottom.toInt()}", color = colors.textSecondary, fontSize = 12.sp)
                Slider(
                    value = paddingBottom,
                    onValueChange = { paddingBottom = it },
                    valueRange = 0f..120f,
                    onValueChangeFinished = { onChange(settings.copy(paddingBottom = paddingBottom.toInt())) }
                )
                Button(
                    onClick = onDismiss,
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = colors.primary),
                    content = PlayerScreenSingletons.subtitleSettingsCloseLabel
                )
            }
        }
    }
}

/**
 * The chip whose value equals selected is marked; if none matches, no chip is marked.
 */
@Composable
private fun <T> SettingChips(options: List<Pair<T, String>>, selected: T, onSelect: (T) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        options.forEach { (value, title) ->
            FilterChip(selected = value == selected, onClick = { onSelect(value) }, label = { Text(title, fontSize = 11.sp) })
        }
    }
}

/** The subtitles found in a picked zip; choosing one applies it (ApplySubtitleAction). */
@Composable
private fun ZipSubtitlePickerDialog(
    subtitles: List<SubtitleManager.ExtractedSubtitle>,
    applyManualSubtitle: (SubtitleManager.ExtractedSubtitle) -> Unit,
    showZipSubtitlePickerDialog: MutableState<Boolean>
) {
    val colors = AppTheme.colors
    // Dismissing, or the close button, only hides the dialog; zipSubtitles keeps the last list.
    Dialog(onDismissRequest = { showZipSubtitlePickerDialog.value = false }) {
        Surface(shape = RoundedCornerShape(16.dp), color = colors.dialogBackground) {
            Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("انتخاب زیرنویس", color = colors.textPrimary, fontWeight = FontWeight.Bold)
                LazyColumn(modifier = Modifier.heightIn(max = 360.dp)) {
                    items(subtitles.size) { i ->
                        val sub = subtitles[i]
                        Text(
                            text = sub.name,
                            color = colors.textPrimary,
                            fontSize = 13.sp,
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable(onClick = ApplySubtitleAction(sub, applyManualSubtitle, showZipSubtitlePickerDialog))
                                .padding(10.dp)
                        )
                    }
                }
                Button(
                    onClick = { showZipSubtitlePickerDialog.value = false },
                    colors = ButtonDefaults.buttonColors(containerColor = colors.chipBackground, contentColor = colors.textPrimary),
                    content = PlayerScreenSingletons.zipPickerDismissLabel
                )
            }
        }
    }
}
