/*
 * Checks the profile screen's rules by composing ProfileScreen alone on a fresh AppViewModel. The
 * cases are paid days read from a file, a reserved subscription with no activation link, the
 * messages shown by signed-out or empty tabs, the download status line, and opening a missing
 * file. Tests that need a user sign in through the view model's login and wait until the current
 * username matches. The paid-users file is deleted after every test, so no paid days leak into the
 * next one.
 */
package com.example.ui.screens

import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import com.example.data.DownloadEntity
import com.example.ui.AppViewModel
import com.example.ui.components.downloadStatusLine
import com.example.ui.components.openDownloadedFile
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Rules of the profile screen and its download manager tab, on a real view model and the stand-ins. */
@RunWith(RobolectricTestRunner::class)
class ProfileRulesTest {
    @get:Rule(order = 0)
    val clean = CleanAppState()

    @get:Rule(order = 1)
    val compose = createComposeRule()

    /**
     * The path is relative to the working directory, and the sign-in side is expected to read each
     * username's paid days from this JSON.
     */
    private val paidFile = File("stubs/out/paid-users.json")

    @After
    fun tearDown() {
        paidFile.delete()
    }

    /**
     * Each call makes a new view model on the test's Application, shared only with the
     * ProfileScreen it composes.
     */
    private fun screen(): AppViewModel {
        val vm = AppViewModel(clean.app)
        compose.setContent { ProfileScreen(vm) }
        return vm
    }

    private fun AppViewModel.signIn(user: String, password: String) {
        // The login callback's values are ignored; success is judged only by the current user's
        // name.
        compose.runOnIdle { login(user, password) { _, _ -> } }
        compose.waitFor { currentUser.value?.username == user }
    }

    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun paidDaysFromThePanelShowAsAnActiveSubscription() {
        // Thirty paid days for this user must show as an active subscription with 30 days left and
        // set isSubscribed to true.
        paidFile.writeText("""{"sara": 30}""")
        val vm = screen()
        vm.signIn("sara", "sara1234")
        compose.waitFor { shows("اشتراک فعال • 30 روز باقی‌مانده") }
        assertEquals(true, vm.currentUser.value?.isSubscribed)
    }

    @Test
    fun reservedPlanWithoutActivationLinkReportsTheFailure() {
        val vm = screen()
        vm.signIn("sara", "sara1234")
        // The reserved subscription is set directly into the view model's state with 90 days. No
        // activation link exists for it, so activating must report that none was found.
        compose.runOnIdle { vm._reservedSubscription.value = AppViewModel.ReservedSubscription("اشتراک سه ماهه", 90, "1405/01/10") }
        compose.onNodeWithTag("profile_account_list").performScrollToNode(hasTestTag("reserved_activate"))
        compose.onNodeWithTag("reserved_activate").performClick()
        compose.waitFor { shows("اشتراک رزروی برای فعال‌سازی یافت نشد.") }
    }

    @Test
    fun signedOutAndEmptyTabsSayWhy() {
        screen()
        compose.onNodeWithTag("profile_tab_wishlist").performScrollTo().performClick()
        compose.waitTag("wishlist_login_needed")
        compose.onNodeWithTag("profile_tab_songs").performScrollTo().performClick()
        compose.waitTag("songs_empty")
        compose.onNodeWithTag("profile_tab_downloads").performScrollTo().performClick()
        compose.waitTag("dl_empty")
    }

    @Test
    fun downloadStatusLineFollowsTheState() {
        val mb = 1024L * 1024
        // Builds rows that differ only in status, byte counts and speed.
        fun d(status: String, done: Long, total: Long, speed: Long = 0) = DownloadEntity(
            contentTitle = "t", episodeTitle = "e", quality = "720p", url = "u", status = status,
            downloadedBytes = done, totalBytes = total, speedBytesPerSec = speed
        )
        assertEquals("در صف", downloadStatusLine(d("PENDING", 0, 0)))
        // With 1 MB = 1 048 576 bytes, a row at 1 MB of 4 MB and 524 288 B/s reads 1.0 MB / 4.0 MB
        // • 512 KB/s. A paused row drops the speed, and a finished row shows only its total, with
        // 2048 MB as 2.00 GB. A failed row with no total shows its 300 downloaded bytes as 300 B.
        assertEquals("در حال دانلود • 1.0 MB / 4.0 MB • 512 KB/s", downloadStatusLine(d("DOWNLOADING", mb, 4 * mb, 512 * 1024)))
        assertEquals("متوقف شده • 1.0 MB / 4.0 MB", downloadStatusLine(d("PAUSED", mb, 4 * mb, 512 * 1024)))
        assertEquals("تکمیل شد • 2.00 GB", downloadStatusLine(d("COMPLETED", 2048 * mb, 2048 * mb)))
        assertEquals("ناموفق • 300 B", downloadStatusLine(d("FAILED", 300, 0)))
    }

    @Test
    fun openingAFileThatIsGoneOnlyWarns() {
        // The path under filesDir was never written, so the call must only show a toast and start
        // no activity.
        openDownloadedFile(clean.app, File(clean.app.filesDir, "gone.mp4").absolutePath)
        assertEquals("فایل در دستگاه پیدا نشد.", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(clean.app).nextStartedActivity)
    }
}
