/*
 * Drives MainActivity under Robolectric the way the launcher starts it, and checks the home
 * screen, the language switch, the idle return home, the pay dialog, the settings password gate
 * and a backend-fed catalog. Each test writes DevicePreferences before launch. launch waits for
 * Compose to settle and hands back the activity's CatalogViewModel, so a test can read uiState
 * next to the screen. tearDown closes whatever scenario was started.
 */
package com.brivivik.vendingcatalog

import android.app.Application
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.brivivik.vendingcatalog.data.DevicePreferences
import com.brivivik.vendingcatalog.ui.CatalogViewModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The main screens, through MainActivity as the launcher starts it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w540dp-h960dp-port-xhdpi")
class MainActivityTest {
    /**
     * The empty rule launches nothing itself; ActivityScenario starts the activity, and the rule
     * only finds its Compose content.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val preferences = DevicePreferences(ApplicationProvider.getApplicationContext<Application>())
    private var scenario: ActivityScenario<MainActivity>? = null

    @After
    fun tearDown() {
        // scenario is null when a test failed before it reached launch.
        scenario?.close()
    }

    private fun launch(): CatalogViewModel {
        // The scenario is stored before anything can fail, so tearDown still closes it after a
        // failing assertion.
        val started = ActivityScenario.launch(MainActivity::class.java).also { scenario = it }
        compose.waitForIdle()
        var viewModel: CatalogViewModel? = null
        // onActivity runs the block before returning, so viewModel is set by the time of the !!
        // below. The provider reads the activity's own store.
        started.onActivity { viewModel = ViewModelProvider(it)[CatalogViewModel::class.java] }
        return viewModel!!
    }

    /**
     * onFirst because one text can show in several nodes. It fails when no node has the text.
     */
    private fun tap(text: String) = compose.onAllNodesWithText(text).onFirst().performClick()

    /**
     * fetchSemanticsNodes returns an empty list instead of throwing, so shows can be polled inside
     * waitUntil.
     */
    private fun shows(text: String, substring: Boolean = false) =
        compose.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun homeShowsTheDeviceNameAndSwitchesLanguage() {
        preferences.deviceDisplayName = "Lobby Kiosk"
        launch()
        // Takes the first service start recorded since launch; the activity must have started
        // KeepAliveService.
        val started = shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedService
        assertEquals(KeepAliveService::class.java.name, started.component?.className)
        assertTrue(shows("Lobby Kiosk"))
        assertTrue(shows("開始購物"))
        // The language control is tapped under its current label, then English is picked. The
        // choice must show at once and be stored as appLocaleCode "en".
        tap("繁體")
        tap("Eng")
        compose.onNodeWithText("Start shopping").assertExists()
        assertEquals("en", preferences.appLocaleCode)
    }

    @Test
    fun startShoppingOpensTheMockCatalogAndTheIdleTimeoutReturnsHome() {
        // 5 s is the lowest idle timeout the preferences keep, since DevicePreferencesTest shows 1
        // read back as 5.
        preferences.idleTimeoutSeconds = 5
        launch()
        tap("開始購物")
        compose.waitForIdle()
        assertTrue(shows("可購買 9 項"))
        assertTrue(shows("5. 日版151 補貨示範"))
        // The idle check reads the wall clock once a second of the screen's own clock.
        Thread.sleep(5_500)
        // After 5.5 s of real time, 2 s of the Compose clock gives the once-a-second check at
        // least one tick that sees more than 5 s idle.
        compose.mainClock.advanceTimeBy(2_000)
        compose.waitForIdle()
        assertTrue(shows("開始購物"))
    }

    @Test
    fun aPayableCardOpensThePayDialogAndClosingClearsTheSession() {
        val viewModel = launch()
        tap("開始購物")
        // Matches by substring because the pay label carries more text than "付款". Polls for up to
        // 5 s.
        compose.waitUntil(5_000) { shows("付款", substring = true) }
        compose.onAllNodesWithText("付款", substring = true).onFirst().performClick()
        compose.waitForIdle()
        assertTrue(compose.onAllNodesWithContentDescription("掃碼付款").fetchSemanticsNodes().isNotEmpty())
        // The first payable card of the mock catalog belongs to cabinet 01-01.
        assertEquals("01-01", viewModel.uiState.value.paySession?.cabinetNo)
        tap("輕觸任意位置關閉")
        compose.waitForIdle()
        assertNull(viewModel.uiState.value.paySession)
    }

    @Test
    fun theSettingsGateRefusesAWrongPasswordAndOpensSettingsForTheRightOne() {
        launch()
        // Ten taps at 36 dp from the top left corner open the password pad.
        repeat(10) { compose.onAllNodes(isRoot()).onFirst().performTouchInput { click(Offset(36.dp.toPx(), 36.dp.toPx())) } }
        "99".forEach { tap(it.toString()) }
        tap("確定")
        assertTrue(shows("密碼錯誤，請再試一次"))
        // C clears the wrong "99" so the right digits are not appended to it.
        tap("C")
        "123456".forEach { tap(it.toString()) }
        tap("確定")
        compose.waitForIdle()
        assertTrue(shows("儲存設定"))
    }

    @Test
    fun withMockOffTheCatalogComesFromTheBackend() {
        // use closes the backend process even when an assertion below fails.
        BackendStandIn().use { backend ->
            preferences.useMockData = false
            preferences.apiBaseUrl = backend.base
            preferences.deviceUid = "STUB-001"
            launch()
            tap("開始購物")
            // The catalog comes over HTTP, so this waits up to 10 s, longer than the mock-data
            // tests.
            compose.waitUntil(10_000) { shows("Stub Drink A") }
            // Stub Card C and Stub Toy D are two channels of cabinet 01-03.
            assertTrue(shows("Stub Toy D"))
        }
    }
}
