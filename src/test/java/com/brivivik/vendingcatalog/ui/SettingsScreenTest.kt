/*
 * Exercises the settings screen end to end with Compose under Robolectric. Each test launches
 * MainActivity and opens Settings through openSettings, then taps through tabs by their visible
 * text and checks either the screen or DevicePreferences. Tests that need the server run inside
 * BackendStandIn().use and point apiBaseUrl at it before launch. shows looks for nodes with the
 * given text, and the tap helpers pick the first match. tearDown closes the activity, turns the
 * process-wide VirtualMcu switch off and frees the motor slot.
 */
package com.brivivik.vendingcatalog.ui

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.click
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.brivivik.vendingcatalog.BackendStandIn
import com.brivivik.vendingcatalog.BoardStandIn
import com.brivivik.vendingcatalog.MainActivity
import com.brivivik.vendingcatalog.data.DevicePreferences
import com.brivivik.vendingcatalog.hardware.vmcard.VirtualMcu
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The settings screen's tabs, Save and jobs, opened through MainActivity and the password gate. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w540dp-h960dp-port-xhdpi")
class SettingsScreenTest {
    /**
     * The empty rule sets no content of its own; the content comes from the activity that
     * ActivityScenario launches.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Values written here before openSettings are in place when the activity starts.
     */
    private val preferences = DevicePreferences(app)
    private var scenario: ActivityScenario<MainActivity>? = null

    @After
    fun tearDown() {
        scenario?.close()
        // The Virtual MCU is a process-wide switch; later test classes expect the serial port.
        VirtualMcu.enabled = false
        BoardStandIn.freeMotorSlot()
    }

