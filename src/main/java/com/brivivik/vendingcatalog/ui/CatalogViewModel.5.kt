package com.brivivik.vendingcatalog.ui

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.brivivik.vendingcatalog.data.AppUpdateRepository
import com.brivivik.vendingcatalog.data.CatalogRepository
import com.brivivik.vendingcatalog.data.DevicePreferences
import com.brivivik.vendingcatalog.data.NetworkConnectivityObserver
import com.brivivik.vendingcatalog.hardware.ttlboard.TtlVendingDispenseMode
import com.brivivik.vendingcatalog.hardware.ttlboard.TtlVendingSerialManager
import com.brivivik.vendingcatalog.mqtt.AppPingCmd
import com.brivivik.vendingcatalog.mqtt.AppSettingsCmd
import com.brivivik.vendingcatalog.mqtt.CatalogMqttNotify
import kotlin.comparisons.maxOf
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

class CatalogViewModel internal constructor(
    private val repository: CatalogRepository,
    private val appUpdateRepository: AppUpdateRepository,
    private val preferences: DevicePreferences,
    private val networkObserver: NetworkConnectivityObserver,
) : ViewModel() {
    private val _uiState = MutableStateFlow(CatalogUiState())
    val uiState: StateFlow<CatalogUiState> = _uiState

    private suspend fun handleRemoteTtlDispense(notify: CatalogMqttNotify) {
        // In mock-data mode no serial hardware is touched and the command does nothing.
        if (preferences.useMockData) {
            return
        }
        // Values missing from the command fall back to the locally stored TTL settings.
        val channel = notify.channel ?: preferences.getTtlChannel().toIntOrNull()?.coerceAtLeast(1) ?: 1
        val dispenseMode = TtlVendingDispenseMode.fromStorageKey(notify.dispenseMode ?: preferences.ttlDispenseMode)
        val addressCode = notify.addressCode
            ?: preferences.getTtlAddressCode().toIntOrNull()?.coerceAtLeast(0)
            ?: 0
        val triggerTimeSec = notify.triggerTimeSec
            ?: preferences.getTtlTriggerTimeSec().toIntOrNull()?.coerceAtLeast(0)
            ?: 8
        val dropTimeSec = notify.dropTimeSec
            ?: preferences.getTtlDropTimeSec().toIntOrNull()?.coerceAtLeast(0)
            ?: 0
        val path = preferences.ttlDevicePath.ifBlank { "/dev/ttyS5" }
        // An out-of-range stored baud rate is clamped, so 300 becomes 1200.
        val baud = preferences.ttlBaudRate.coerceIn(1200, 115200)
        // The wait covers the trigger time plus 5 s, but never less than 15 s. A trigger of 8 s
        // gives max(15, 13) = 15 s, and a trigger of 20 s gives 25 s.
        val timeout = maxOf(15.seconds, (triggerTimeSec + 5).seconds)
        TtlVendingSerialManager.testDispense(
            devicePath = path,
            baudRate = baud,
            dispenseMode = dispenseMode,
            addressCode = addressCode,
            channel = channel,
            triggerTimeSec = triggerTimeSec,
            dropTimeSec = dropTimeSec,
            timeout = timeout,
        )
    }

    suspend fun handleRemoteAppPing(cmd: AppPingCmd) {
        Log.i("CatalogVM", "MQTT ping received request_id=${cmd.requestId}")
        onUserInteractionWakeNetwork()
        // A failed heartbeat is swallowed, so the ping still answers "ping_ok".
        runCatching { repository.sendHeartbeat(online = true, appForeground = true) }
        publishAppDispenseResult(
            requestId = cmd.requestId,
            ok = true,
            status = "ping_ok",
            detail = "pong",
        )
    }

    suspend fun handleRemoteAppSettings(cmd: AppSettingsCmd) {
        applyRemoteSettings(
            adminPassword = cmd.adminPassword,
            showNavBar = cmd.showNavBar,
            presenceMode = cmd.presenceMode,
            heartbeatIntervalSec = cmd.heartbeatIntervalSec,
            settingsRev = cmd.settingsRev,
        )
        publishAppDispenseResult(
            requestId = cmd.requestId,
            ok = true,
            status = "settings_ok",
            detail = "applied",
        )
        // 下发设置后立即发送一次心跳
        runCatching { repository.sendHeartbeat(online = true, appForeground = true) }
    }

    private fun applyRemoteSettings(
        adminPassword: String?,
        showNavBar: Boolean?,
        presenceMode: String? = null,
        heartbeatIntervalSec: Int? = null,
        settingsRev: Long,
    ) {
        var changed = false
        var presenceOrHeartbeatChanged = false
        // A null or blank password is ignored, so a command cannot clear the stored one.
        if (!adminPassword.isNullOrBlank() && adminPassword != preferences.getSettingsAccessPassword()) {
            preferences.setSettingsAccessPassword(adminPassword)
            changed = true
        }
        if (showNavBar != null && showNavBar != preferences.getShowSystemNavigationBar()) {
            preferences.setShowSystemNavigationBar(showNavBar)
            changed = true
        }
        if (!presenceMode.isNullOrBlank()) {
            val normalized = DevicePreferences.normalizePresenceMode(presenceMode)
            // Comparing after normalizing keeps an equivalent spelling from counting as a change.
            if (normalized != preferences.getPresenceMode()) {
                preferences.setPresenceMode(normalized)
                changed = true
                presenceOrHeartbeatChanged = true
                Log.i("CatalogVM", "Stored presence_mode=$normalized")
            }
        }
        // Zero or negative intervals are ignored rather than normalized.
        if (heartbeatIntervalSec != null && heartbeatIntervalSec > 0) {
            val normalized = DevicePreferences.normalizeHeartbeatIntervalSec(heartbeatIntervalSec)
            if (normalized != preferences.getHeartbeatIntervalSec()) {
                preferences.setHeartbeatIntervalSec(normalized)
                changed = true
                presenceOrHeartbeatChanged = true
                Log.i("CatalogVM", "Stored heartbeat_interval_sec=$normalized")
            }
        }
        // The revision is recorded only when positive and not older than the stored one. Settings
        // above are applied whatever the revision.
        if (settingsRev > 0L && settingsRev >= preferences.getSettingsRev()) {
            preferences.setSettingsRev(settingsRev)
        }

        // Only presence mode or interval changes restart the heartbeat. Password and nav-bar
        // changes do not.
        if (presenceOrHeartbeatChanged) {
            restartHeartbeat()
        }

        if (changed) {
            Log.i(
                "CatalogVM",
                "Applied remote settings rev=${preferences.getSettingsRev()} nav=${preferences.getShowSystemNavigationBar()} presence=${preferences.getPresenceMode()} hb=${preferences.getHeartbeatIntervalSec()}s",
            )
            // The tick makes the new state differ from the old one, so StateFlow emits it and
            // observers re-read preferences.
            _uiState.update { current ->
                current.copy(settingsSyncTick = current.settingsSyncTick + 1)
            }
        }
    }

    companion object {
        fun factory(
            repository: CatalogRepository,
            appUpdateRepository: AppUpdateRepository,
            preferences: DevicePreferences,
            networkObserver: NetworkConnectivityObserver,
        ): ViewModelProvider.Factory {
            return object : ViewModelProvider.Factory {
                /**
                 * Whatever class is requested, this factory always builds a CatalogViewModel.
                 */
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T =
                    CatalogViewModel(repository, appUpdateRepository, preferences, networkObserver) as T
            }
        }
    }
}
