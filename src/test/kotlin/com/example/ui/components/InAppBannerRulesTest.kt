/*
 * Drives the in-app notification banner through the shared SoftsubNotificationManager. A test
 * posts a notification there, clicks the composed banner, then checks which id reached
 * onSelectContent and whether the current notification was cleared. Since the manager's state
 * outlives a test, the After step dismisses anything left showing.
 */
package com.example.ui.components

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.ui.theme.MyApplicationTheme
import com.example.utils.InAppNotificationData
import com.example.utils.SoftsubNotificationManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(application = android.app.Application::class)
class InAppBannerRulesTest {
    @get:Rule
    val rule = createComposeRule()

    @After
    fun clearBanner() = SoftsubNotificationManager.dismissInAppNotification()

    @Test
    fun bannerPrefersContentIdAndCloseOnlyDismisses() {
        var opened: Int? = null
        // The callback records the id the banner opens; null means nothing was opened.
        rule.setContent { MyApplicationTheme { InAppNotificationBanner(onSelectContent = { opened = it }) } }
        SoftsubNotificationManager.showInAppNotification(
            InAppNotificationData(postId = 42, contentId = 7, title = "قسمت جدید", messageText = "")
        )
        // The close button only dismisses: no content opens, even though this notification carries
        // a content id.
        rule.onNodeWithContentDescription("بستن").performClick()
        assertNull(opened)
        assertNull(SoftsubNotificationManager.currentInAppNotification.value)
        SoftsubNotificationManager.showInAppNotification(
            InAppNotificationData(postId = 42, contentId = 7, title = "قسمت جدید", messageText = "")
        )
        // Tapping the banner body opens contentId 7 rather than postId 42.
        rule.onNodeWithTag("in_app_banner").performClick()
        assertEquals(7, opened)
        // No id above 0: the tap only dismisses
        opened = null
        SoftsubNotificationManager.showInAppNotification(InAppNotificationData(postId = 0, contentId = 0, title = "اطلاعیه", messageText = ""))
        rule.onNodeWithTag("in_app_banner").performClick()
        assertNull(opened)
        assertNull(SoftsubNotificationManager.currentInAppNotification.value)
    }
}