    /** Starts the app and opens Settings: ten taps on the store icon, then the default password. */
    private fun openSettings() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.waitForIdle()
        // Ten clicks 36 dp from the root's top-left corner, where the store icon sits under the
        // fixed w540dp portrait qualifiers.
        repeat(10) { compose.onAllNodes(isRoot()).onFirst().performTouchInput { click(Offset(36.dp.toPx(), 36.dp.toPx())) } }
        "123456".forEach { tap(it.toString()) }
        // Confirms the password typed one key at a time above.
        tap("確定")
        compose.waitForIdle()
    }

    /**
     * First match only: a label that appears twice, such as on a tab and beside Save, taps the
     * earlier node.
     */
    private fun tap(text: String) = compose.onAllNodesWithText(text).onFirst().performClick()

    /** A group card, tab chip or button inside the settings screen's scrolling parts. */
    private fun scrollTap(text: String) = compose.onAllNodesWithText(text).onFirst().performScrollTo().performClick()

    private fun shows(text: String, substring: Boolean = false) =
        compose.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()

    /**
     * Matches nodes with the Switch role; indexes into the matches follow the order of switches on
     * the current tab.
     */
    private val switches = SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Switch)

    @Test
    fun saveAppliesTheNameTheIdleTimeoutAndMockOff() {
        BackendStandIn().use { backend ->
            preferences.apiBaseUrl = backend.base
            preferences.deviceUid = "STUB-001"
            preferences.idleTimeoutSeconds = 600
            openSettings()
            // Fields are found by their label text; the name field only has text added, while
            // performTextReplacement removes the old 600 first.
            compose.onNodeWithText("裝置顯示名稱").performTextInput("Lobby 7")
            compose.onNodeWithText("閒置返回首頁（秒）").performTextReplacement("5")
            // The switches of the Basic tab: navigation bar, then mock data.
            compose.onAllNodes(switches)[1].performClick()
            tap("儲存設定")
            tap("返回")
            compose.waitForIdle()
            // The new name shows on the home screen after going back.
            assertTrue(shows("Lobby 7"))
            assertEquals(5, preferences.idleTimeoutSeconds)
            tap("開始購物")
            // The catalog comes from the backend, which shows that mock data was switched off.
            compose.waitUntil(10_000) { shows("Stub Drink A") }
            // Real time moves on 5.5 s and the compose clock a further 2 s, both past the 5 s
            // timeout saved above.
            Thread.sleep(5_500)
            compose.mainClock.advanceTimeBy(2_000)
            compose.waitForIdle()
            // The start button shows again, so the screen went back home when idle.
            assertTrue(shows("開始購物"))
        }
    }

    @Test
    fun aPasswordChangeWithADifferentConfirmationIsRefused() {
        openSettings()
        scrollTap("密碼")
        compose.onNodeWithText("新密碼").performTextInput("111111")
        compose.onNodeWithText("確認新密碼").performTextInput("222222")
        tap("儲存設定")
        // The tab's line and the one beside Save.
        assertEquals(2, compose.onAllNodesWithText("兩次輸入的密碼不一致").fetchSemanticsNodes().size)
        // The stored password stays the default.
        assertEquals("123456", preferences.settingsAccessPassword)
    }

    @Test
    fun testSyncReachesTheBackend() {
        BackendStandIn().use { backend ->
            preferences.apiBaseUrl = backend.base
            preferences.deviceUid = "STUB-001"
            openSettings()
            scrollTap("伺服器")
            scrollTap("測試同步")
            compose.waitUntil(10_000) { shows("同步成功", substring = true) }
            // The message counts the backend's four items and reports the device online.
            assertTrue(shows("同步成功：4 項商品 · 在線"))
        }
    }

    @Test
    fun wifiScanListsTheNetworkAndConnectAddsIt() {
        // Scanning needs fine location, so it is granted before launch.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val wifi = app.getSystemService(Context.WIFI_SERVICE) as WifiManager
        @Suppress("DEPRECATION")
        val ap = ScanResult().apply {
            SSID = "StubNet"
            capabilities = "[WPA2-PSK-CCMP][ESS]"
            level = -48
            frequency = 2437
        }
        shadowOf(wifi).setScanResults(listOf(ap))
        openSettings()
        scrollTap("Wi‑Fi")
        scrollTap("App 內掃描")
        // One hotspot: the single scan result given to the shadow.
        compose.waitUntil(10_000) { shows("App 掃描：1 個熱點") }
        scrollTap("StubNet")
        compose.onNodeWithText("Wi‑Fi 密碼").performTextInput("secret99")
        scrollTap("App 連線")
        compose.waitUntil(10_000) { shows("已要求連上 StubNet", substring = true) }
        @Suppress("DEPRECATION")
        assertEquals("\"StubNet\"", wifi.configuredNetworks.single().SSID)
        assertEquals("StubNet", preferences.wifiSsid)
    }

    @Test
    fun aVirtualMcuDispenseShowsInItsFeedbackList() {
        preferences.serialDevicePath = "/dev/ttyS1"
        openSettings()
        scrollTap("RS232 出貨")
        scrollTap("虛擬 MCU")
        // The first switch on the Virtual MCU tab turns it on, and the clear button empties its
        // feedback list before the test dispense.
        compose.onAllNodes(switches).onFirst().performClick()
        scrollTap("清除")
        scrollTap("RS232 串口")
        scrollTap("出貨測試")
        compose.waitUntil(10_000) { shows("[Virtual MCU]", substring = true) }
        scrollTap("虛擬 MCU")
        // The feedback list names lane 1-1 for the test dispense.
        assertTrue(shows("貨道 1-1"))
    }

    @Test
    fun aTtlCabinetAutoTestWithNoSerialPathShowsThatErrorAndRunsNoLane() {
        openSettings()
        scrollTap("TTL 出貨")
        scrollTap("TTL 整櫃")
        // Lanes are generated before the auto test runs.
        scrollTap("產生")
        scrollTap("自動逐層測試")
        compose.waitForIdle()
        // With no serial path, an error naming the serial path shows and the completion message
        // never appears.
        assertTrue(shows("串口路徑"))
        assertFalse(shows("全部層測試完成"))
    }

    /** One test: FileProvider keeps its roots in a static cache, which outlives a test's data directory. */
    @Test
    fun anAppUpdateAndSupportDownloadReachTheSystemInstaller() {
        BackendStandIn().use { backend ->
            preferences.apiBaseUrl = backend.base
            // Lets the app send APKs to the installer without asking for the install permission.
            shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
            openSettings()
            scrollTap("更新")
            // The backend offers 1.0.81, one above the 1.0.80 the app reports in its heartbeats.
            compose.waitUntil(10_000) { shows("最新版本：1.0.81（81）") }
            scrollTap("系統更新")
            compose.waitUntil(10_000) { shows("正在安裝 v1.0.81", substring = true) }
            // installerPackage consumes the next started activity, so the two checks read the two
            // installs in order.
            assertEquals("com.brivivik.vendingcatalog", installerPackage())
            scrollTap("Support Download")
            compose.waitUntil(10_000) { shows("正在安裝 Remote Agent v0.5.0", substring = true) }
            assertEquals("com.brivivik.remoteagent", installerPackage())
        }
    }

    @Test
    fun closeAppFinishesTheActivity() {
        openSettings()
        var activity: MainActivity? = null
        scenario!!.onActivity { activity = it }
        tap("關閉 App")
        // The close button finishes the activity at once; the flag is read on the instance
        // captured above.
        assertTrue(activity!!.isFinishing)
    }

    /** The package in the system installer's intent, which must come through the app's FileProvider. */
    private fun installerPackage(): String? {
        // nextStartedActivity removes the intent it returns, so each call sees the next one.
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertEquals("com.brivivik.vendingcatalog.fileprovider", intent.data?.authority)
        // The APK must be in cache/apk under the URI's last segment; the authority check above
        // ties the URI to the app's FileProvider.
        val apk = File(app.cacheDir, "apk/" + intent.data!!.lastPathSegment)
        // The package name is read from the APK itself, so a wrong file gives another name or
        // null.
        return app.packageManager.getPackageArchiveInfo(apk.path, 0)?.packageName
    }
}
