/*
 * Decides whether to reconnect Wi‑Fi to the SSID saved in DevicePreferences and, if so, hands the
 * work to VendingWifiStatus.connectNow. tryConnectIfNeeded combines a VendingWifiStatus snapshot
 * with two health checks that read the active network's capabilities from ConnectivityManager. A
 * process-wide timestamp throttles attempts so that callers, even on different threads, start at
 * most one unforced attempt per 45 seconds.
 */
package com.brivivik.vendingcatalog.hardware

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.util.Log
import com.brivivik.vendingcatalog.data.DevicePreferences
import com.brivivik.vendingcatalog.net.VendingWifiStatus
import java.util.concurrent.atomic.AtomicLong

/**
 * Авто‑коннект к Wi‑Fi по сохранённому SSID (DevicePreferences.wifiSsid).
 *
 * - не реконнектим, если уже подключены к healthy Wi‑Fi;
 * - при healthy default-network на другом транспорте — не дёргаем Wi‑Fi;
 * - при wrong SSID в prefs — синхронизируем prefs с healthy current SSID.
 */
object WifiAutoConnect {
    private const val TAG = "WifiAutoConnect"
    /**
     * Starts at 0, so the first unforced call always passes the interval check.
     */
    private val lastAttemptMs = AtomicLong(0L)
    private const val MIN_INTERVAL_MS = 45_000L

    /**
     * @return true если попытка коннекта выполнена/запланирована
     */
    fun tryConnectIfNeeded(context: Context, preferences: DevicePreferences, force: Boolean = false): Boolean {
        // Quotes are stripped only when present at both ends, so a quoted SSID becomes bare while
        // a single stray quote stays.
        val preferred = preferences.wifiSsid.trim().removeSurrounding("\"")
        val status = VendingWifiStatus.snapshot(context)
        val current = status.ssid?.trim()?.removeSurrounding("\"").orEmpty()
        // isHealthyAnyNetwork also accepts Wi‑Fi, so the check below skips only when the healthy
        // default network is Ethernet or cellular.
        val healthyWifi = isHealthyWifi(context)

        // Healthy default network на другом транспорте (напр. LTE) — не трогаем Wi‑Fi вообще.
        if (isHealthyAnyNetwork(context) && !healthyWifi) {
            Log.i(TAG, "skip Wi‑Fi reconnect: healthy non-Wi‑Fi network")
            return false
        }

        // Уже на healthy Wi‑Fi: не рвём сеть ради «правильного» SSID в prefs.
        if (status.connected && current.isNotEmpty() && healthyWifi) {
            if (preferred.isEmpty() || !current.equals(preferred, ignoreCase = true)) {
                // Example: prefs hold Office while a validated Shop is connected, so prefs become
                // Shop; a case-only difference is not rewritten.
                preferences.wifiSsid = current
                Log.i(TAG, "sync prefs SSID to healthy current=$current (was preferred=$preferred)")
            }
            return false
        }

        if (preferred.isEmpty()) return false
        // Being connected to the preferred SSID without a healthy link still returns here without
        // reconnecting.
        if (status.connected && current.isNotEmpty() && current.equals(preferred, ignoreCase = true)) {
            return false
        }

        val now = System.currentTimeMillis()
        if (!force) {
            val last = lastAttemptMs.get()
            // Example: last attempt at 100000 ms and now 130000 ms gives 30000, under 45000, so
            // the call is skipped.
            if (now - last < MIN_INTERVAL_MS) return false
            // If another thread stamped a new time after the read, this call loses and returns
            // false rather than attempting twice.
            if (!lastAttemptMs.compareAndSet(last, now)) return false
        } else {
            // Forced calls ignore the interval but still stamp the time, so the next unforced call
            // waits a full interval.
            lastAttemptMs.set(now)
        }

        if (status.connected && current.isNotEmpty() && !current.equals(preferred, ignoreCase = true)) {
            Log.w(TAG, "unhealthy/wrong SSID connected=$current preferred=$preferred; reconnect")
        }

        val result = VendingWifiStatus.connectNow(context, preferences)
        Log.i(TAG, "auto-connect ssid=$preferred (was=$current connected=${status.connected}) => $result")
        // The connectNow result is only logged; true means an attempt was started, not that it
        // succeeded.
        return true
    }

    fun isHealthyAnyNetwork(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        val network = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(network) ?: return false
        if (
            !caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) &&
            !caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) &&
            !caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
        ) {
            return false
        }
        if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) return false
        // INTERNET and VALIDATED are both required before the partial-connectivity check.
        if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) return false
        // 24 — NET_CAPABILITY_PARTIAL_CONNECTIVITY (Android 10+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
            caps.hasCapability(24)
        ) return false
        return true
    }

    /**
     * Checks the active network only, so a connected Wi‑Fi returns false whenever another network
     * is the default.
     */
    fun isHealthyWifi(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        val network = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(network) ?: return false
        if (!caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return false
        if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) return false
        if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) return false
        // 24 — NET_CAPABILITY_PARTIAL_CONNECTIVITY (Android 10+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
            caps.hasCapability(24)
        ) {
            return false
        }
        return true
    }
}
