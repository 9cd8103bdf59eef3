package com.example.ui.screens

import android.app.Application
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.example.MainActivity
import com.example.data.AppDatabase
import com.example.dropCachedViewModelApplication
import com.example.ui.AppViewModel
import com.example.utils.DownloadManagerEngine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.robolectric.shadows.ShadowLooper

/** The activity's own view model (the one its screens use). */
internal fun AndroidComposeTestRule<*, MainActivity>.vm(): AppViewModel =
    ViewModelProvider(activity)[AppViewModel::class.java]

/** Waits, running the app's main loop, until [cond] holds (network calls go to the stand-in server). */
internal fun ComposeTestRule.waitFor(timeoutMs: Long = 30_000, cond: () -> Boolean) =
    waitUntil(timeoutMs) { ShadowLooper.idleMainLooper(); cond() }

internal fun ComposeTestRule.hasTag(tag: String) =
    onAllNodesWithTag(tag, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

internal fun ComposeTestRule.waitTag(tag: String, timeoutMs: Long = 30_000) = waitUntil(timeoutMs) { hasTag(tag) }

/** Scrolls the lazy list tagged [list] until the node tagged [tag] is composed, and returns it. */
internal fun ComposeTestRule.scrollTo(list: String, tag: String): SemanticsNodeInteraction {
    onNodeWithTag(list).performScrollToNode(hasTestTag(tag))
    return onNodeWithTag(tag)
}

/** Signs in a user of the stand-in sign-in site through the view model's login. */
internal fun AndroidComposeTestRule<*, MainActivity>.signIn(user: String = "sara", password: String = "sara1234") {
    val vm = vm()
    runOnUiThread { vm.login(user, password) { _, _ -> } }
    waitFor { vm.currentUser.value?.username == user }
}

/**
 * Wipes what an earlier test in this JVM left in the shared database (accounts, downloads) before the app starts, and
 * gives the view models this test's Application (as TestMainApplication does, for tests run on a plain Application).
 */
open class CleanAppState : ExternalResource() {
    val app: Application get() = ApplicationProvider.getApplicationContext()
    override fun before() {
        dropCachedViewModelApplication()
        runBlocking {
            val db = AppDatabase.getDatabase(app)
            db.userDao().deleteAllUsers()
            db.downloadDao().deleteAllDownloads()
        }
    }

    /** Downloads that a test started end on the engine's own threads: here, not in the next test (after this app is gone). */
    override fun after() {
        val engine = DownloadManagerEngine::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.get(null) ?: return
        val scope = DownloadManagerEngine::class.java.getDeclaredField("scope").apply { isAccessible = true }.get(engine) as CoroutineScope
        val end = System.currentTimeMillis() + 30_000
        while (scope.coroutineContext.job.children.any() && System.currentTimeMillis() < end) Thread.sleep(20)
    }
}
