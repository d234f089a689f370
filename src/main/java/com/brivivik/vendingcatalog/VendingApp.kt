/*
 * Sets up the vending device when the process starts: it builds the shared preferences and
 * repositories, holds the CPU and Wi-Fi awake, and registers the package with the TniudsBoard when
 * one is present. It then starts KeepAliveService, a repeating network keep-alive loop and
 * VendingAutoUpdate. The preferences object is created and given its device identity before the
 * two repositories that take it are built.
 */
package com.brivivik.vendingcatalog

import android.content.Context
import android.net.wifi.WifiManager
import android.os.PowerManager
import android.util.Log

import androidx.multidex.MultiDexApplication

import com.brivivik.vendingcatalog.data.AppUpdateRepository
import com.brivivik.vendingcatalog.data.CatalogCache
import com.brivivik.vendingcatalog.data.CatalogRepository
import com.brivivik.vendingcatalog.data.DevicePreferences
import com.brivivik.vendingcatalog.hardware.TniudsBoard
import com.brivivik.vendingcatalog.net.VendingNetworkKeepAlive
import com.brivivik.vendingcatalog.update.VendingAutoUpdate

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class VendingApp : MultiDexApplication() {
    /**
     * Assigned once in onCreate; reading it earlier throws UninitializedPropertyAccessException,
     * and the private setter stops other code from replacing it.
     */
    lateinit var catalogRepository: CatalogRepository
        private set
    lateinit var devicePreferences: DevicePreferences
        private set
    lateinit var appUpdateRepository: AppUpdateRepository
        private set

    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the whole scope, and
     * Dispatchers.IO keeps the network ticks off the main thread.
     */
    private val keepAliveScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Held in fields so the acquired locks stay referenced for the life of the application object.
     */
    private var wakeLock: PowerManager.WakeLock? = null
    private var wifiLock: WifiManager.WifiLock? = null

    companion object {
        private const val TAG = "VendingApp"
        private const val KEEPALIVE_INTERVAL_MS = 60_000L
    }

    override fun onCreate() {
        super.onCreate()
        devicePreferences = DevicePreferences(this)
        devicePreferences.ensureDeviceIdentity()
        appUpdateRepository = AppUpdateRepository(devicePreferences)
        catalogRepository = CatalogRepository(devicePreferences, CatalogCache(this))

        // Acquire keep-awake and keep-wifi locks
        acquireKeepAliveLocks()

        // Protect front and background apps via TNIUDS board control
        applyBoardProtections()

        // Start the keep-alive service
        KeepAliveService.start(this)

        startNetworkKeepAliveLoop()
        VendingAutoUpdate.start(this)
    }

    /** Registers this package as protected in both front-app and background-app lists. */
    private fun applyBoardProtections() {
        // Without the board, neither the protections nor the launcher change is attempted.
        if (!TniudsBoard.isAvailable()) {
            return
        }
        TniudsBoard.protectFrontApp(packageName)
        TniudsBoard.protectBackgroundApp(packageName)

        if (!devicePreferences.showSystemNavigationBar) {
            TniudsBoard.ensureDefaultLauncher(this)
        }
    }

    private fun startNetworkKeepAliveLoop() {
        keepAliveScope.launch {
            // Short initial delay before the first tick.
            delay(2_500L)
            // The wait is measured from the end of each tick, so the first tick runs 2.5 s after
            // launch and later ticks start about 60 s plus the previous tick's run time apart; a
            // failed tick is only logged and the loop keeps going.
            while (isActive) {
                try {
                    VendingNetworkKeepAlive.tick(this@VendingApp, devicePreferences)
                } catch (e: Exception) {
                    Log.w(TAG, "keep-alive tick: ${e.message}")
                }
                delay(KEEPALIVE_INTERVAL_MS)
            }
        }
    }

    @Suppress("DEPRECATION")
    private fun acquireKeepAliveLocks() {
        try {
            val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
            wakeLock = powerManager.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                "VendingApp::KeepAwakeLock"
            ).apply {
                // With reference counting off, repeated acquire calls do not stack and a single
                // release frees the lock; acquire without a timeout holds it until released.
                setReferenceCounted(false)
                acquire()
            }

            val wifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            wifiLock = wifiManager.createWifiLock(
                WifiManager.WIFI_MODE_FULL_HIGH_PERF,
                "VendingApp::KeepWifiAliveLock"
            ).apply {
                setReferenceCounted(false)
                acquire()
            }

            Log.i(TAG, "Keep-alive WakeLock and WifiLock acquired")
        } catch (e: Exception) {
            // A failure after the wake lock was acquired leaves that lock held while wifiLock
            // stays null; startup continues either way.
            Log.e(TAG, "Failed to acquire keep-alive locks: ${e.message}")
        }
    }
}
