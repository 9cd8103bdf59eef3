/*
 * Drives the running app under Robolectric and Compose test rules, checking each result both on
 * screen and in AppViewModel's state. The first class keeps MainActivity open per test for
 * navigation, theme, banner, purchase dialog and mini player. The second builds the activity
 * itself with notification extras. The third writes an update answer file before start and checks
 * the update dialog. The view model the tests read and write is the one the screen draws from.
 */
package com.example

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.view.WindowCompat
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.example.ui.AppViewModel
import com.example.ui.OSTAlbum
import com.example.ui.OSTTrack
import com.example.ui.Screen
import com.example.ui.screens.hasTag
import com.example.ui.screens.waitFor
import com.example.ui.theme.ThemeMode
import com.example.utils.InAppNotificationData
import com.example.utils.SoftsubNotificationManager
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** The app shell as a user meets it: MainActivity with the stand-in server behind the view model. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class MainActivityJobsTest {
    /**
     * Launches MainActivity before each test and exposes it as rule.activity for the view model
     * and back helpers.
     */
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Both calls reset process-wide state (a banner held by SoftsubNotificationManager, a var on
     * AppViewModel's companion), which outlives the activity and would otherwise leak into the
     * next test.
     */
    @After
    fun tearDown() {
        SoftsubNotificationManager.dismissInAppNotification()
        AppViewModel.PAYMENT_RETRY_DELAY_MS = 3000L
    }

    /**
     * Goes through the dispatcher, as a system back press does, so any callbacks the current
     * screen registered get to handle it.
     */
    private fun back() = rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }

    /**
     * Keyed to the activity, the provider hands back the instance stored for it rather than a new
     * one, so writes here reach the visible screen.
     */
    private fun vm(): AppViewModel = ViewModelProvider(rule.activity)[AppViewModel::class.java]

    /**
     * waitUntil fails the test with a timeout if cond is still false after timeoutMs.
     */
    private fun waitFor(timeoutMs: Long = 30_000, cond: () -> Boolean) = rule.waitUntil(timeoutMs) { cond() }

    private fun hasTag(tag: String) = rule.onAllNodesWithTag(tag, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    /**
     * The first screen must be the catalog list, with all five bottom tabs showing.
     */
    @Test
    fun appOpensOnTheCatalogWithTheBottomBar() {
        assertEquals(Screen.Catalog, vm().currentScreen.value)
        rule.onNodeWithTag("catalog_list").assertIsDisplayed()
        for (tab in listOf("nav_home", "nav_suggested", "nav_search", "nav_genres", "nav_profile")) {
            rule.onNodeWithTag(tab).assertIsDisplayed()
        }
    }

    /**
     * Back must return to the previously visited tab, not jump home.
     */
    @Test
    fun eachTabOpensItsScreenAndBackReturns() {
        val vm = vm()
        val tabs = listOf(
            "nav_suggested" to Screen.Suggested, "nav_search" to Screen.AdvancedSearch,
            "nav_genres" to Screen.Genres, "nav_profile" to Screen.Profile
        )
        for ((tag, screen) in tabs) {
            rule.onNodeWithTag(tag).performClick()
            rule.waitForIdle()
            assertEquals(screen, vm.currentScreen.value)
        }
        rule.onNodeWithTag("profile_screen").assertIsDisplayed()
        // The search list is gone from the tree, not just hidden, once another tab is open.
        rule.onNodeWithTag("advanced_search_list").assertDoesNotExist()
        back()
        rule.waitForIdle()
        assertEquals(Screen.Genres, vm.currentScreen.value)
        rule.onNodeWithTag("genres_screen").assertIsDisplayed()
        // From any tab, the home tab goes straight to the catalog.
        rule.onNodeWithTag("nav_home").performClick()
        rule.waitForIdle()
        assertEquals(Screen.Catalog, vm.currentScreen.value)
        rule.onNodeWithTag("catalog_list").assertIsDisplayed()
    }

    @Test
    fun themeToggleSwitchesThePalette() {
        val vm = vm()
        // Reads the status bar icon appearance the activity set; true means dark icons for a light
        // palette.
        val bars = WindowCompat.getInsetsController(rule.activity.window, rule.activity.window.decorView)
        assertEquals(ThemeMode.LIGHT, vm.themeMode.value)
        assertTrue(bars.isAppearanceLightStatusBars)
        // LIGHT -> SYSTEM (light on this device) -> DARK
        rule.onNodeWithTag("header_theme_toggle").performClick()
        rule.onNodeWithTag("header_theme_toggle").performClick()
        rule.waitForIdle()
        assertEquals(ThemeMode.DARK, vm.themeMode.value)
        // The toggle's content description follows the current mode's title.
        rule.onNodeWithContentDescription(ThemeMode.DARK.title).assertIsDisplayed()
        assertFalse(bars.isAppearanceLightStatusBars)
    }

    /**
     * A banner with contentId 0 is opened by its postId shifted by 10000: 101 becomes
     * Details(10101).
     */
    @Test
    fun inAppBannerShowsAndOpensItsContent() {
        SoftsubNotificationManager.showInAppNotification(
            InAppNotificationData(postId = 101, contentId = 0, title = "زیرنویس جدید باغ ماه", messageText = "قسمت ۲")
        )
        rule.onNodeWithText("زیرنویس جدید باغ ماه").assertIsDisplayed().performClick()
        rule.waitForIdle()
        val vm = vm()
        assertEquals(Screen.Details(10101), vm.currentScreen.value)
        // The details load asynchronously after navigation, so the test waits for them before
        // moving on.
        waitFor { vm.selectedContentDetails.value?.id == 10101 }
        // Clicking the banner also dismisses it.
        rule.onNodeWithTag("in_app_banner").assertDoesNotExist()
    }

    /**
     * Sets the purchase result directly on the view model's mutable state, so the dialog can be
     * shown without any payment flow.
     */
    @Test
    fun purchaseDialogShowsTheResultSetInTheViewModel() {
        val vm = vm()
        val tx = AppViewModel.UserTransaction("7", "اشتراک یک ماهه", "150000", "1405/01/01", "paid", true)
        vm._purchaseSuccessResult.value = AppViewModel.PurchaseSuccessResult(tx, 30, false, null)
        rule.onNodeWithText("پرداخت تایید شد").assertIsDisplayed()
        rule.onNodeWithText("اشتراک شما فعال گردید", substring = true).assertIsDisplayed()
        // The confirm button clears the result to null, and the dialog follows that state away.
        rule.onNodeWithText("متوجه شدم").performClick()
        rule.waitForIdle()
        assertNull(vm.purchaseSuccessResult.value)
        rule.onNodeWithTag("purchase_success_dialog").assertDoesNotExist()

        val reserved = AppViewModel.ReservedSubscription("اشتراک سه ماهه", 90, "1405/01/02")
        // With the third argument true and a ReservedSubscription given, the dialog shows its
        // reserved variant.
        vm._purchaseSuccessResult.value = AppViewModel.PurchaseSuccessResult(tx, 12, true, reserved)
        rule.onNodeWithText("اشتراک رزرو گردید 🎉").assertIsDisplayed()
    }

    @Test
    fun miniPlayerShowsThePlayingTrackAndControlsIt() {
        // Robolectric's MediaPlayer needs media info for a source; this gives every source 30 000
        // ms of length and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider { _: DataSource -> ShadowMediaPlayer.MediaInfo(30_000, 0) }
        val vm = vm()
        val track = OSTTrack("Moonlight", "Kim Ha-na", "https://prdl.ir/dl/ost/Moon.Garden.OST.Part.1.mp3", "")
        vm._currentOstAlbum.value = OSTAlbum(10101, "باغ ماه OST", "", true, listOf(track))
        // Playback starts on the UI thread; the index is then set asynchronously, hence the wait
        // below.
        rule.runOnUiThread { vm.playOstTrack(0) }
        waitFor { vm.currentPlayingTrackIndex.value == 0 }
        rule.onNodeWithText("Moonlight").assertIsDisplayed()
        rule.onNodeWithText("باغ ماه OST").assertIsDisplayed()

        // Reads the state after start, so the check holds whether or not playback had begun.
        val playing = vm.isOstPlaying.value
        rule.onNodeWithContentDescription("پخش یا توقف").performClick()
        rule.waitForIdle()
        assertEquals(!playing, vm.isOstPlaying.value)
        // The track title in the mini player opens the full OST player screen.
        rule.onNodeWithText("Moonlight").performClick()
        rule.waitForIdle()
        assertEquals(Screen.OSTPlayer, vm.currentScreen.value)
        back()
        rule.waitForIdle()
        // The close button stops playback and sets the index to -1, which removes the mini player.
        rule.onNodeWithContentDescription("بستن").performClick()
        rule.waitForIdle()
        assertEquals(-1, vm.currentPlayingTrackIndex.value)
        rule.onNodeWithText("Moonlight").assertDoesNotExist()
    }

    private fun findWebView(view: View): WebView? = when (view) {
        is WebView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findWebView(view.getChildAt(it)) }
        else -> null
    }
}

