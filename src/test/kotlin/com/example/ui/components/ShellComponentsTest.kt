/*
 * Tests shell pieces on their own: the rule that tells a payment gateway or bank page from other
 * URLs, how MyApplicationTheme maps each ThemeMode to a dark or light palette, and the update
 * dialog in its optional and forced forms. The theme tests read AppTheme.colors.isDark from inside
 * the composition into local variables and wait for idle before asserting. The night qualifier on
 * one test sets the device setting that SYSTEM mode follows.
 */
package com.example.ui.components

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.data.AppUpdateInfo
import com.example.ui.theme.AppTheme
import com.example.ui.theme.MyApplicationTheme
import com.example.ui.theme.ThemeMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

// Components alone: the plain Application is enough here
@RunWith(AndroidJUnit4::class)
@Config(application = android.app.Application::class)
class ShellComponentsTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun gatewayAndBankPagesAreRecognised() {
        // Gateway send paths on the app's own site and the bank payment hosts count as gateway
        // pages.
        assertTrue(isGatewayOrBankUrl("https://prdl.ir/gateway/send/123"))
        assertTrue(isGatewayOrBankUrl("https://bpm.shaparak.ir/pgwchannel/startpay.mellat"))
        assertTrue(isGatewayOrBankUrl("https://www.zarinpal.com/pg/StartPay/A00"))
        // The panel the gateway returns to, and look-alike hosts, are not gateways
        assertFalse(isGatewayOrBankUrl("https://panel-site.example/panel/subscription/1"))
        assertFalse(isGatewayOrBankUrl("https://panel-site.example/gateway/verify"))
        // Matching is on the real domain: a prefix glued to the bank's name, or the bank's domain
        // used as a subdomain of another host, does not match.
        assertFalse(isGatewayOrBankUrl("https://notshaparak.ir/pay"))
        assertFalse(isGatewayOrBankUrl("https://shaparak.ir.evil.test/pay"))
        // Null and empty input are both false.
        assertFalse(isGatewayOrBankUrl(null))
        assertFalse(isGatewayOrBankUrl(""))
    }

    @Test
    fun themeModePicksThePalette() {
        val seen = mutableMapOf<ThemeMode, Boolean>()
        rule.setContent {
            for (mode in listOf(ThemeMode.DARK, ThemeMode.LIGHT, ThemeMode.SYSTEM)) {
                // All three modes are composed in one content block, so a single setContent fills
                // the map.
                MyApplicationTheme(themeMode = mode) { seen[mode] = AppTheme.colors.isDark }
            }
        }
        rule.waitForIdle()
        assertEquals(true, seen[ThemeMode.DARK])
        assertEquals(false, seen[ThemeMode.LIGHT])
        // Without the night qualifier the Robolectric device is in light mode, so SYSTEM picks the
        // light palette.
        assertEquals(false, seen[ThemeMode.SYSTEM])
    }

    @Test
    @Config(qualifiers = "night")
    fun systemModeFollowsTheDeviceNightSetting() {
        var dark: Boolean? = null
        rule.setContent { MyApplicationTheme(themeMode = ThemeMode.SYSTEM) { dark = AppTheme.colors.isDark } }
        rule.waitForIdle()
        assertEquals(true, dark)
    }

    @Test
    fun updateDialogShowsChangelogAndDismisses() {
        var dismissed = 0
        rule.setContent {
            MyApplicationTheme {
                // An optional update shows its changelog and the direct-install button, and the
                // later button calls onDismiss exactly once.
                AppUpdateModal(AppUpdateInfo(6, "2.2", "https://example.test/app.apk", "رفع اشکال پخش"), onDismiss = { dismissed++ })
            }
        }
        rule.onNodeWithText("رفع اشکال پخش").assertIsDisplayed()
        rule.onNodeWithText("دانلود و نصب مستقیم").assertIsDisplayed()
        rule.onNodeWithText("بعداً").performClick()
        assertEquals(1, dismissed)
    }

    @Test
    fun forcedUpdateOffersNoWayOut() {
        rule.setContent {
            MyApplicationTheme {
                // With isForce set, the dialog still shows but has no later button, so the UI
                // offers no way to dismiss it.
                AppUpdateModal(AppUpdateInfo(6, "2.2", "https://example.test/app.apk", "مهم", isForce = true), onDismiss = {})
            }
        }
        rule.onNodeWithTag("app_update_modal").assertIsDisplayed()
        rule.onNodeWithText("بعداً").assertDoesNotExist()
    }
}
