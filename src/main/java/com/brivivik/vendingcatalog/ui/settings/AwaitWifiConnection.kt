/*
 * Starts a connection attempt off the main thread, shows the hint it returns, then polls the Wi‑Fi
 * snapshot until an IPv4 address appears or twelve polls pass (about 12 seconds); the connecting
 * flag is cleared on both exits.
 */
package com.brivivik.vendingcatalog.ui.settings

import android.content.Context
import androidx.compose.runtime.MutableState
import com.brivivik.vendingcatalog.data.DevicePreferences
import com.brivivik.vendingcatalog.net.VendingWifiSnapshot
import com.brivivik.vendingcatalog.net.VendingWifiStatus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun awaitWifiConnection(
    context: Context,
    preferences: DevicePreferences,
    statusMessage: MutableState<String>,
    snapshot: MutableState<VendingWifiSnapshot>,
    connecting: MutableState<Boolean>,
) {
    val hint = withContext(Dispatchers.IO) {
        VendingWifiStatus.connectNow(context, preferences)
    }
    statusMessage.value = hint
    // Poll once per second, up to 12 times, until an IPv4 address is assigned.
    repeat(12) {
        delay(1000)
        snapshot.value = VendingWifiStatus.snapshot(context)
        if (!snapshot.value.ipv4.isNullOrBlank()) {
            // The SSID falls back to the saved preference when the snapshot reports none.
            statusMessage.value =
                "已連上 ${snapshot.value.ssid ?: preferences.wifiSsid} · IP ${snapshot.value.ipv4}"
            connecting.value = false
            return
        }
    }
    connecting.value = false
    // Reached only after every poll failed, so the first hint is kept and a fallback suggestion is
    // appended.
    if (snapshot.value.ipv4.isNullOrBlank()) {
        statusMessage.value = "$hint（若失敗請改用「系統 Wi‑Fi 面板」）"
    }
}
