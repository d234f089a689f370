/*
 * Reports Wi‑Fi state, scans nearby access points and starts connections, using TniudsBoard calls
 * whenever TniudsBoard.isAvailable() is true and the standard WifiManager and ConnectivityManager
 * APIs otherwise. snapshot combines radio state, link state, SSID and IPv4 into one
 * VendingWifiSnapshot, and syncConnectedSsidToPrefs reuses it to copy the live SSID into
 * DevicePreferences. connectNow reads the SSID, password and password type from DevicePreferences
 * and sends them to the board or through connectGenericAndroid. scanAccessPoints blocks its caller
 * while a broadcast receiver collects results, which dedupeScanResults then reduces to one entry
 * per SSID. The object keeps no mutable state between calls.
 */
package com.brivivik.vendingcatalog.net

import android.Manifest
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.wifi.ScanResult
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSuggestion
import android.os.Build
import android.provider.Settings
import android.util.Log
import androidx.core.content.ContextCompat
import com.brivivik.vendingcatalog.data.DevicePreferences
import com.brivivik.vendingcatalog.hardware.TniudsBoard
import java.net.Inet4Address
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

object VendingWifiStatus {
    private const val TAG = "VenWifiStatus"

    fun snapshot(context: Context): VendingWifiSnapshot {
        val app = context.applicationContext
        val wifi = app.getSystemService(Context.WIFI_SERVICE) as? WifiManager
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        // A missing WifiManager counts as radio off.
        val radioOn = wifi?.isWifiEnabled == true
        val available = TniudsBoard.isAvailable()
        // Only the connected flag depends on the board; the SSID and IPv4 always come from the
        // Android managers.
        val connected = if (available) {
            TniudsBoard.isWifiConnected(app)
        } else {
            hasWifiTransport(connectivity)
        }
        return VendingWifiSnapshot(
            radioEnabled = radioOn,
            connected = connected,
            ssid = currentSsid(wifi),
            ipv4 = ipv4(connectivity, wifi),
            boardApiAvailable = available,
        )
    }

