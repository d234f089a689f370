package com.brivivik.vendingcatalog.data

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.brivivik.vendingcatalog.BackendStandIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CatalogRepositoryTest {
    /**
     * JUnit builds a new instance for every test, so each test gets its own backend and stub
     * state.
     */
    private val backend = BackendStandIn()
    private lateinit var preferences: DevicePreferences
    private lateinit var repository: CatalogRepository

    @Before
    fun setUp() {
        val context = ApplicationProvider.getApplicationContext<Application>()
        preferences = DevicePreferences(context)
        preferences.useMockData = false
        preferences.apiBaseUrl = backend.base
        preferences.deviceUid = "STUB-001"
        repository = CatalogRepository(preferences, CatalogCache(context))
    }

    @After
    fun tearDown() = backend.close()

    @Test
    fun loadsTheBackendCatalogAndFallsBackToItsCache() = runBlocking {
        val live = repository.loadCatalog().getOrThrow()
        assertEquals(listOf("Stub Drink A", "Stub Snack B", "Stub Card C", "Stub Toy D"), live.items.map { it.title })
        // Three of the four stub items are in stock. locationLabel of the second comes from the
        // merchant name.
        assertEquals(CatalogSummary(inStockCount = 3, unavailableCount = 1, totalCount = 4), live.summary)
        assertEquals("Stub Merchant", live.items[1].locationLabel)
        assertFalse(live.fromCache)

        // From here on the catalog call must fail, so the next load has to come from the cache the
        // live load wrote, flagged fromCache and not online.
        backend.post("/_stub/fail", """{"status": 500}""")
        val cached = repository.loadCatalog().getOrThrow()
        assertTrue(cached.fromCache)
        assertFalse(cached.online)
        assertEquals(live.items, cached.items)

        // With the cache gone there is nothing to fall back on, so the stub's 500 surfaces as a
        // message starting "HTTP 500".
        repository.clearCache()
        val error = repository.loadCatalog().exceptionOrNull()!!.message!!
        assertTrue(error, error.startsWith("HTTP 500"))
    }

    @Test
    fun turnsUnknownDeviceAndBadTokenIntoMessages() = runBlocking {
        preferences.deviceUid = "UNKNOWN-404"
        // A 404 for an unknown uid and a 401 for a revoked token each become a fixed message
        // naming the status.
        assertEquals("尚未標準同步此 device_uid（HTTP 404）", repository.loadCatalog().exceptionOrNull()?.message)
        preferences.deviceUid = "STUB-001"
        preferences.deviceToken = "revoked-token"
        assertEquals("device_token 錯誤或未提供（HTTP 401）", repository.loadCatalog().exceptionOrNull()?.message)
    }

    @Test
    fun mockModeNeedsNoBackend() = runBlocking {
        preferences.useMockData = true
        // Mock data never reads apiBaseUrl's backend for the catalog; its 9 items use bundled
        // android.resource images.
        val mock = repository.loadCatalog().getOrThrow()
        assertTrue(mock.fromMock)
        assertEquals(9, mock.summary.totalCount)
        assertTrue(mock.items.all { it.imageUrl.startsWith("android.resource://") })
    }

    @Test
    fun heartbeatVersionAndDispenseResultReachTheBackend() = runBlocking {
        assertTrue(repository.sendHeartbeat(online = true, mqttConnected = false).isSuccess)
        // The remote version lies above 2 but not above 3.
        assertTrue(repository.isRemoteCatalogNewer(2L).getOrThrow())
        assertFalse(repository.isRemoteCatalogNewer(3L).getOrThrow())
        val body = ApiDispenseResultBody(requestId = "r-1", deviceUid = "STUB-001", ok = true, status = "success")
        assertTrue(repository.reportDispenseResult(body).isSuccess)
        // received() returns what the stub recorded, so the device_uid and request_id are checked
        // on the backend's side.
        val received = backend.received()
        assertEquals("STUB-001", received.getJSONArray("heartbeats").getJSONObject(0).getString("device_uid"))
        assertEquals("r-1", received.getJSONArray("dispense_results").getJSONObject(0).getString("request_id"))
    }

    @Test
    fun fetchesUpdateInfoAndDownloadsTheApk() = runBlocking {
        val updates = AppUpdateRepository(preferences)
        val info = updates.fetchUpdateInfo().getOrThrow()
        assertEquals(81, info.versionCode)
        val target = File.createTempFile("download", ".apk")
        updates.downloadApk(info.downloadUrl, target).getOrThrow()
        assertTrue(info.apkSizeBytes > 0)
        // The downloaded file must be exactly as long as the advertised apkSizeBytes, and that
        // size must be non-zero.
        assertEquals(info.apkSizeBytes, target.length())
    }
}