/** A system notification opening the app: its extras choose the content (MainActivity.handleNotificationIntent). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class NotificationIntentTest {
    /**
     * The rule starts no activity; each test builds MainActivity itself with its own intent.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private fun intent() = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)

    private fun vmOf(activity: MainActivity) = ViewModelProvider(activity)[AppViewModel::class.java]

    @Test
    fun notificationWithContentIdOpensItsDetails() {
        // setup runs create, start and resume with the extra already in the launch intent.
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent().putExtra("TARGET_CONTENT_ID", 10101)).setup()
        val vm = vmOf(controller.get())
        assertEquals(Screen.Details(10101), vm.currentScreen.value)
        compose.waitUntil(30_000) { vm.selectedContentDetails.value?.id == 10101 }
        // Moving on, then rotating, does not open the notified content again.
        vm.navigateTo(Screen.Catalog)
        // recreate keeps the view model but re-runs onCreate with the same intent; the screen must
        // stay on Catalog, so the extra opens its content once only.
        controller.recreate()
        assertEquals(Screen.Catalog, vmOf(controller.get()).currentScreen.value)
    }

    @Test
    fun extrasChooseTheContentId() {
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent()).setup()
        val vm = vmOf(controller.get())
        assertEquals(Screen.Catalog, vm.currentScreen.value)
        // Zero or negative ids open nothing
        controller.newIntent(intent().putExtra("post_id", "0"))
        assertEquals(Screen.Catalog, vm.currentScreen.value)
        // A post id alone (string form, as push messages send it) is shifted by 10000
        controller.newIntent(intent().putExtra("post_id", "102"))
        assertEquals(Screen.Details(10102), vm.currentScreen.value)
        // A known content id wins over the post id
        controller.newIntent(intent().putExtra("TARGET_POST_ID", 102).putExtra("content_id", "10103"))
        assertEquals(Screen.Details(10103), vm.currentScreen.value)
    }
}

/** The update check at start against the stand-in's update answer (a test writes a newer one to stubs/out/update.json). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AppUpdateJobsTest {
    /**
     * No activity is launched by the rule, because the update file must exist before the activity
     * starts.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * A relative path, resolved against the test run's working directory.
     */
    private val updateFile = File("stubs/out/update.json")

    @After
    fun tearDown() {
        // Deleting the file keeps the newer offer from reaching later tests.
        updateFile.delete()
    }

    private fun offer(force: Boolean) = updateFile.writeText(
        """{"versionCode": 6, "versionName": "2.2", "downloadUrl": "https://content.example/app/annyeong-cinema-2.2.apk",
            "changeLog": "پخش سریع‌تر زیرنویس‌ها", "isForce": $force}"""
    )

    private fun waitModal() = compose.waitFor { compose.hasTag("app_update_modal") }

    @Test
    fun newerVersionShowsTheDialogAtStartAndItsButtonsWork() {
        offer(force = false)
        // The check runs at start, so the offer file is written first.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitModal()
        compose.onNodeWithText("نسخه جدید 2.2 منتشر شد").assertExists()
        compose.onNodeWithText("پخش سریع‌تر زیرنویس‌ها").assertExists()
        compose.onNodeWithText("دانلود و نصب مستقیم").performClick()
        // nextStartedActivity is the intent passed to startActivity by the download button: a VIEW
        // of the offer's download URL.
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://content.example/app/annyeong-cinema-2.2.apk", opened.dataString)
        compose.onNodeWithText("بعداً").performClick()
        compose.waitUntil { !compose.hasTag("app_update_modal") }

        // A forced update offers no "later"
        offer(force = true)
        // Re-runs the start check on the UI thread so the rewritten, forced offer is read without
        // restarting the activity.
        activity.runOnUiThread { ViewModelProvider(activity)[AppViewModel::class.java].checkForAppUpdate(manual = false) }
        waitModal()
        compose.onNodeWithText("بعداً").assertDoesNotExist()
    }
}
