/*
 * Drives CatalogViewModel under Robolectric without a broker. It covers catalog loading from mock
 * data, from the backend and from its cache, pay-session phases, heartbeats, settings sync,
 * network loss, dispense deduplication and saving settings. newViewModel gives each instance its
 * own key so one test can hold several, and useBackend moves preferences from mock data to the
 * backend with uid STUB-001. Tests change the backend by posting to its /_stub paths, read what it
 * got through received(), and wait with until under a 15 000 ms limit. tearDown clears the store,
 * closes the backend and frees the motor slot.
 */
package com.brivivik.vendingcatalog.ui

import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper.getMainLooper
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import com.brivivik.vendingcatalog.BackendStandIn
import com.brivivik.vendingcatalog.BoardStandIn
import com.brivivik.vendingcatalog.data.AppUpdateRepository
import com.brivivik.vendingcatalog.data.CatalogCache
import com.brivivik.vendingcatalog.data.CatalogRepository
import com.brivivik.vendingcatalog.data.DevicePreferences
import com.brivivik.vendingcatalog.data.NetworkConnectivityObserver
import com.brivivik.vendingcatalog.hardware.vmcard.VirtualMcu
import com.brivivik.vendingcatalog.mqtt.CatalogMqttManager
import com.brivivik.vendingcatalog.mqtt.CatalogMqttNotify
import com.brivivik.vendingcatalog.mqtt.parseAppDispenseCmd
import com.brivivik.vendingcatalog.mqtt.parseCatalogMqttPayload
import com.brivivik.vendingcatalog.runMainLooperUntil
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkInfo
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CatalogViewModelTest {
    private val backend = BackendStandIn()
    private val store = ViewModelStore()
    private lateinit var context: Application
    private lateinit var preferences: DevicePreferences
    /**
     * Counter behind the store keys vm0, vm1 and so on; every view model made in a test stays in
     * the store until tearDown.
     */
    private var created = 0

    @Before
    fun setUp() {
        context = ApplicationProvider.getApplicationContext()
        preferences = DevicePreferences(context)
    }

    @After
    fun tearDown() {
        store.clear()
        backend.close()
        BoardStandIn.freeMotorSlot()
    }

    private fun useBackend() {
        preferences.useMockData = false
        preferences.apiBaseUrl = backend.base
        preferences.deviceUid = "STUB-001"
    }

    private fun newViewModel(): CatalogViewModel {
        val factory = CatalogViewModel.factory(
            CatalogRepository(preferences, CatalogCache(context)),
            AppUpdateRepository(preferences),
            preferences,
            NetworkConnectivityObserver(context),
        )
        // A new key on each call gives a new instance; with the class as the only key the store
        // would return the first one again.
        return ViewModelProvider(store, factory)["vm${created++}", CatalogViewModel::class.java]
    }

    private fun until(condition: () -> Boolean) = runMainLooperUntil(15_000, condition)

    /**
     * Reads the backend's record afresh on every call, so a length check sees heartbeats sent
     * since the last call.
     */
    private fun heartbeats() = backend.received().getJSONArray("heartbeats")

    private fun connectivity() = shadowOf(context.getSystemService(ConnectivityManager::class.java))

    /**
     * Builds a Wi‑Fi NetworkInfo in the given state; only CONNECTED is marked as connected.
     */
    private fun wifi(state: NetworkInfo.DetailedState) = ShadowNetworkInfo.newInstance(
        state, ConnectivityManager.TYPE_WIFI, 0, true, state == NetworkInfo.DetailedState.CONNECTED,
    )

    /** What the MQTT client calls when a catalog notify arrives, so no broker is needed. */
    private fun CatalogViewModel.catalogNotify(json: String) {
        // Reads the private mqttManager field and its onCatalogNotify callback by reflection, so
        // renaming either field breaks this helper at run time, not at compile time.
        val manager = CatalogViewModel::class.java.getDeclaredField("mqttManager").apply { isAccessible = true }.get(this)
        val callback = CatalogMqttManager::class.java.getDeclaredField("onCatalogNotify")
            .apply { isAccessible = true }.get(manager)
        @Suppress("UNCHECKED_CAST")
        (callback as (CatalogMqttNotify?) -> Unit)(parseCatalogMqttPayload(json.toByteArray()))
    }

    @Test
    fun entersTheCatalogWithTheMockCatalog() {
        val vm = newViewModel()
        // Default preferences use mock data, whose catalog has nine items.
        vm.enterCatalog()
        until { vm.uiState.value.snapshot != null }
        val state = vm.uiState.value
        assertTrue(state.snapshot!!.fromMock)
        assertEquals(9, state.snapshot!!.items.size)
        assertFalse(state.loading)
        assertNull(state.errorMessage)
    }

    @Test
    fun showsTheBackendCatalogThenItsCacheOrAnErrorWhenTheBackendFails() {
        useBackend()
        val live = newViewModel().apply { enterCatalog() }
        until { live.uiState.value.snapshot != null }
        assertEquals(
            listOf("Stub Drink A", "Stub Snack B", "Stub Card C", "Stub Toy D"),
            live.uiState.value.snapshot!!.items.map { it.title },
        )
        assertFalse(live.uiState.value.snapshot!!.fromCache)

        // From now on the backend answers 500, so the second view model has only the cache written
        // by the first.
        backend.post("/_stub/fail", """{"status": 500}""")
        val cached = newViewModel().apply { enterCatalog() }
        // The cache shows at once, without full-screen loading, and stays when the refresh fails.
        assertFalse(cached.uiState.value.loading)
        until { !cached.uiState.value.refreshing }
        assertTrue(cached.uiState.value.snapshot!!.fromCache)
        assertNull(cached.uiState.value.errorMessage)

        // With the cache cleared, the third view model has nothing to show, so the failure appears
        // as errorMessage.
        CatalogCache(context).clear()
        val failed = newViewModel().apply { enterCatalog() }
        until { !failed.uiState.value.loading }
        assertNull(failed.uiState.value.snapshot)
        // errorMessage begins with the HTTP status, here HTTP 500.
        assertTrue(failed.uiState.value.errorMessage!!.startsWith("HTTP 500"))
    }

    @Test
    fun paySessionMovesToPaymentReceivedOnOrderPaidAndToReadyPickupOnAStockDrop() {
        useBackend()
        val vm = newViewModel().apply { enterCatalog() }
        until { vm.uiState.value.snapshot != null }
        vm.startPaySession(vm.uiState.value.snapshot!!.items.first { it.cabinetNo == "01-02" })

        // The wait on refreshing lets any refresh set off by the notify finish before the phase is
        // read.
        vm.catalogNotify("""{"reason": "order_paid", "order_no": "A-1"}""")
        until { !vm.uiState.value.refreshing }
        assertEquals(PayFeedbackPhase.PaymentReceived, vm.uiState.value.paySession!!.phase)

        // Sets cabinet 01-02's stock to 2 in the backend's catalog; the catalog_updated notify
        // then makes the view model pick up the change that moves the session to ReadyPickup.
        backend.post("/_stub/catalog", """{"item": {"cabinet_no": "01-02", "channel": 2, "stock": 2}}""")
        vm.catalogNotify("""{"reason": "catalog_updated"}""")
        until { vm.uiState.value.paySession!!.phase == PayFeedbackPhase.ReadyPickup }
    }

    @Test
    fun appliesRemoteSettingsOnlyForANewerRevision() {
        useBackend()
        preferences.settingsAccessPassword = "999999"
        preferences.settingsRev = 5
        // The heartbeat loop's first beat reports the backend's settings_rev 1, older than 5.
        val vm = newViewModel()
        until { backend.received().getJSONArray("heartbeats").length() > 0 }
        // Another half second after that beat, so a settings pull that should not happen would
        // show in the password check.
        Thread.sleep(500)
        assertEquals("999999", preferences.settingsAccessPassword)

        // With the stored rev at 0, the backend's rev 1 is newer, so this sync applies the
        // backend's settings: the default password and rev 1.
        preferences.settingsRev = 0
        vm.syncMqttPresenceToBackend(true)
        // The tick rises when settings are applied; 1 shows that this sync stored them.
        until { vm.uiState.value.settingsSyncTick == 1 }
        assertEquals("123456", preferences.settingsAccessPassword)
        assertEquals(1L, preferences.settingsRev)
    }

    @Test
    fun heartbeatsWithTheAppVersionAndRefreshesOnANewerCatalogVersion() {
        useBackend()
        val vm = newViewModel().apply { enterCatalog() }
        until { vm.uiState.value.snapshot != null && heartbeats().length() > 0 }
        assertEquals("1.0.80", heartbeats().getJSONObject(0).getString("app_version"))
        // The backend starts at catalog version 3, so posting version 4 below makes it newer.
        assertEquals(3L, vm.uiState.value.snapshot!!.catalogVersion)

        backend.post("/_stub/catalog", """{"version": 4}""")
        // The poll loop delays on the main looper, so its minute passes without waiting.
        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(1))
        until { vm.uiState.value.snapshot!!.catalogVersion == 4L }
    }

    @Test
    fun goesOfflineWhenTheNetworkIsLostAndSendsAHeartbeatWhenItReturns() {
        useBackend()
        val vm = newViewModel()
        // One heartbeat from the start, so a count of 2 below means a beat was sent when the
        // network returned.
        until { heartbeats().length() == 1 }
        val network = ShadowNetwork.newInstance(1)
        connectivity().setActiveNetworkInfo(wifi(NetworkInfo.DetailedState.DISCONNECTED))
        // The active network info is set before the callbacks run, so the connectivity state
        // matches the loss they report.
        connectivity().networkCallbacks.forEach { it.onLost(network) }
        until { !vm.uiState.value.networkAvailable }

        connectivity().setActiveNetworkInfo(wifi(NetworkInfo.DetailedState.CONNECTED))
        connectivity().networkCallbacks.forEach { it.onAvailable(network) }
        until { vm.uiState.value.networkAvailable && heartbeats().length() == 2 }
        // The second heartbeat is the one sent on return, and it reports online true.
        assertTrue(heartbeats().getJSONObject(1).getBoolean("online"))
    }

    @Test
    fun reportsOfflineAndStopsTheNetworkObserverWhenCleared() {
        useBackend()
        newViewModel()
        until { heartbeats().length() == 1 }
        // The view model's NetworkConnectivityObserver registers exactly one callback.
        assertEquals(1, connectivity().networkCallbacks.size)
        store.clear()
        // Cleanup runs off the test thread, so the test waits for the callback to be removed
        // before counting heartbeats.
        until { connectivity().networkCallbacks.isEmpty() }
        // The second heartbeat is the offline one sent on clearing.
        assertEquals(2, heartbeats().length())
        assertFalse(heartbeats().getJSONObject(1).getBoolean("online"))
    }

    @Test
    fun dispensesARepeatedRequestIdOnce() = runBlocking {
        useBackend()
        // With virtualMcuEnabled, dispenses go to VirtualMcu, whose feedback list is counted
        // below.
        preferences.virtualMcuEnabled = true
        // feedback is shared by the whole process, so it is emptied first.
        VirtualMcu.clearFeedback()
        val vm = newViewModel()
        val cmd = parseAppDispenseCmd("""{"type": "dispense", "request_id": "req-1", "row": 1, "col": 2}""".toByteArray())!!
        // Two handlers with the same request_id run one after the other; the checks expect only
        // the first to dispense and report.
        MqttRs232DispenseHandler(vm, cmd).run()
        MqttRs232DispenseHandler(vm, cmd).run()
        assertEquals(1, VirtualMcu.feedback.value.size)
        val results = backend.received().getJSONArray("dispense_results")
        assertEquals(1, results.length())
        assertEquals("req-1", results.getJSONObject(0).getString("request_id"))
        assertEquals("success", results.getJSONObject(0).getString("status"))
    }

    @Test
    fun savesSettingsAndReadsThemBack() {
        val vm = newViewModel()
        val form = vm.settingsSnapshot().copy(
            deviceUid = "STUB-002",
            apiBase = backend.base,
            idleTimeoutSeconds = 45,
            serialDevicePath = "/dev/ttyS3",
            ttlChannel = "4",
            virtualMcuEnabled = true,
            virtualMcuScenario = VirtualMcu.Scenario.FailA2,
            wifiSsid = "Shop",
            newSettingsPassword = "654321",
        )
        vm.saveSettings(form)
        // After saving, the snapshot must equal the form except newSettingsPassword, which comes
        // back empty; the new password is found in preferences instead.
        assertEquals(form.copy(newSettingsPassword = ""), vm.settingsSnapshot())
        assertEquals("654321", preferences.settingsAccessPassword)
        assertEquals(1, vm.uiState.value.settingsSyncTick)
        // Saving also applies virtualMcuEnabled to the process-wide VirtualMcu switch.
        assertTrue(VirtualMcu.enabled)
    }
}
