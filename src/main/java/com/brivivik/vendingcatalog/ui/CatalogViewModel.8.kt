package com.brivivik.vendingcatalog.ui

import android.util.Log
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
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

// This file shows one part of the CatalogViewModel class: the network-restore recovery,
// the catalog polling, the heartbeat loop and the remote settings pull.
// Members used here but declared in other parts of the class:
// fun refresh(showFullLoading: Boolean)
// suspend fun pullRemoteSettingsIfNeeded()
// fun pollIntervalMs(): Long
class CatalogViewModel(
    internal val repository: CatalogRepository,
    private val appUpdateRepository: AppUpdateRepository,
    private val preferences: DevicePreferences,
    private val networkObserver: NetworkConnectivityObserver,
) : ViewModel() {

    internal val _uiState = MutableStateFlow(CatalogUiState())
    private val mqttManager = CatalogMqttManager(preferences)

    private var pollJob: Job? = null
    private var heartbeatJob: Job? = null
    private var catalogActive = false

    companion object {
        fun factory(
            repository: CatalogRepository,
            appUpdateRepository: AppUpdateRepository,
            preferences: DevicePreferences,
            networkObserver: NetworkConnectivityObserver,
        ): ViewModelProvider.Factory =
            object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T =
                    CatalogViewModel(repository, appUpdateRepository, preferences, networkObserver) as T
            }
    }

    internal fun onNetworkRestored() {
        // Repeated restore events collapse into one recovery, because each new event cancels the
        // pending job.
        networkRestoredJob?.cancel()
        networkRestoredJob = viewModelScope.launch(Dispatchers.IO) {
            // Debounce: waits for connectivity to settle, then re-checks it, so a link that drops
            // again within 1.2 s triggers no recovery.
            delay(1200)
            if (!_uiState.value.networkAvailable) return@launch
            Log.i("CatalogVM", "network restored → soft recovery")
            // An HTTP heartbeat is sent in every presence mode except pure "mqtt", and a failure
            // here is swallowed.
            if (preferences.presenceMode != "mqtt") {
                runCatching { repository.sendHeartbeat(true, _uiState.value.mqttConnected) }
            }
            if (!_uiState.value.mqttConnected && preferences.mqttConfigured() && !preferences.useMockData) {
                // Gives the MQTT client 2 s to reconnect on its own; both flags are re-read
                // afterwards before forcing a restart.
                delay(2000)
                if (!_uiState.value.mqttConnected && _uiState.value.networkAvailable) {
                    Log.w("CatalogVM", "MQTT still offline after restore → restart")
                    withContext(Dispatchers.Main.immediate) { restartMqttConnection() }
                }
            }
        }
    }

    private var networkRestoredJob: Job? = null

    private fun startPolling() {
        pollJob?.cancel()
        pollJob = viewModelScope.launch {
            while (isActive) {
                delay(pollIntervalMs())
                // A check skipped during loading waits a full interval before the next one.
                if (_uiState.value.loading) continue
                refreshIfCatalogVersionChanged()
            }
        }
    }

    private fun refreshIfCatalogVersionChanged() {
        if (!catalogActive) return
        viewModelScope.launch {
            // With no snapshot and no cache, 0 makes any positive remote version count as newer.
            val localVersion = _uiState.value.snapshot?.catalogVersion
                ?: repository.peekCachedCatalog()?.catalogVersion
                ?: 0L
            val remoteNewer = repository.isRemoteCatalogNewer(localVersion).getOrNull()
            // A failed version check also triggers a refresh.
            if (remoteNewer == true || remoteNewer == null) {
                refresh(showFullLoading = false)
            }
        }
    }

    private fun restartPolling() {
        if (catalogActive) startPolling()
    }

    private fun startHeartbeat() {
        heartbeatJob?.cancel()
        // The previous loop is cancelled even when no new one starts.
        if (preferences.useMockData || preferences.deviceUid.isBlank()) return
        heartbeatJob = viewModelScope.launch(Dispatchers.IO) {
            while (isActive) {
                val presenceMode = preferences.presenceMode
                val mqttConnected = _uiState.value.mqttConnected
                // In "mqtt" mode only MQTT presence is refreshed. In "dual" mode HTTP is sent only
                // while MQTT is connected. Any other mode always sends HTTP with the current MQTT
                // state.
                when (presenceMode) {
                    "mqtt" -> {
                        if (mqttConnected) mqttManager.refreshPresenceOnline()
                    }

                    "dual" -> {
                        if (mqttConnected) {
                            repository.sendHeartbeat(
                                true,
                                true,
                            ).getOrNull()?.let { maybePullSettingsFromRev(it.settingsRev) }
                        }
                    }

                    else -> {
                        repository.sendHeartbeat(
                            true,
                            mqttConnected,
                        ).getOrNull()?.let { maybePullSettingsFromRev(it.settingsRev) }
                    }
                }
                // A stored 10 becomes 30, giving a 30000 ms wait. The first heartbeat goes out
                // immediately, before any wait.
                val sec = preferences.heartbeatIntervalSec.coerceIn(30, 3600)
                delay(sec * 1000L)
            }
        }
    }

    private suspend fun maybePullSettingsFromRev(serverRev: Long?) {
        // Pulls only for a positive server rev strictly above the stored one; null or equal skips.
        if (serverRev == null || serverRev <= 0 || serverRev <= preferences.settingsRev) return
        pullRemoteSettingsIfNeeded()
    }

}
