package com.brivivik.vendingcatalog.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.brivivik.vendingcatalog.data.AppUpdateRepository
import com.brivivik.vendingcatalog.data.CatalogRepository
import com.brivivik.vendingcatalog.data.DevicePreferences
import com.brivivik.vendingcatalog.data.NetworkConnectivityObserver
import com.brivivik.vendingcatalog.mqtt.CatalogMqttManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class CatalogViewModel(
    private val repository: CatalogRepository,
    private val appUpdateRepository: AppUpdateRepository,
    private val preferences: DevicePreferences,
    private val networkObserver: NetworkConnectivityObserver,
) : ViewModel() {

    companion object {
        fun factory(
            repository: CatalogRepository,
            appUpdateRepository: AppUpdateRepository,
            preferences: DevicePreferences,
            networkObserver: NetworkConnectivityObserver,
        ): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            // modelClass is ignored; this factory always builds a CatalogViewModel.
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = CatalogViewModel(
                repository,
                appUpdateRepository,
                preferences,
                networkObserver,
            ) as T
        }
    }

    /** Параметры исходящего кадра Serial в виде hex-строки. */
    internal data class SerialSendHexParams(
        val devicePath: String,
        val baudRate: Int,
        val hex: String,
        val strictChecksum: Boolean = false,
    )

    private val mqttManager: CatalogMqttManager

    private var pollJob: Job? = null
    private var syncOfflineJob: Job? = null
    private var heartbeatJob: Job? = null
    private var networkRestoredJob: Job? = null

    /** Подтянуть настройки с сервера, если их ревизия новее локальной. */
    private suspend fun pullRemoteSettingsIfNeeded() {
        val settings = repository.fetchDeviceSettings().getOrNull() ?: return
        val rev = settings.settingsRev ?: 0L
        // A missing revision counts as 0, so settings are applied only when the server reports a
        // positive revision newer than the stored one.
        if (rev <= 0L || rev <= preferences.settingsRev) return
        applyRemoteSettings(
            adminPassword = settings.adminPassword,
            showNavBar = settings.showNavBar,
            presenceMode = settings.presenceMode,
            heartbeatIntervalSec = settings.heartbeatIntervalSec,
            settingsRev = rev,
        )
    }

    /**
     * Polls hourly when MQTT is configured with real data, otherwise every minute.
     */
    private fun pollIntervalMs(): Long = if (preferences.mqttConfigured() && !preferences.useMockData) {
        60 * 60 * 1000L
    } else {
        60 * 1000L
    }

    fun syncMqttPresenceToBackend(connected: Boolean) {
        // Cancelling the pending offline report means a reconnect within the grace period never
        // reports the device offline.
        syncOfflineJob?.cancel()
        val mode = preferences.presenceMode
        if (connected) {
            viewModelScope.launch(Dispatchers.IO) {
                val response = repository.sendHeartbeat(online = true, mqttConnected = true).getOrNull()
                if (response != null) {
                    // The heartbeat reply carries the server's settings revision, which may
                    // trigger a settings pull.
                    maybePullSettingsFromRev(response.settingsRev)
                }
            }
            return
        }
        // In "http" mode, losing MQTT still reports the device online, just without MQTT.
        if (mode == "http") {
            viewModelScope.launch(Dispatchers.IO) {
                runCatching { repository.sendHeartbeat(online = true, mqttConnected = false) }
            }
            return
        }
        // Report offline after a grace period, retrying with a growing pause.
        syncOfflineJob = viewModelScope.launch(Dispatchers.IO) {
            delay(15_000)
            // Six attempts with pauses of 400, 800 … 2400 ms, about 8.4 s of back-off after the 15
            // s grace period.
            repeat(6) { attempt ->
                if (repository.sendHeartbeat(online = false, mqttConnected = false).isSuccess) {
                    return@launch
                }
                delay(400L * (attempt + 1))
            }
        }
    }

    private fun restartHeartbeat() {
        startHeartbeat()
    }

    override fun onCleared() {
        pollJob?.cancel()
        heartbeatJob?.cancel()
        syncOfflineJob?.cancel()
        networkRestoredJob?.cancel()
        // Cleanup runs on a daemon thread so onCleared does not block.
        val offlineWrite = Thread(
            {
                try {
                    // Runs in its own blocking scope because viewModelScope is cancelled with the
                    // ViewModel.
                    runBlocking(Dispatchers.IO) {
                        clearRemoteState()
                    }
                } catch (e: Exception) {
                }
                // Each stop is wrapped separately so one failure does not skip the other.
                runCatching { mqttManager.stop() }
                runCatching { networkObserver.stop() }
            },
            "catalog-vm-clear",
        )
        offlineWrite.isDaemon = true
        offlineWrite.start()
        super.onCleared()
    }
}