    /**
     * Blocks the calling thread for up to 8 seconds. It returns a failure for a missing permission
     * or WifiManager, or for any exception thrown while scanning.
     */
    fun scanAccessPoints(context: Context): Result<List<VendingWifiScanAp>> {
        val app = context.applicationContext
        if (!hasScanPermission(app)) {
            return Result.failure(SecurityException("缺少掃描權限（定位或 Nearby Wi‑Fi）"))
        }
        val wifi = app.getSystemService(Context.WIFI_SERVICE) as? WifiManager
            ?: return Result.failure(IllegalStateException("無 WifiManager"))
        if (!wifi.isWifiEnabled) {
            // This only asks for the radio to be turned on and does not wait for it before
            // scanning.
            VendingNetworkKeepAlive.ensureWifiEnabled(app)
        }

        // The receiver fills the AtomicReference and counts the latch down once, so the waiting
        // caller sees whatever the receiver stored.
        val latch = CountDownLatch(1)
        val latestResults = AtomicReference<List<ScanResult>>(emptyList())

        val receiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context?, intent: Intent?) {
                try {
                    // Reading scanResults can throw SecurityException; the finally block still
                    // releases the latch so the caller does not wait the full timeout.
                    latestResults.set(wifi.scanResults ?: emptyList())
                } catch (e: SecurityException) {
                    Log.w(TAG, "scanResults denied: ${e.message}")
                    latestResults.set(emptyList())
                } finally {
                    latch.countDown()
                }
            }
        }
        val filter = IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
        try {
            // If the ContextCompat registration throws, the legacy unflagged registerReceiver is
            // used instead.
            ContextCompat.registerReceiver(app, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        } catch (_: Throwable) {
            @Suppress("DEPRECATION")
            app.registerReceiver(receiver, filter)
        }

        return runCatching {
            // A false return does not skip the wait, so the method still waits up to 8 seconds for
            // a broadcast.
            if (!wifi.startScan()) {
                Log.w(TAG, "startScan returned false; using cached results")
            }
            // The await result is ignored. After a timeout or an empty broadcast, the list is read
            // directly from scanResults, which may hold older results.
            latch.await(8, TimeUnit.SECONDS)
            val list = latestResults.get().ifEmpty { wifi.scanResults ?: emptyList() }
            dedupeScanResults(list)
        }.also {
            // Runs on both success and failure so the receiver is never left registered; an
            // unregister error is swallowed.
            runCatching { app.unregisterReceiver(receiver) }
        }
    }

    /**
     * On API 33+ NEARBY_WIFI_DEVICES alone is enough. Otherwise, and as a fallback on 33+, either
     * fine or coarse location passes.
     */
    fun hasScanPermission(context: Context): Boolean {
        val app = context.applicationContext
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(app, Manifest.permission.NEARBY_WIFI_DEVICES) ==
                PackageManager.PERMISSION_GRANTED
            ) {
                return true
            }
        }
        return ContextCompat.checkSelfPermission(app, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(app, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
    }

    /**
     * The permissions to request. On API 33+ coarse location is not asked for, although
     * hasScanPermission would accept it.
     */
    fun scanPermissionNames(): Array<String> = when {
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ->
            arrayOf(Manifest.permission.NEARBY_WIFI_DEVICES, Manifest.permission.ACCESS_FINE_LOCATION)
        else ->
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    }

    /**
     * 立即連線（**忽略**「是否允許自動連線」與周期檢查）。
     * 回傳說明文字。
     */
    fun connectNow(context: Context, preferences: DevicePreferences): String {
        // The SSID is trimmed but the password is used exactly as stored.
        val ssid = preferences.wifiSsid.trim()
        if (ssid.isEmpty()) return "請先選擇或填寫 SSID 再連線"
        VendingNetworkKeepAlive.ensureWifiEnabled(context)
        val pwd = preferences.wifiPassword
        return if (TniudsBoard.isAvailable()) {
            // An empty password forces type 0 whatever is stored. Otherwise the stored type is
            // clamped to 0..3 first, so 5 becomes 3, -1 becomes 0 and 1 becomes 2.
            val type = if (pwd.isEmpty()) {
                0
            } else {
                // 設定值 1 轉成板端的 2，其餘照用
                when (preferences.wifiPwdType.coerceIn(0, 3)) {
                    1 -> 2
                    else -> preferences.wifiPwdType.coerceIn(0, 3)
                }
            }
            // A true result only means the board accepted the command; the message tells the user
            // an IP is still pending.
            if (TniudsBoard.connectWifi(context, ssid, pwd, type)) {
                "已送出連線指令（$ssid），等待取得 IP…"
            } else {
                "A133 連線指令失敗，請確認 SSID／密碼"
            }
        } else {
            connectGenericAndroid(context, ssid, pwd)
        }
    }

    /**
     * Returns whatever the board or the keep-alive helper reports, with no check of the radio's
     * actual state afterwards.
     */
    fun setRadioEnabled(context: Context, enabled: Boolean): Boolean {
        return if (TniudsBoard.isAvailable()) {
            TniudsBoard.setWifiEnabled(context, enabled)
        } else {
            VendingNetworkKeepAlive.setWifiEnabled(context, enabled)
        }
    }

    /** 直接開啟 Wi‑Fi 設定（選附近 AP，不會自動改已儲存連線） */
    fun openSystemWifiPicker(context: Context): Boolean {
        val app = context.applicationContext
        return try {
            // On Q+ the in-app Wi‑Fi panel is shown; older versions open full Wi‑Fi settings.
            // Contexts that are not an Activity need FLAG_ACTIVITY_NEW_TASK to start an activity.
            when {
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q -> {
                    val panel = Intent(Settings.Panel.ACTION_WIFI)
                    if (context is Activity) {
                        context.startActivity(panel)
                    } else {
                        app.startActivity(panel.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    }
                }
                context is Activity -> context.startActivity(Intent(Settings.ACTION_WIFI_SETTINGS))
                else -> app.startActivity(
                    Intent(Settings.ACTION_WIFI_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
            }
            true
        } catch (e: Throwable) {
            Log.w(TAG, "openSystemWifiPicker failed: ${e.message}")
            try {
                // After any failure this retries plain Wi‑Fi settings from the original context,
                // always with NEW_TASK, and returns false only if that also throws.
                context.startActivity(
                    Intent(Settings.ACTION_WIFI_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
                true
            } catch (e2: Throwable) {
                Log.w(TAG, "ACTION_WIFI_SETTINGS failed: ${e2.message}")
                false
            }
        }
    }

    /**
     * 把目前連線的 SSID 寫回 [preferences]；未連線時回傳 null。
     */
    fun syncConnectedSsidToPrefs(context: Context, preferences: DevicePreferences): String? {
        // Relies on snapshot's SSID, so it returns null when no SSID can be read. It writes only
        // when the value differs from the trimmed stored SSID.
        val connectedSsid = snapshot(context).ssid?.trim().orEmpty()
        if (connectedSsid.isEmpty()) return null
        if (preferences.wifiSsid.trim() != connectedSsid) {
            preferences.wifiSsid = connectedSsid
        }
        return connectedSsid
    }

    /**
     * Tries a network suggestion on Q+ and then the legacy WifiConfiguration path, always both in
     * that order. Each step's outcome is joined into the returned text.
     */
    private fun connectGenericAndroid(context: Context, ssid: String, password: String): String {
        val wifi = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
            ?: return "無 WifiManager"
        val msgs = mutableListOf<String>()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                val builder = WifiNetworkSuggestion.Builder().setSsid(ssid)
                if (password.isEmpty()) {
                    // With no password the builder stays an open-network suggestion; any password
                    // is treated as a WPA2 passphrase.
                    builder.setIsHiddenSsid(false)
                } else {
                    builder.setWpa2Passphrase(password)
                }
                val code = wifi.addNetworkSuggestions(listOf(builder.build()))
                msgs.add(
                    when (code) {
                        WifiManager.STATUS_NETWORK_SUGGESTIONS_SUCCESS ->
                            "已加入系統建議網路"
                        WifiManager.STATUS_NETWORK_SUGGESTIONS_ERROR_ADD_DUPLICATE ->
                            "建議網路已存在"
                        else -> "建議網路結果=$code"
                    },
                )
            } catch (e: Throwable) {
                Log.w(TAG, "addNetworkSuggestions: ${e.message}")
                msgs.add("建議網路失敗：${e.message}")
            }
        }

        try {
            val conf = WifiConfiguration()
            // WifiConfiguration takes the SSID and the passphrase as quoted strings.
            conf.SSID = "\"$ssid\""
            if (password.isEmpty()) {
                conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE)
            } else {
                conf.preSharedKey = "\"$password\""
                conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK)
            }
            // A saved network is matched by its unquoted SSID, and only the first match is used.
            val existing = wifi.configuredNetworks?.firstOrNull {
                it.SSID?.removeSurrounding("\"") == ssid
            }
            val netId = when {
                existing != null && existing.networkId >= 0 -> {
                    conf.networkId = existing.networkId
                    // updateNetwork's result is ignored; the existing id is used either way.
                    wifi.updateNetwork(conf)
                    existing.networkId
                }
                else -> wifi.addNetwork(conf)
            }
            // A negative id means addNetwork failed.
            if (netId >= 0) {
                // Disconnect, then enableNetwork with true to prefer this network over the others,
                // then reconnect; only enableNetwork's result is reported.
                wifi.disconnect()
                val ok = wifi.enableNetwork(netId, true)
                wifi.reconnect()
                msgs.add(if (ok) "已要求連上 $ssid" else "enableNetwork 回傳 false")
            } else {
                msgs.add("addNetwork 失敗（Android 10+ 一般 App 可能受限）")
            }
        } catch (e: Throwable) {
            Log.w(TAG, "legacy connect: ${e.message}")
            msgs.add("舊式連線失敗：${e.message}")
        }

        return msgs.joinToString("；").ifBlank { "無法連線，請用系統設定" }
    }

    /**
     * Skips empty and hidden SSIDs and keeps the strongest reading per SSID. For example, readings
     * of -70 and -55 dBm keep -55. The result is sorted strongest first, and ties keep first-seen
     * order.
     */
    private fun dedupeScanResults(results: List<ScanResult>): List<VendingWifiScanAp> {
        val best = LinkedHashMap<String, VendingWifiScanAp>()
        for (r in results) {
            val ssid = r.SSID?.trim().orEmpty()
            if (ssid.isEmpty() || ssid == "<unknown ssid>") continue
            val ap = VendingWifiScanAp(
                ssid = ssid,
                level = r.level,
                secured = isSecured(r),
                frequencyMhz = r.frequency,
            )
            val prev = best[ssid]
            if (prev == null || ap.level > prev.level) best[ssid] = ap
        }
        return best.values.sortedByDescending { it.level }
    }

    private fun isSecured(r: ScanResult): Boolean {
        // Missing capabilities count as secured. Otherwise this is a substring test, so "[ESS]" is
        // open and "[WPA2-PSK-CCMP][ESS]" is secured.
        val cap = r.capabilities ?: return true
        return cap.contains("WEP", ignoreCase = true) ||
            cap.contains("WPA", ignoreCase = true) ||
            cap.contains("PSK", ignoreCase = true) ||
            cap.contains("EAP", ignoreCase = true) ||
            cap.contains("SAE", ignoreCase = true)
    }

    private fun hasWifiTransport(cm: ConnectivityManager?): Boolean {
        if (cm == null) return false
        val net = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(net) ?: return false
        return caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
    }

    private fun currentSsid(wifi: WifiManager?): String? {
        // "<unknown ssid>" and "0x" are treated as no SSID; a real name arrives wrapped in quotes,
        // which are removed.
        val raw = wifi?.connectionInfo?.ssid?.trim().orEmpty()
        if (raw.isEmpty() || raw == "<unknown ssid>" || raw == "0x") return null
        return raw.removeSurrounding("\"")
    }

    private fun ipv4(cm: ConnectivityManager?, wifi: WifiManager?): String? {
        // Link properties are preferred; the integer from connectionInfo is used only when they
        // yield nothing.
        ipv4FromLink(cm)?.let { return it }
        return ipv4FromConnectionInfo(wifi)
    }

    private fun ipv4FromLink(cm: ConnectivityManager?): String? {
        if (cm == null) return null
        // Uses the first Wi‑Fi network if there is one, otherwise the active network, which may
        // not be Wi‑Fi.
        val network = findWifiNetwork(cm) ?: cm.activeNetwork ?: return null
        val lp = cm.getLinkProperties(network) ?: return null
        // Returns the first IPv4 address that is neither loopback nor link-local.
        return lp.linkAddresses
            .mapNotNull { it.address as? Inet4Address }
            .firstOrNull { !it.isLoopbackAddress && !it.isLinkLocalAddress }
            ?.hostAddress
    }

    private fun findWifiNetwork(cm: ConnectivityManager): Network? {
        for (network in cm.allNetworks) {
            val caps = cm.getNetworkCapabilities(network) ?: continue
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return network
        }
        return null
    }

    private fun ipv4FromConnectionInfo(wifi: WifiManager?): String? {
        val ip = wifi?.connectionInfo?.ipAddress ?: return null
        if (ip == 0) return null
        return String.format(
            Locale.US,
            "%d.%d.%d.%d",
            ip and 0xff,
            ip shr 8 and 0xff,
            ip shr 16 and 0xff,
            ip shr 24 and 0xff,
        )
    }
}
