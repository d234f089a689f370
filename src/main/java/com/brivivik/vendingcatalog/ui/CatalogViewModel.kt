package com.brivivik.vendingcatalog.ui

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.ViewModelProvider
import com.brivivik.vendingcatalog.data.AppUpdateRepository
import com.brivivik.vendingcatalog.data.CatalogRepository
import com.brivivik.vendingcatalog.data.DevicePreferences
import com.brivivik.vendingcatalog.data.NetworkConnectivityObserver
import com.brivivik.vendingcatalog.hardware.vmcard.VirtualMcu
import com.brivivik.vendingcatalog.mqtt.CatalogMqttManager
import com.brivivik.vendingcatalog.ui.i18n.AppLocale
import com.brivivik.vendingcatalog.ui.i18n.AppStrings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex

class CatalogViewModel(
    private val repository: CatalogRepository,
    private val appUpdateRepository: AppUpdateRepository,
    private val preferences: DevicePreferences,
    private val networkObserver: NetworkConnectivityObserver,
) : ViewModel() {
    internal val _uiState = MutableStateFlow(CatalogUiState())
    val uiState: StateFlow<CatalogUiState> = _uiState.asStateFlow()

    internal var lastPresenceSyncedConnected: Boolean? = null
    private val processedRequestIds = mutableSetOf<String>()
    private val remoteDispenseMutex = Mutex()

    /**
     * Dispense, ping, settings and connection callbacks run in viewModelScope, so they are
     * cancelled when the ViewModel is cleared.
     */
    private val mqttManager = CatalogMqttManager(
        onCatalogNotify = { notify ->
            handleMqttCatalogNotify(notify)
        },
        onDispense = { cmd ->
            viewModelScope.launch { dispenseFromMqtt(cmd) }
        },
        onPing = { cmd ->
            viewModelScope.launch { pingFromMqtt(cmd) }
        },
        onSettings = { cmd ->
            viewModelScope.launch { settingsFromMqtt(cmd) }
        },
        onConnectionChange = { connected, message ->
            viewModelScope.launch { reportFromMqtt(connected, message) }
        },
    )

    private var catalogActive = false
    private var pollJob: Job? = null
    private var heartbeatJob: Job? = null
    private var syncOfflineJob: Job? = null
    private var networkRestoredJob: Job? = null

    init {
        VirtualMcu.applyFromPrefs(
            preferences.virtualMcuEnabled,
            preferences.virtualMcuScenario,
        )
        networkObserver.start()
        viewModelScope.launch {
            networkObserver.isOnline.collect { online ->
                val wasCatalogOffline = _uiState.value.catalogNetworkOffline
                _uiState.update { it.copy(catalogNetworkOffline = !online) }
                if (online) {
                    if (wasCatalogOffline) {
                        // Without arguments this returns early unless the catalog is active, so no
                        // reload happens while the catalog is hidden.
                        refresh()
                    }
                    restartMqtt()
                    startPolling()
                } else {
                    // Going offline only cancels polling. MQTT and heartbeat keep their own jobs.
                    pollJob?.cancel()
                }
            }
        }
        startHeartbeat()
        restartMqtt()
    }

    /** 進入商品清單：無快取時全屏載入，有快取則先顯示再靜默更新 */
    fun enterCatalog() {
        // Guards against a second entry starting duplicate polling and MQTT restarts.
        if (catalogActive) return
        catalogActive = true
        val cached = repository.peekCachedCatalog()
        if (cached != null) {
            _uiState.update { it.copy(isLoading = false, snapshot = cached, error = null) }
        }
        // Full-screen loading only when there was no cache to show.
        refresh(showFullLoading = cached == null)
        restartMqtt()
        startPolling()
    }

    fun leaveCatalog() {
        if (!catalogActive) return
        catalogActive = false
        pollJob?.cancel()
        pollJob = null
    }

    /** 使用者觸控時喚醒網路並送出 Heartbeat（10 秒節流） */
    fun onUserInteractionWakeNetwork(): Unit {
        val now = System.currentTimeMillis()
        val sinceLast = now - lastNetworkWakeupMs
        // Drops calls within 10 s of the last wake. For example, after a wake at 100000 ms, a call
        // at 109999 is ignored and one at 110001 sends. The first call always passes because the
        // stamp starts at 0.
        if (sinceLast <= 10_000) return
        lastNetworkWakeupMs = now
        // Runs on IO. A failed heartbeat is only logged and never reaches the UI state.
        viewModelScope.launch(Dispatchers.IO) {
            try {
                repository.sendHeartbeat(
                    mqttConnected = _uiState.value.mqttConnected,
                    tcpConnected = _uiState.value.mqttConnected,
                )
                Log.i(TAG, "觸控喚醒網路: 已送出 Heartbeat")
            } catch (e: Exception) {
                Log.w(TAG, "觸控喚醒網路失敗: ${e.message}")
            }
        }
    }

    private var lastNetworkWakeupMs = 0L

    fun refresh(showFullLoading: Boolean = false) {
        // Silent refreshes are ignored while the catalog is inactive, but a full-loading request
        // still runs.
        if (!catalogActive && !showFullLoading) return
        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    isLoading = showFullLoading,
                    isRefreshing = !showFullLoading,
                    error = null,
                )
            }
            repository.loadCatalog()
                .onSuccess { snapshot ->
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            isRefreshing = false,
                            snapshot = snapshot,
                            error = null,
                            paySession = evaluatePaySessionAfterCatalog(it.paySession, snapshot),
                        )
                    }
                }
                .onFailure { error ->
                    _uiState.update {
                        // On failure, keep the snapshot already shown, or else fall back to the
                        // repository cache. The error is shown only when neither exists.
                        val cached = it.snapshot
                            ?: repository.peekCachedCatalog()
                        // With mock data on, the repository cache is never swapped in. Only the
                        // snapshot already on screen survives.
                        val safeCached = if (preferences.useMockData) it.snapshot else cached
                        it.copy(
                            isLoading = false,
                            isRefreshing = false,
                            snapshot = safeCached,
                            error = if (cached != null) null else error.message ?: "載入失敗",
                        )
                    }
                }
        }
    }

    /** API 連線測試：成功即視為網路 OK（不論是否有商品）。 */
    suspend fun runTestSync(uid: String, api: String, token: String): Result<String> {
        val s = AppStrings.forLocale(
            AppLocale.fromCode(preferences.appLocaleCode),
        )
        // Any successful sync counts as success, including zero items.
        return repository.testSync(uid, api, token).map { snapshot ->
            s.syncTestSuccess(snapshot.items.size, snapshot.online)
        }
    }

    fun resetDeviceIdentity(): Pair<String, String> = preferences.resetDeviceIdentityToDefault()

    companion object {
        private const val TAG = "CatalogVM"
        private const val HEARTBEAT_INTERVAL_MS = 60_000L
        private const val MQTT_OFFLINE_CLEAR_DELAY_MS = 15_000L
        private const val POLL_INTERVAL_FALLBACK_MS = 60_000L
        // 3,600,000 ms is one hour.
        private const val POLL_INTERVAL_MQTT_MS = 3_600_000L

        fun factory(
            repository: CatalogRepository,
            appUpdateRepository: AppUpdateRepository,
            preferences: DevicePreferences,
            networkObserver: NetworkConnectivityObserver,
        ): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            // Always builds CatalogViewModel whatever modelClass is requested.
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                CatalogViewModel(repository, appUpdateRepository, preferences, networkObserver) as T
        }
    }
}
