/*
 * Keeps the device online by escalating in steps on each tick. First it runs the rate-limited
 * Wi-Fi hardening, then it checks for a validated network. If the network is healthy, it makes
 * only an ordinary auto-connect attempt. Otherwise it tries auto-connect once, checks again, and
 * only if the network is still unvalidated enables Wi-Fi and forces auto-connect. Wi-Fi toggling
 * goes through TniudsBoard whenever TniudsBoard.isAvailable(), and through WifiManager otherwise.
 */
package com.brivivik.vendingcatalog.net

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.Build
import android.util.Log
import com.brivivik.vendingcatalog.data.DevicePreferences
import com.brivivik.vendingcatalog.hardware.TniudsBoard
import com.brivivik.vendingcatalog.hardware.WifiAutoConnect

/**
 * 联网保活：断网时尝试开启 Wi‑Fi、走板端 / 系统自动连接。
 */
object VendingNetworkKeepAlive {
    private const val TAG = "VenNetKeepAlive"

    fun hasValidatedNetwork(context: Context): Boolean {
        // Needs INTERNET and VALIDATED capabilities on a Wi-Fi, cellular or Ethernet transport. Any
        // missing service, network or capabilities gives false.
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        val network = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(network) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) &&
            (
                caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                )
    }

    /**
     * On the board path this returns false without enabling anything when the board already
     * reports a connection. Otherwise it returns the board's result. Off the board, it returns
     * true when Wi-Fi is already on.
     */
    fun ensureWifiEnabled(context: Context): Boolean {
        if (TniudsBoard.isAvailable()) {
            if (TniudsBoard.isWifiConnected(context)) return false
            return TniudsBoard.setWifiEnabled(context, true)
        }
        return setWifiEnabled(context, true)
    }

    fun setWifiEnabled(context: Context, enabled: Boolean): Boolean {
        if (TniudsBoard.isAvailable()) {
            return TniudsBoard.setWifiEnabled(context, enabled)
        }
        val wm = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager ?: return false
        return try {
            // A radio already in the requested state counts as success without calling
            // setWifiEnabled.
            if (wm.isWifiEnabled == enabled) {
                return true
            }
            // On API 29 and later the platform refuses this call for ordinary apps and returns
            // false, which the logged SDK level helps explain.
            val ok = wm.setWifiEnabled(enabled)
            Log.i(TAG, "setWifiEnabled($enabled) => $ok (sdk=${Build.VERSION.SDK_INT})")
            ok
        } catch (e: Exception) {
            Log.w(TAG, "setWifiEnabled($enabled) failed: ${e.message}")
            false
        }
    }

    fun tick(context: Context, preferences: DevicePreferences) {
        // Hardening failures are only logged, so they never stop the connectivity checks below.
        try {
            VendingWifiStability.hardenIfNeeded(context)
        } catch (e: Exception) {
            Log.w(TAG, "wifi stability: ${e.message}")
        }
        val validated = hasValidatedNetwork(context)
        // Even on a healthy network a non-forced auto-connect attempt still runs.
        if (validated && WifiAutoConnect.isHealthyAnyNetwork(context)) {
            WifiAutoConnect.tryConnectIfNeeded(context, preferences)
            return
        }
        // 网络不健康时，仍先尝试一次自动连接
        WifiAutoConnect.tryConnectIfNeeded(context, preferences)
        // Re-checking here means the forced path runs only when the plain attempt did not restore
        // a validated network.
        if (hasValidatedNetwork(context)) return
        Log.w(TAG, "no validated network; try enable Wi\u2011Fi / auto-connect")
        // The result is ignored, so the forced attempt runs whether or not enabling succeeded.
        ensureWifiEnabled(context)
        WifiAutoConnect.tryConnectIfNeeded(context, preferences, force = true)
    }
}
