/*
 * Drives a vending kiosk's catalog screen and routes remote commands to the serial boards, all
 * through one observable UI state. Catalog loading, network recovery, MQTT callbacks, polling and
 * the heartbeat loop all update the shared `_uiState` flow, and the UI reads it through `uiState`.
 * Remote dispense, ping and settings commands arrive as MQTT callbacks and are handed to handler
 * objects that call back into this class. Dispense and ping outcomes are reported by
 * `publishAppDispenseResult`, first over MQTT and then over HTTP. The settings screen drives the
 * serial and TTL test methods, app and agent updates, and `saveSettings`, which restarts MQTT,
 * polling and the heartbeat so that new preferences take effect.
 */
package com.brivivik.vendingcatalog.ui

import android.content.Context
import android.os.Build
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.ViewModelProvider
import com.brivivik.vendingcatalog.BuildConfig
import com.brivivik.vendingcatalog.data.ApiDispenseResultBody
import com.brivivik.vendingcatalog.data.AppUpdateRepository
import com.brivivik.vendingcatalog.data.CatalogItem
import com.brivivik.vendingcatalog.data.CatalogRepository
import com.brivivik.vendingcatalog.data.CatalogSnapshot
import com.brivivik.vendingcatalog.data.DevicePreferences
import com.brivivik.vendingcatalog.data.NetworkConnectivityObserver
import com.brivivik.vendingcatalog.hardware.ttlboard.TtlVendingDispenseMode
import com.brivivik.vendingcatalog.hardware.ttlboard.TtlVendingFrameAnalyzer
import com.brivivik.vendingcatalog.hardware.ttlboard.TtlVendingResponseParser
import com.brivivik.vendingcatalog.hardware.ttlboard.TtlVendingRxReport
import com.brivivik.vendingcatalog.hardware.ttlboard.TtlVendingSerialManager
import com.brivivik.vendingcatalog.hardware.vmcard.VirtualMcu
import com.brivivik.vendingcatalog.hardware.vmcard.VmCardDispenseStatus
import com.brivivik.vendingcatalog.hardware.vmcard.VmCardFrameAnalyzer
import com.brivivik.vendingcatalog.hardware.vmcard.VmCardMachineType
import com.brivivik.vendingcatalog.hardware.vmcard.VmCardResponseParser
import com.brivivik.vendingcatalog.hardware.vmcard.VmCardSerialManager
import com.brivivik.vendingcatalog.mqtt.AppDispenseCmd
import com.brivivik.vendingcatalog.mqtt.AppPingCmd
import com.brivivik.vendingcatalog.mqtt.AppSettingsCmd
import com.brivivik.vendingcatalog.mqtt.CatalogMqttManager
import com.brivivik.vendingcatalog.mqtt.CatalogMqttNotify
import com.brivivik.vendingcatalog.ui.i18n.AppLocale
import com.brivivik.vendingcatalog.ui.i18n.AppStrings
import com.brivivik.vendingcatalog.update.AppUpdateInstaller
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

/**
 * Owns the long-running jobs for polling, heartbeat, offline reporting and network recovery.
 * `enterCatalog` and `leaveCatalog` toggle `catalogActive`, which gates `refresh`, polling and
 * version checks.
 */
class CatalogViewModel(
    internal val repository: CatalogRepository,
    private val appUpdateRepository: AppUpdateRepository,
    private val preferences: DevicePreferences,
    private val networkObserver: NetworkConnectivityObserver,
) : ViewModel() {
    /**
     * Internal so that the helper handler classes, which receive this view model, can update
     * state. It starts in full-screen loading, and its initial error text comes from the
     * preferences' MQTT write feedback.
     */
    internal val _uiState = MutableStateFlow(
        CatalogUiState(
            loading = true,
            errorMessage = preferences.consumeMqttWriteFeedback(),
        ),
    )
    val uiState: StateFlow<CatalogUiState> = _uiState.asStateFlow()

    /**
     * Null until the first `restartMqtt`. `restartMqtt` resets it to false in both branches, so
     * presence is treated as unsynced after every reconnect.
     */
    internal var lastPresenceSyncedConnected: Boolean? = null
    /**
     * Request ids of remote dispense commands already taken. The synchronized linked set keeps
     * insertion order, so trimming with `takeLast` keeps the newest ids.
     */
    private val processedRequestIds = java.util.Collections.synchronizedSet(linkedSetOf<String>())
    /**
     * Serializes remote RS232 dispenses. A second command waits until the first one has finished
     * and its result has been published.
     */
    private val remoteDispenseMutex = Mutex()

    /**
     * Each command callback launches its handler in `viewModelScope`, so handlers run on the main
     * dispatcher and are cancelled when the view model is cleared.
     */
    private val mqttManager = CatalogMqttManager(
        onCatalogNotify = { notify ->
            handleMqttCatalogNotify(notify)
        },
        onDispenseCmd = { cmd ->
            viewModelScope.launch { MqttRs232DispenseHandler(this@CatalogViewModel, cmd).run() }
        },
        onPingCmd = { cmd ->
            viewModelScope.launch { MqttPingHandler(this@CatalogViewModel, cmd).run() }
        },
        onSettingsCmd = { cmd ->
            viewModelScope.launch { MqttSettingsHandler(this@CatalogViewModel, cmd).run() }
        },
        onConnectionChanged = { connected, message ->
            viewModelScope.launch { MqttConnectionUpdater(this@CatalogViewModel, connected, message).run() }
        },
    )

    /**
     * True between `enterCatalog` and `leaveCatalog`. `refresh` without full loading,
     * `refreshIfCatalogVersionChanged` and `restartPolling` do nothing while it is false.
     */
    private var catalogActive = false
    private var pollJob: Job? = null
    private var heartbeatJob: Job? = null
    private var syncOfflineJob: Job? = null
    private var networkRestoredJob: Job? = null

    /**
     * Applies the stored virtual MCU settings before any dispense can run, then starts
     * connectivity tracking, the heartbeat and MQTT.
     */
    init {
        VirtualMcu.applyFromPrefs(
            preferences.virtualMcuEnabled,
            preferences.virtualMcuScenario,
        )
        networkObserver.start()
        viewModelScope.launch {
            networkObserver.isOnline.collect { online ->
                val wasOffline = !_uiState.value.networkAvailable
                NetworkAvailabilityCollector(this@CatalogViewModel).emit(online)
                if (online) {
                    if (wasOffline) {
                        // While the catalog is inactive, this default-argument `refresh` returns
                        // at once, so a reconnect only reloads a catalog that is on screen.
                        refresh()
                    }
                    restartMqtt()
                    // Polling starts on every online event, even outside the catalog. The poll
                    // loop's version check returns early while `catalogActive` is false.
                    startPolling()
                } else {
                    // Offline stops only polling. The heartbeat and MQTT jobs keep running.
                    pollJob?.cancel()
                }
            }
        }
        startHeartbeat()
        restartMqtt()
    }

    /** 進入商品清單：無快取時全屏載入，有快取則先顯示再靜默更新 */
    fun enterCatalog() {
        // Idempotent: a second call while already active does not start another refresh or poll
        // loop.
        if (catalogActive) return
        catalogActive = true
        val cached = repository.peekCachedCatalog()
        if (cached != null) {
            _uiState.update { it.copy(loading = false, snapshot = cached, errorMessage = null) }
        }
        // With a cached snapshot the refresh runs silently (`refreshing`); without one it shows
        // full-screen loading.
        refresh(showFullLoading = cached == null)
        restartMqtt()
        startPolling()
    }

    fun leaveCatalog() {
        // Leaving stops polling but leaves MQTT and the heartbeat running, so remote commands are
        // still handled off the catalog screen.
        if (!catalogActive) return
        catalogActive = false
        pollJob?.cancel()
        pollJob = null
    }

    /** 使用者觸控時喚醒網路並送出 Heartbeat（10 秒節流） */
    fun onUserInteractionWakeNetwork() {
        val now = System.currentTimeMillis()
        val sinceLast = now - lastNetworkWakeupMs
        // Throttle window of 10 s. The field starts at 0, so the first call always passes; a call
        // 9 s after a successful one returns without sending.
        if (sinceLast <= 10_000) return
        lastNetworkWakeupMs = now
        // The heartbeat runs on IO and its failure is only logged, so a touch never waits on the
        // network.
        viewModelScope.launch(Dispatchers.IO) {
            try {
                repository.sendHeartbeat(
                    mqttConnected = _uiState.value.mqttConnected,
                )
                Log.i(TAG, "觸控喚醒網路: 已送出 Heartbeat")
            } catch (e: Exception) {
                Log.w(TAG, "觸控喚醒網路失敗: ${e.message}")
            }
        }
    }

    /**
     * Time of the last wake-up heartbeat, in epoch milliseconds, used only by the throttle above.
     */
    private var lastNetworkWakeupMs = 0L

    fun refresh(showFullLoading: Boolean = false) {
        // A full-loading refresh runs even when the catalog is inactive, which lets `enterCatalog`
        // and `saveSettings` force a reload.
        if (!catalogActive && !showFullLoading) return
        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    loading = showFullLoading,
                    refreshing = !showFullLoading,
                    errorMessage = null,
                )
            }
            // On success the snapshot is replaced, and any open pay session is re-checked against
            // the new stock.
            repository.loadCatalog()
                .onSuccess { snapshot ->
                    _uiState.update {
                        it.copy(
                            loading = false,
                            refreshing = false,
                            snapshot = snapshot,
                            errorMessage = null,
                            paySession = evaluatePaySessionAfterCatalog(it.paySession, snapshot),
                        )
                    }
                }
                .onFailure { error ->
                    _uiState.update {
                        // On failure, keep the snapshot already shown, or else fall back to the
                        // repository cache. The error is shown only when no snapshot is kept.
                        val cached = it.snapshot
                            ?: repository.peekCachedCatalog()
                        // In mock-data mode the repository cache is ignored, so only a snapshot
                        // already on screen can stand in for a failed load.
                        val safeCached = if (preferences.useMockData) it.snapshot else cached
                        it.copy(
                            loading = false,
                            refreshing = false,
                            snapshot = safeCached,
                            errorMessage = if (safeCached != null) null else error.message ?: "載入失敗",
                        )
                    }
                }
        }
    }

    /** API 連線測試：成功即視為網路 OK（不論是否有商品）。 */
    suspend fun runTestSync(uid: String, api: String, token: String): Result<String> {
        // The locale is read on each call, so a language change applies to the next test result.
        val strings = AppStrings.forLocale(
            AppLocale.fromCode(preferences.appLocaleCode),
        )
        // Repository failures pass through unchanged. Success is reported even when the snapshot
        // has no items, with the count and the online flag.
        return repository.testSync(uid, api, token).map { snapshot ->
            strings.syncTestSuccess(snapshot.items.size, snapshot.online)
        }
    }

    /**
     * Returns whatever pair the preferences produce; the UI state and caches are not touched here.
     */
    fun resetDeviceIdentity(): Pair<String, String> = preferences.resetDeviceIdentityToDefault()

    companion object {
        private const val TAG = "CatalogVM"
        // Not used by `startHeartbeat`, which takes its period from
        // `preferences.heartbeatIntervalSec` instead.
        private const val HEARTBEAT_INTERVAL_MS = 60_000L
        // Grace period before reporting MQTT offline to the backend, so a reconnect within 15 s
        // cancels the report.
        private const val MQTT_OFFLINE_CLEAR_DELAY_MS = 15_000L
        // Catalog poll period of 60 s, used when MQTT is unavailable or mock data is on.
        private const val POLL_INTERVAL_FALLBACK_MS = 60_000L
        // One-hour poll period, used while MQTT is configured, since catalog changes then also
        // arrive as MQTT notifications.
        private const val POLL_INTERVAL_MQTT_MS = 3_600_000L

        // Builds a factory that ignores the requested class and always returns a new
        // `CatalogViewModel` with these dependencies.
        fun factory(
            repository: CatalogRepository,
            appUpdateRepository: AppUpdateRepository,
            preferences: DevicePreferences,
            networkObserver: NetworkConnectivityObserver,
        ): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            // The unchecked cast holds only when the provider asks for `CatalogViewModel`; any
            // other class would fail at the call site.
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                CatalogViewModel(repository, appUpdateRepository, preferences, networkObserver) as T
        }
    }

    /**
     * Inputs for the RS232 open and dispense tests. Channels, turn and pedrail stay strings and
     * are passed to the serial manager unparsed.
     */
    data class SerialTestParams(
        val devicePath: String,
        val baudRate: Int,
        val machineType: VmCardMachineType,
        val channelY: String,
        val channelX: String,
        val turn: String,
        val pedrailValue: String,
    )

    /**
     * Editable copy of every stored setting. `settingsSnapshot` fills it and `saveSettings` writes
     * it back. Numeric TTL and VM card fields stay strings so the form can hold partial input.
     */
    data class SettingsFormState(
        val deviceUid: String,
        val apiBase: String,
        val payBase: String,
        val deviceToken: String,
        val useMock: Boolean,
        val idleTimeoutSeconds: Int = 30,
        val deviceDisplayName: String = "",
        val showSystemNavigationBar: Boolean = false,
        val newSettingsPassword: String = "",
        val confirmSettingsPassword: String = "",
        val serialDevicePath: String = "/dev/ttyS1",
        val serialBaudRate: Int = 9600,
        val vmCardMachineType: VmCardMachineType = VmCardMachineType.SPRINGS,
        val vmCardChannelY: String = "1",
        val vmCardChannelX: String = "1",
        val vmCardTurn: String = "1",
        val vmCardPedrailValue: String = "1",
        val ttlDevicePath: String = "/dev/ttyS5",
        val ttlBaudRate: Int = 115200,
        val ttlDispenseMode: TtlVendingDispenseMode = TtlVendingDispenseMode.SPRING,
        val ttlAddressCode: String = "0",
        val ttlChannel: String = "1",
        val ttlTriggerTimeSec: String = "8",
        val ttlDropTimeSec: String = "0",
        val virtualMcuEnabled: Boolean = false,
        val virtualMcuScenario: VirtualMcu.Scenario = VirtualMcu.Scenario.SuccessA1,
        val wifiSsid: String = "EXAMPLE_SSID",
        val wifiPassword: String = "WIFI_PASSWORD_PLACEHOLDER",
        val wifiPwdType: Int = 2,
    )

    /**
     * Parsed integer inputs for TTL dispense tests, unlike the string fields of
     * `SettingsFormState`.
     */
    data class TtlTestParams(
        val devicePath: String,
        val baudRate: Int,
        val dispenseMode: TtlVendingDispenseMode,
        val addressCode: Int,
        val channel: Int,
        val triggerTimeSec: Int,
        val dropTimeSec: Int,
    )

    /**
     * Raw TTL frame to send. `strictChecksum` is passed to both the analyzer and the serial
     * manager.
     */
    data class TtlSendHexParams(
        val devicePath: String,
        val baudRate: Int,
        val hex: String,
        val strictChecksum: Boolean = false,
    )

    /** Параметры исходящего кадра Serial в виде hex-строки. */
    data class SerialSendHexParams(
        val devicePath: String,
        val baudRate: Int,
        val hex: String,
        val strictChecksum: Boolean = false,
    )

    /** 查目錄、必要時下載並呼叫安裝器。 */
    suspend fun runAppUpdate(context: Context): Result<String> {
        // Checked first so that nothing is fetched or downloaded when the installer would not be
        // allowed to run.
        if (!AppUpdateInstaller.canInstallPackages(context)) {
            return Result.failure(
                IllegalStateException("請先允許此 App「安裝未知應用」，再按一次系統更新"),
            )
        }
        val info = appUpdateRepository.fetchUpdateInfo().getOrElse { e -> return Result.failure(e) }
        val latestLabel = info.versionName.ifBlank { info.versionCode.toString() }
        val notes = info.notes.takeIf { it.isNotBlank() }?.let { "\n$it" }.orEmpty()
        // A catalog code of 0 or less skips this early exit, and the decision waits for the
        // downloaded APK's own code. Example: local 12 and catalog 12 returns here; catalog 13
        // goes on to download.
        if (info.versionCode > 0 && info.versionCode <= BuildConfig.VERSION_CODE) {
            return Result.success("已是最新版本（本機 ${BuildConfig.VERSION_NAME} / ${BuildConfig.VERSION_CODE}；目錄 v$latestLabel / ${info.versionCode}）$notes")
        }
        // Always the same cache path, so each download overwrites the previous update file.
        val apkFile = File(context.cacheDir, "apk/vending-update.apk")
        appUpdateRepository.downloadApk(info.downloadUrl, apkFile).onFailure { e ->
            return Result.failure(e)
        }
        val pi = context.packageManager.getPackageArchiveInfo(apkFile.absolutePath, 0)
            ?: return Result.failure(IllegalStateException("無法讀取下載的 APK（檔案可能損壞）"))
        // Installs only an APK whose package matches this app's own package name.
        if (pi.packageName != context.packageName) {
            return Result.failure(IllegalStateException("APK 套件名稱不符（${pi.packageName}）"))
        }
        // API 28 and later expose the long version code. It is narrowed to Int here to compare
        // with `BuildConfig.VERSION_CODE`.
        val downloadedCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            pi.longVersionCode.toInt()
        } else {
            @Suppress("DEPRECATION")
            pi.versionCode
        }
        // Name fallback order: the APK's name, then the catalog's name, then the downloaded code
        // as text.
        val downloadedName = pi.versionName.orEmpty()
            .ifBlank { info.versionName.ifBlank { downloadedCode.toString() } }
        // Second check against the real file. Example: catalog 13 but APK code 12 gives the
        // up-to-date result, with no install.
        if (downloadedCode <= BuildConfig.VERSION_CODE) {
            return Result.success("已是最新版本（${BuildConfig.VERSION_NAME} / code ${BuildConfig.VERSION_CODE}）$notes")
        }
        return try {
            // The installer's mode only selects the message; an exception from the install becomes
            // a failed Result.
            when (AppUpdateInstaller.installApk(context, apkFile)) {
                AppUpdateInstaller.InstallMode.SilentRestart ->
                    Result.success("已靜默安裝 v$downloadedName，即將自動重啟 App$notes")
                AppUpdateInstaller.InstallMode.SystemIntent ->
                    Result.success("正在安裝 v$downloadedName，請依系統畫面完成$notes")
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /** Remote Support Download：依遠端目錄比對 Remote Agent，必要時下載安裝（與營運 App 更新獨立）。 */
    suspend fun runRemoteAgentSupportDownload(context: Context): Result<String> {
        // Same permission gate as `runAppUpdate`, but the result message points at the support
        // download button.
        if (!AppUpdateInstaller.canInstallPackages(context)) {
            return Result.failure(
                IllegalStateException("請先允許此 App「安裝未知應用」，再按一次 Support Download"),
            )
        }
        val latest = appUpdateRepository.fetchRemoteAgentLatest().getOrElse { e -> return Result.failure(e) }
        val latestLabel = "v${latest.versionName.ifBlank { latest.versionCode.toString() }}"
        // Null when the agent package is not installed, which always leads to a download.
        val localCode = installedPackageVersionCode(context, "com.brivivik.remoteagent")
        // Skips only when the agent is installed, the catalog code is positive and the local code
        // is at least that. Example: local 7, catalog 7 returns here; local 6 downloads.
        if (localCode != null && latest.versionCode > 0 && localCode >= latest.versionCode) {
            return Result.success("Remote Agent 已是最新（$latestLabel / code ${latest.versionCode}）")
        }
        val apkFile = File(context.cacheDir, "apk/remote-agent-update.apk")
        appUpdateRepository.downloadApk(latest.apkUrl, apkFile).onFailure { e -> return Result.failure(e) }
        val pi = context.packageManager.getPackageArchiveInfo(apkFile.absolutePath, 0)
            ?: return Result.failure(IllegalStateException("無法讀取下載的 APK（檔案可能損壞）"))
        // The downloaded file must be the agent package, not this app, before the installer is
        // called.
        if (pi.packageName != "com.brivivik.remoteagent") {
            return Result.failure(
                IllegalStateException("APK 套件名稱不符（${pi.packageName}，預期 com.brivivik.remoteagent）"),
            )
        }
        val dlCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            pi.longVersionCode.toInt()
        } else {
            @Suppress("DEPRECATION")
            pi.versionCode
        }
        // Falls back to the numeric code when the version name is null or blank.
        val dlName = pi.versionName?.ifBlank { dlCode.toString() } ?: dlCode.toString()
        return try {
            // Unlike `runAppUpdate`, this passes an explicit flag and target file name to the
            // installer.
            when (
                AppUpdateInstaller.installApk(
                    context,
                    apkFile,
                    false,
                    "trendy-remote-agent-update.apk",
                )
            ) {
                AppUpdateInstaller.InstallMode.SilentRestart ->
                    Result.success("已靜默安裝 Remote Agent v$dlName（code $dlCode）")
                AppUpdateInstaller.InstallMode.SystemIntent ->
                    Result.success("正在安裝 Remote Agent v$dlName，請依系統畫面完成")
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Any exception from the package manager, including a package that is not installed, maps to
     * null.
     */
    private fun installedPackageVersionCode(context: Context, packageName: String): Int? =
        try {
            val pi = context.packageManager.getPackageInfo(packageName, 0)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                pi.longVersionCode.toInt()
            } else {
                @Suppress("DEPRECATION")
                pi.versionCode
            }
        } catch (e: Exception) {
            null
        }

    /** 開啟「安裝未知應用」授權頁。 */
    fun openInstallPermissionSettings(context: Context) {
        AppUpdateInstaller.openInstallPermissionSettings(context)
    }

    /**
     * Writes every form field to preferences, then resets state and restarts the
     * connection-dependent jobs so they read the new values.
     */
    fun saveSettings(form: SettingsFormState) {
        // The trimmed form value is compared against the stored uid, while the untrimmed value is
        // what gets stored below.
        val deviceUidChanged = form.deviceUid.trim() != preferences.deviceUid
        preferences.deviceUid = form.deviceUid
        preferences.apiBaseUrl = form.apiBase
        preferences.payBaseUrl = form.payBase
        preferences.deviceToken = form.deviceToken
        preferences.useMockData = form.useMock
        preferences.idleTimeoutSeconds = form.idleTimeoutSeconds
        preferences.deviceDisplayName = form.deviceDisplayName
        preferences.showSystemNavigationBar = form.showSystemNavigationBar
        preferences.serialDevicePath = form.serialDevicePath
        preferences.serialBaudRate = form.serialBaudRate
        preferences.vmCardMachineType = form.vmCardMachineType.storageKey
        preferences.vmCardChannelY = form.vmCardChannelY
        preferences.vmCardChannelX = form.vmCardChannelX
        preferences.vmCardTurn = form.vmCardTurn
        preferences.vmCardPedrailValue = form.vmCardPedrailValue
        preferences.ttlDevicePath = form.ttlDevicePath
        preferences.ttlBaudRate = form.ttlBaudRate
        preferences.ttlDispenseMode = form.ttlDispenseMode.storageKey
        preferences.ttlAddressCode = form.ttlAddressCode
        preferences.ttlChannel = form.ttlChannel
        preferences.ttlTriggerTimeSec = form.ttlTriggerTimeSec
        preferences.ttlDropTimeSec = form.ttlDropTimeSec
        preferences.virtualMcuEnabled = form.virtualMcuEnabled
        preferences.virtualMcuScenario = form.virtualMcuScenario.name
        preferences.wifiSsid = form.wifiSsid
        preferences.wifiPassword = form.wifiPassword
        preferences.wifiPwdType = form.wifiPwdType
        // Applied at once, so a later dispense test sees the new virtual MCU state without a
        // restart.
        VirtualMcu.applyFromPrefs(form.virtualMcuEnabled, form.virtualMcuScenario.name)
        // A blank new password keeps the current one; `confirmSettingsPassword` is not read here.
        if (form.newSettingsPassword.isNotBlank()) {
            preferences.settingsAccessPassword = form.newSettingsPassword
        }
        if (deviceUidChanged) {
            // A new device uid invalidates the cached catalog, so no other device's items remain.
            repository.clearCache()
        }
        // 快照與錯誤訊息重設為 null，並遞增設定同步計數
        _uiState.update {
            it.copy(snapshot = null, errorMessage = null, settingsSyncTick = it.settingsSyncTick + 1)
        }
        // MQTT is always restarted, since broker credentials or the device uid may have changed.
        restartMqtt()
        if (catalogActive) {
            restartPolling()
            // Only when the catalog is on screen: its snapshot was just cleared, so a full-loading
            // reload follows.
            refresh(showFullLoading = true)
        }
        restartHeartbeat()
    }

    /**
     * The API and pay bases use the effective values, so saving this form unchanged writes them
     * into the stored base URLs.
     */
    fun settingsSnapshot(): SettingsFormState = SettingsFormState(
        deviceUid = preferences.deviceUid,
        apiBase = preferences.effectiveApiBase,
        payBase = preferences.effectivePayBase,
        deviceToken = preferences.deviceToken,
        useMock = preferences.useMockData,
        idleTimeoutSeconds = preferences.idleTimeoutSeconds,
        deviceDisplayName = preferences.deviceDisplayName,
        showSystemNavigationBar = preferences.showSystemNavigationBar,
        serialDevicePath = preferences.serialDevicePath,
        serialBaudRate = preferences.serialBaudRate,
        vmCardMachineType = VmCardMachineType.fromStorageKey(preferences.vmCardMachineType),
        vmCardChannelY = preferences.vmCardChannelY,
        vmCardChannelX = preferences.vmCardChannelX,
        vmCardTurn = preferences.vmCardTurn,
        vmCardPedrailValue = preferences.vmCardPedrailValue,
        ttlDevicePath = preferences.ttlDevicePath,
        ttlBaudRate = preferences.ttlBaudRate,
        ttlDispenseMode = TtlVendingDispenseMode.fromStorageKey(preferences.ttlDispenseMode),
        ttlAddressCode = preferences.ttlAddressCode,
        ttlChannel = preferences.ttlChannel,
        ttlTriggerTimeSec = preferences.ttlTriggerTimeSec,
        ttlDropTimeSec = preferences.ttlDropTimeSec,
        virtualMcuEnabled = preferences.virtualMcuEnabled,
        virtualMcuScenario = VirtualMcu.Scenario.fromStorageKey(preferences.virtualMcuScenario),
        wifiSsid = preferences.wifiSsid,
        wifiPassword = preferences.wifiPassword,
        wifiPwdType = preferences.wifiPwdType,
    )

    suspend fun runSerialOpen(params: SerialTestParams): Result<String> {
        // Blank paths fail before the serial manager is touched.
        if (params.devicePath.isBlank()) {
            return Result.failure(IllegalArgumentException("\u8acb\u586b\u5beb\u4e32\u53e3\u8def\u5f91"))
        }
        // Only the success text is built here; open errors pass through unchanged.
        return VmCardSerialManager.open(params.devicePath, params.baudRate)
            .map { "\u4e32\u53e3\u5df2\u958b\u555f\uff1a${params.devicePath} @ ${params.baudRate}" }
    }

    suspend fun runSerialClose(): Result<String> {
        VmCardSerialManager.close()
        return Result.success("\u4e32\u53e3\u5df2\u95dc\u9589")
    }

    /**
     * Runs one dispense on the VM card board and turns the result into a multi-line report for the
     * settings screen.
     */
    suspend fun runSerialDispenseTest(params: SerialTestParams): Result<String> {
        if (params.devicePath.isBlank()) {
            return Result.failure(IllegalArgumentException("\u8acb\u586b\u5beb\u4e32\u53e3\u8def\u5f91"))
        }
        val strings = AppStrings.forLocale(AppLocale.fromCode(preferences.appLocaleCode))
        return VmCardSerialManager.testDispense(
            params.devicePath,
            params.baudRate,
            params.machineType,
            params.channelY,
            params.channelX,
            params.turn,
            params.pedrailValue,
        ).map { result ->
            buildString {
                // Line one is the status with the board message, then the sent frame, then either
                // the received frame with its parsed report or a no-response line.
                append(VmCardResponseParser.describeStatus(result.status))
                append(" \u2014 ")
                append(result.message)
                append('\n')
                append(strings.settingsSerialSent)
                append(": ")
                append(result.sentHex)
                val responseHex = result.responseHex
                // A null or blank response is treated as no reply at all.
                if (!responseHex.isNullOrBlank()) {
                    append('\n')
                    append(strings.settingsSerialReceived)
                    append(": ")
                    append(responseHex)
                    append("\n\u2500\u2500 \u56de\u5305\u89e3\u6790 \u2500\u2500")
                    for (line in VmCardResponseParser.buildRxReport(responseHex)) {
                        append('\n')
                        append(line)
                    }
                } else {
                    append('\n')
                    append(strings.settingsRs232NoResponse)
                }
            }
        }
    }

    /**
     * Sends a hand-built RS232 frame. The frame analysis is shown next to the board's reply.
     */
    suspend fun runSerialSendHex(params: SerialSendHexParams): Result<String> {
        if (params.devicePath.isBlank()) {
            return Result.failure(IllegalArgumentException("\u8acb\u586b\u5beb\u4e32\u53e3\u8def\u5f91"))
        }
        // An empty frame is rejected before analysis or sending.
        if (params.hex.isBlank()) {
            return Result.failure(IllegalArgumentException("\u8acb\u586b\u5beb\u6216\u91cd\u5efa\u767c\u9001 HEX"))
        }
        val strings = AppStrings.forLocale(AppLocale.fromCode(preferences.appLocaleCode))
        // Analyze the frame up front so the report can describe it even if nothing comes back.
        val analysis = VmCardFrameAnalyzer.analyze(params.hex, params.strictChecksum)
        return VmCardSerialManager.sendRawHex(
            params.devicePath,
            params.baudRate,
            params.hex,
            params.strictChecksum,
        ).map { result ->
            buildString {
                append(VmCardResponseParser.describeStatus(result.status))
                append(" \u2014 ")
                append(result.message)
                if (analysis.summaryLines.isNotEmpty()) {
                    append("\n\u2500\u2500 \u6307\u4ee4\u89e3\u6790 \u2500\u2500")
                    for (line in analysis.summaryLines) {
                        append('\n')
                        append(line)
                    }
                }
                if (analysis.warnings.isNotEmpty()) {
                    append("\n\u26a0 ")
                    append(analysis.warnings.joinToString("\uff1b"))
                }
                append('\n')
                append(strings.settingsSerialSent)
                append(": ")
                // Falls back to the analyzer's spaced form when the manager reports no sent hex.
                append(result.sentHex.ifBlank { analysis.hexSpaced })
                val responseHex = result.responseHex
                if (!responseHex.isNullOrBlank()) {
                    append('\n')
                    append(strings.settingsSerialReceived)
                    append(": ")
                    append(responseHex)
                    append("\n\u2500\u2500 \u56de\u5305\u89e3\u6790 \u2500\u2500")
                    for (line in VmCardResponseParser.buildRxReport(responseHex)) {
                        append('\n')
                        append(line)
                    }
                } else {
                    append('\n')
                    append(strings.settingsRs232NoResponse)
                }
            }
        }
    }

    suspend fun runSerialListenRx(): Result<String> {
        // Listening needs a port opened earlier by `runSerialOpen`; this method does not open one.
        if (!VmCardSerialManager.isOpen) {
            return Result.failure(IllegalStateException("\u8acb\u5148\u958b\u555f RS232 \u4e32\u53e3"))
        }
        val strings = AppStrings.forLocale(AppLocale.fromCode(preferences.appLocaleCode))
        // Waits up to 5 s for any incoming bytes.
        val rx = VmCardSerialManager.listenForRx(5.seconds)
        if (!rx.isNullOrBlank()) {
            val spaced = VmCardFrameAnalyzer.formatSpaced(rx)
            return Result.success(
                buildString {
                    append(strings.settingsSerialReceived)
                    append(": ")
                    append(spaced)
                    append("\n\u2500\u2500 \u56de\u5305\u89e3\u6790 \u2500\u2500")
                    for (line in VmCardResponseParser.buildRxReport(rx)) {
                        append('\n')
                        append(line)
                    }
                },
            )
        }
        // No data is still a success, carrying the localized empty-listen text.
        return Result.success(strings.settingsRs232ListenEmpty)
    }

    suspend fun runTtlOpen(params: TtlTestParams): Result<String> {
        if (params.devicePath.isBlank()) {
            return Result.failure(IllegalArgumentException("\u8acb\u586b\u5beb\u4e32\u53e3\u8def\u5f91"))
        }
        // `fold` keeps the two outcomes apart and adds extra text to both the success message and
        // the error message.
        return TtlVendingSerialManager.open(params.devicePath, params.baudRate).fold(
            onSuccess = {
                Result.success(
                    "TTL \u4e32\u53e3\u5df2\u958b\u555f\uff1a${params.devicePath} @ ${params.baudRate}" +
                        "\n\u82e5\u4ecd\u7121\u56de\u5305\uff0c\u53ef\u6539\u8a66 /dev/ttyS4\u3001/dev/ttyS3",
                )
            },
            onFailure = { e ->
                Result.failure(
                    IllegalStateException(e.message + "\n\u53ef\u6539\u8a66\u4e32\u53e3\uff1a/dev/ttyS4\u3001/dev/ttyS3"),
                )
            },
        )
    }

    /**
     * Closes the TTL port held by the singleton manager, whatever its state.
     */
    suspend fun runTtlClose(): Result<String> {
        TtlVendingSerialManager.close()
        return Result.success("TTL 串口已關閉")
    }

    suspend fun runTtlSendHex(params: TtlSendHexParams): Result<String> {
        if (params.devicePath.isBlank()) return Result.failure(IllegalArgumentException("請填寫串口路徑"))
        if (params.hex.isBlank()) return Result.failure(IllegalArgumentException("請填寫或重建發送 HEX"))
        val strings = AppStrings.forLocale(AppLocale.fromCode(preferences.appLocaleCode))
        // Analyzed before sending, so warnings such as checksum issues are in the report even when
        // the board stays silent.
        val analysis = TtlVendingFrameAnalyzer.analyze(
            hexRaw = params.hex,
            strictChecksum = params.strictChecksum,
        )
        return TtlVendingSerialManager.sendRawHex(
            devicePath = params.devicePath,
            baudRate = params.baudRate,
            hex = params.hex,
            strictChecksum = params.strictChecksum,
        ).map { result ->
            buildString {
                append(TtlVendingResponseParser.describeStatus(result.status))
                append(" — ")
                append(result.message)
                if (analysis.summaryLines.isNotEmpty()) {
                    append("\n── 指令解析 ──")
                    analysis.summaryLines.forEach { append('\n'); append(it) }
                }
                if (analysis.warnings.isNotEmpty()) {
                    append("\n⚠ ")
                    append(analysis.warnings.joinToString("；"))
                }
                append('\n')
                append(strings.settingsSerialSent)
                append(": ")
                // The sent hex is re-spaced here instead of using the analyzer's form, unlike the
                // RS232 path.
                append(TtlVendingFrameAnalyzer.formatSpaced(result.sentHex))
                val rx = result.responseHex
                if (!rx.isNullOrBlank()) {
                    append('\n')
                    append(strings.settingsSerialReceived)
                    append(": ")
                    append(TtlVendingFrameAnalyzer.formatSpaced(rx))
                    append("\n── 回包解析 ──")
                    // Gets the sent frame as well, so the reply can be read against the command
                    // that caused it.
                    TtlVendingRxReport.buildFullReport(
                        sentHex = result.sentHex,
                        responseHex = rx,
                    ).forEach { line ->
                        append('\n')
                        append(line)
                    }
                } else {
                    append('\n')
                    append(strings.settingsTtlNoResponse)
                }
            }
        }
    }

    suspend fun runTtlListenRx(): Result<String> {
        // Requires a port opened by `runTtlOpen`.
        if (!TtlVendingSerialManager.isOpen()) {
            return Result.failure(IllegalStateException("請先開啟 TTL 串口"))
        }
        val strings = AppStrings.forLocale(AppLocale.fromCode(preferences.appLocaleCode))
        val rxHex = TtlVendingSerialManager.listenForRx(responseTimeout = 5.seconds)
        if (rxHex.isNullOrBlank()) {
            return Result.success(strings.settingsTtlListenEmpty)
        }
        val spaced = TtlVendingFrameAnalyzer.formatSpaced(rxHex)
        return Result.success(
            buildString {
                append(strings.settingsSerialReceived)
                append(": ")
                append(spaced)
                append("\n── 回包解析 ──")
                // Passes no sent frame, since a passive listen has no command to pair with.
                TtlVendingRxReport.buildFullReport(
                    sentHex = null,
                    responseHex = rxHex,
                ).forEach { line ->
                    append('\n')
                    append(line)
                }
            },
        )
    }

    fun idleTimeoutSeconds(): Int = preferences.idleTimeoutSeconds

    fun effectivePayBase(): String = preferences.effectivePayBase

    /**
     * Stores the stock at the time payment opens; `evaluatePaySessionAfterCatalog` later compares
     * new snapshots against it to detect the dispense.
     */
    fun startPaySession(item: CatalogItem) {
        _uiState.update {
            it.copy(
                paySession = PaySessionState(
                    cabinetNo = item.cabinetNo,
                    channel = item.channel,
                    stockAtOpen = item.stock,
                    stockUnlimited = item.stockUnlimited,
                ),
            )
        }
    }

    /**
     * Closing the session also stops order-paid notifications from changing its phase.
     */
    fun clearPaySession() {
        _uiState.update { it.copy(paySession = null) }
    }

    private fun handleMqttCatalogNotify(notify: CatalogMqttNotify?) {
        if (notify == null) return
        // TTL test notifications trigger a board dispense and return early, so they cause no
        // heartbeat or catalog refresh.
        if (notify.isTtlDispenseTest) {
            viewModelScope.launch {
                handleRemoteTtlDispense(notify)
            }
            return
        }
        if (notify.isOrderPaid) {
            // Without an open pay session the state is returned unchanged.
            _uiState.update { state ->
                val session = state.paySession ?: return@update state
                state.copy(
                    paySession = session.copy(
                        phase = when {
                            // Never moves backwards from ReadyPickup. Unlimited-stock items skip
                            // PaymentReceived, because a stock drop can never confirm them.
                            session.phase == PayFeedbackPhase.ReadyPickup -> PayFeedbackPhase.ReadyPickup
                            session.stockUnlimited -> PayFeedbackPhase.ReadyPickup
                            else -> PayFeedbackPhase.PaymentReceived
                        },
                    ),
                )
            }
        }
        // Each non-test notification also sends a heartbeat; its failure is ignored.
        viewModelScope.launch(Dispatchers.IO) {
            runCatching { repository.sendHeartbeat(mqttConnected = _uiState.value.mqttConnected) }
        }
        // Silent refresh, which returns at once while the catalog is inactive.
        refresh(showFullLoading = false)
    }

    // A drop in stock, or an item that had stock at open and is now sold out, means the item was dispensed.
    private fun evaluatePaySessionAfterCatalog(
        session: PaySessionState?,
        snapshot: CatalogSnapshot,
    ): PaySessionState? {
        // ReadyPickup is terminal here, and a session whose item is missing from the new snapshot
        // is left unchanged.
        if (session == null) return null
        if (session.phase == PayFeedbackPhase.ReadyPickup) return session
        val item = snapshot.items.firstOrNull {
            it.cabinetNo == session.cabinetNo && it.channel == session.channel
        } ?: return session
        // Example: opened with stock 5, new snapshot shows 4, so stockDecreased is true and the
        // phase becomes ReadyPickup.
        val stockDecreased = !session.stockUnlimited && item.stock < session.stockAtOpen
        // Catches a drop to zero, e.g. stock 1 at open and now out of stock, even when the stock
        // number itself compares oddly.
        val wasInStockAfterPay = !session.stockUnlimited && session.stockAtOpen > 0 && !item.inStock
        if (stockDecreased || wasInStockAfterPay) {
            return session.copy(phase = PayFeedbackPhase.ReadyPickup)
        }
        return session
    }

    /**
     * Exact, case-sensitive string match against the stored password.
     */
    fun verifySettingsPassword(input: String): Boolean =
        input == preferences.settingsAccessPassword

    private suspend fun handleRemoteTtlDispense(notify: CatalogMqttNotify) {
        // Mock-data mode ignores TTL dispense notifications without any reply.
        if (preferences.useMockData) {
            return
        }
        // Values missing from the command fall back to the locally stored TTL settings.
        val channel = notify.channel ?: preferences.ttlChannel.toIntOrNull()?.coerceAtLeast(1) ?: 1
        val dispenseMode = TtlVendingDispenseMode.fromStorageKey(notify.dispenseMode ?: preferences.ttlDispenseMode)
        val addressCode = notify.addressCode
            ?: preferences.ttlAddressCode.toIntOrNull()?.coerceAtLeast(0)
            ?: 0
        val triggerTimeSec = notify.triggerTimeSec
            ?: preferences.ttlTriggerTimeSec.toIntOrNull()?.coerceAtLeast(0)
            ?: 8
        val dropTimeSec = notify.dropTimeSec
            ?: preferences.ttlDropTimeSec.toIntOrNull()?.coerceAtLeast(0)
            ?: 0
        // A blank stored path falls back to the same default the settings form uses.
        val path = preferences.ttlDevicePath.ifBlank { "/dev/ttyS5" }
        // The stored baud is clamped into the preference limits before the port is opened.
        val baud = preferences.ttlBaudRate.coerceIn(DevicePreferences.MIN_SERIAL_BAUD, DevicePreferences.MAX_SERIAL_BAUD)
        // Allows 5 s beyond the trigger time, but never less than 15 s. Example: trigger 8 gives
        // 13 s, so 15 s is used; trigger 20 gives 25 s.
        val timeout = maxOf(15.seconds, (triggerTimeSec + 5).seconds)
        // The dispense result is not reported anywhere from this method.
        TtlVendingSerialManager.testDispense(
            devicePath = path,
            baudRate = baud,
            mode = dispenseMode,
            addressCode = addressCode,
            channel = channel,
            triggerTimeSec = triggerTimeSec,
            dropTimeSec = dropTimeSec,
            responseTimeout = timeout,
        )
    }

    /**
     * Replies to a ping through the dispense-result channel, with status ping_ok and message pong.
     */
    suspend fun handleRemoteAppPing(cmd: AppPingCmd) {
        Log.i(TAG, "MQTT ping received request_id=${cmd.requestId}")
        // Throttled: if a wake-up ran within the last 10 s, only the heartbeat below is sent.
        onUserInteractionWakeNetwork()
        // A failed heartbeat does not stop the reply.
        runCatching { repository.sendHeartbeat(online = true) }
        publishAppDispenseResult(
            requestId = cmd.requestId,
            ok = true,
            status = "ping_ok",
            message = "pong",
        )
    }

    /**
     * Settings are applied before the acknowledgment, so the reply follows the stored changes.
     */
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
            message = "applied",
        )
        // 下发设置后立即发送一次心跳
        runCatching { repository.sendHeartbeat(online = true) }
    }

    /**
     * Changes only the values that differ from stored ones. `changed` drives the UI tick, and
     * `presenceOrHeartbeatChanged` restarts the heartbeat loop.
     */
    private fun applyRemoteSettings(
        adminPassword: String?,
        showNavBar: Boolean?,
        presenceMode: String? = null,
        heartbeatIntervalSec: Int? = null,
        settingsRev: Long,
    ) {
        var changed = false
        var presenceOrHeartbeatChanged = false
        // A null or blank password never clears the stored one.
        if (!adminPassword.isNullOrBlank() && adminPassword != preferences.settingsAccessPassword) {
            preferences.settingsAccessPassword = adminPassword
            changed = true
        }
        if (showNavBar != null && showNavBar != preferences.showSystemNavigationBar) {
            preferences.showSystemNavigationBar = showNavBar
            changed = true
        }
        // The mode is normalized before comparing, so spellings that normalize to the stored value
        // count as no change.
        if (!presenceMode.isNullOrBlank()) {
            val normalized = DevicePreferences.normalizePresenceMode(presenceMode)
            if (normalized != preferences.presenceMode) {
                preferences.presenceMode = normalized
                changed = true
                presenceOrHeartbeatChanged = true
                Log.i(TAG, "Stored presence_mode=$normalized")
            }
        }
        // Zero or negative intervals are ignored; others are normalized by the preferences helper.
        if (heartbeatIntervalSec != null && heartbeatIntervalSec > 0) {
            val normalized = DevicePreferences.normalizeHeartbeatIntervalSec(heartbeatIntervalSec)
            if (normalized != preferences.heartbeatIntervalSec) {
                preferences.heartbeatIntervalSec = normalized
                changed = true
                presenceOrHeartbeatChanged = true
                Log.i(TAG, "Stored heartbeat_interval_sec=$normalized")
            }
        }
        // The revision only moves forward and is stored even when no value changed. It does not
        // set `changed` by itself.
        if (settingsRev > 0L && settingsRev >= preferences.settingsRev) {
            preferences.settingsRev = settingsRev
        }

        // Restarting makes the loop pick up the new mode and interval on its next pass.
        if (presenceOrHeartbeatChanged) {
            restartHeartbeat()
        }

        if (changed) {
            Log.i(
                TAG,
                "Applied remote settings rev=${preferences.settingsRev} nav=${preferences.showSystemNavigationBar} presence=${preferences.presenceMode} hb=${preferences.heartbeatIntervalSec}s",
            )
            // Bumping the tick lets the UI reload settings such as the navigation bar flag.
            _uiState.update { current ->
                current.copy(settingsSyncTick = current.settingsSyncTick + 1)
            }
        }
    }

/**
 * Runs one remote RS232 dispense per request id and reports the outcome. Mock mode replies with a
 * failure at once, without taking the mutex or recording the id.
 */
internal suspend fun handleRemoteAppRs232Dispense(cmd: AppDispenseCmd) {
        if (preferences.useMockData) {
            publishAppDispenseResult(cmd.requestId, false, "failed", "示範模式不執行出貨")
            return
        }

        remoteDispenseMutex.withLock {
            // A repeated request id is dropped silently, with no second result published.
            if (processedRequestIds.contains(cmd.requestId)) {
                Log.w(TAG, "MQTT cmd deduplicated: ${cmd.requestId}")
                return
            }
            processedRequestIds += cmd.requestId
            // Prevent unbounded growth
            if (processedRequestIds.size > 100) {
                val trimmed = processedRequestIds.toList().takeLast(50)
                processedRequestIds.clear()
                processedRequestIds.addAll(trimmed)
            }

            Log.i(TAG, "MQTT dispense start request_id=${cmd.requestId} Y=${cmd.row} X=${cmd.col}")

            try {
                // Port, baud and machine type come from stored settings; only row and column come
                // from the command.
                val port     = preferences.serialDevicePath.ifBlank { "/dev/ttyS1" }
                val baud     = preferences.serialBaudRate.coerceIn(DevicePreferences.MIN_SERIAL_BAUD, DevicePreferences.MAX_SERIAL_BAUD)
                val machine  = VmCardMachineType.fromStorageKey(preferences.vmCardMachineType)
                // Turn is fixed at 1 and the reply wait is 30 s, longer than the settings test
                // default.
                VmCardSerialManager.testDispense(
                    devicePath   = port,
                    baudRate     = baud,
                    machineType  = machine,
                    channelY     = cmd.row.toString(),
                    channelX     = cmd.col.toString(),
                    turn         = "1",
                    pedrailValue = preferences.vmCardPedrailValue,
                    responseTimeout = 30.seconds,
                ).onFailure { error ->
                    publishAppDispenseResult(cmd.requestId, false, "failed", error.message ?: error.toString())
                }.onSuccess { result ->
                    publishAppDispenseResult(
                        requestId        = cmd.requestId,
                        ok               = result.status == VmCardDispenseStatus.Success,
                        status           = when (result.status) {
                            VmCardDispenseStatus.Success    -> "success"
                            VmCardDispenseStatus.Failed     -> "failed"
                            VmCardDispenseStatus.NoResponse -> "no_response"
                            VmCardDispenseStatus.Unknown    -> "unknown"
                        },
                        message          = result.message,
                        sentHex          = result.sentHex,
                        rxHexSpaced      = result.responseHex,
                        currentRaw       = result.currentRaw,
                        currentAmp       = result.currentAmp,
                        echoRow          = result.echoRow,
                        echoCol          = result.echoCol,
                        zeroAmpRetried   = result.zeroAmpRetried,
                        a9Status         = result.a9Status,
                    )
                }
            } catch (e: CancellationException) {
                // Rethrown so that cancelling the scope is not reported as a failed dispense.
                throw e
            } catch (e: Exception) {
                Log.e(TAG, "MQTT dispense unexpected error request_id=${cmd.requestId}", e)
                // Any other unexpected error still produces a failed result, so the requester gets
                // a reply.
                publishAppDispenseResult(cmd.requestId, false, "failed", e.message ?: e.toString())
            }
        }
    }

    // 先以 MQTT 回報出貨結果，再以 HTTP 回報；HTTP 首次失敗時於背景每 3 秒重試，最多到第 10 次
    private suspend fun publishAppDispenseResult(
        requestId: String,
        ok: Boolean,
        status: String,
        message: String,
        sentHex: String? = null,
        rxHexSpaced: String? = null,
        currentRaw: Int? = null,
        currentAmp: String? = null,
        echoRow: Int? = null,
        echoCol: Int? = null,
        zeroAmpRetried: Boolean = false,
        a9Status: Int? = null,
    ) {
        // The trimmed device uid goes into both payloads; `ts` is in whole seconds since the
        // epoch.
        val device = preferences.deviceUid.trim()
        val ts = System.currentTimeMillis() / 1000
        val mqttPayload = JSONObject()
            .put("request_id", requestId)
            .put("device_uid", device)
            .put("ok", ok)
            .put("status", status)
            .put("message", message)
            .put("zero_amp_retried", zeroAmpRetried)
            .put("ts", ts)
        // Optional fields are added only when present, so absent data leaves the key out rather
        // than sending null.
        if (!sentHex.isNullOrBlank()) mqttPayload.put("sent_hex", sentHex)
        if (!rxHexSpaced.isNullOrBlank()) mqttPayload.put("rx_hex_spaced", rxHexSpaced)
        if (currentRaw != null) mqttPayload.put("current_raw", currentRaw)
        if (!currentAmp.isNullOrBlank()) mqttPayload.put("current_amp", currentAmp)
        if (echoRow != null) mqttPayload.put("echo_row", echoRow)
        if (echoCol != null) mqttPayload.put("echo_col", echoCol)
        if (a9Status != null) mqttPayload.put("a9_status", a9Status)

        val httpBody = ApiDispenseResultBody(
            requestId = requestId,
            deviceUid = device,
            ok = ok,
            status = status,
            message = message,
            sentHex = sentHex,
            rxHexSpaced = rxHexSpaced,
            currentRaw = currentRaw,
            currentAmp = currentAmp,
            echoRow = echoRow,
            echoCol = echoCol,
            zeroAmpRetried = zeroAmpRetried,
            a9Status = a9Status,
            ts = ts,
        )

        // MQTT publish waits at most 8 s on IO; a timeout or any throwable counts as not
        // delivered.
        val mqttOk = withContext(Dispatchers.IO) {
            try {
                mqttManager.publishDispenseResult(mqttPayload).get(8, TimeUnit.SECONDS)
            } catch (_: Throwable) {
                false
            }
        }
        if (!mqttOk) {
            Log.w(TAG, "MQTT dispense_result 未成功，改走 HTTP 備援 request_id=$requestId")
        }

        // HTTP is always attempted, whether or not MQTT succeeded.
        repository.reportDispenseResult(httpBody).fold(
            onSuccess = {
                Log.i(TAG, "HTTP dispense-result OK request_id=$requestId")
            },
            onFailure = { e ->
                Log.w(TAG, "HTTP dispense-result 首試失敗: ${e.message}")
                viewModelScope.launch {
                    var lastError: Throwable? = null
                    // Attempts 2 to 10, 3 s apart, so the last retry starts about 27 s after the
                    // first failure.
                    for (attempt in 2..10) {
                        delay(3_000)
                        val r = repository.reportDispenseResult(httpBody)
                        if (r.isSuccess) {
                            Log.i(TAG, "HTTP dispense-result OK request_id=$requestId attempt=$attempt")
                            lastError = null
                            break
                        }
                        lastError = r.exceptionOrNull()
                        Log.w(TAG, "HTTP dispense-result 失敗 attempt=$attempt: ${lastError?.message}")
                    }
                    if (lastError != null) {
                        Log.e(TAG, "HTTP dispense-result 徹底失敗 request_id=$requestId")
                    }
                }
            },
        )
    }

    /** 依目前設定重新連線 MQTT；示範模式或未設定時改為停止連線 */
    fun restartMqtt() {
        // Mock mode or missing MQTT config stops the client and marks MQTT as disconnected in the
        // UI.
        if (preferences.useMockData || !preferences.mqttConfigured()) {
            lastPresenceSyncedConnected = false
            viewModelScope.launch(Dispatchers.IO) { mqttManager.stop() }
            _uiState.update {
                it.copy(
                    mqttDetail = "未啟用／示範模式",
                    mqttConnected = false,
                )
            }
            return
        }
        // The UI shows disconnected until the connection callback reports otherwise.
        lastPresenceSyncedConnected = false
        _uiState.update {
            it.copy(
                mqttDetail = "連線中…",
                mqttConnected = false,
            )
        }
        val config = CatalogMqttManager.MqttConfig(
            brokerHost = preferences.effectiveMqttHost,
            brokerPort = preferences.effectiveMqttPort,
            username = preferences.effectiveMqttUsername,
            password = preferences.effectiveMqttPassword,
            deviceUid = preferences.deviceUid,
        )
        // Restart runs on IO because connecting may block; its outcome arrives through
        // `onConnectionChanged`.
        viewModelScope.launch(Dispatchers.IO) {
            mqttManager.restart(config)
        }
    }

    /**
     * Cancels any pending recovery first, so rapid network flaps run only the latest one.
     */
    internal fun onNetworkRestored() {
        networkRestoredJob?.cancel()
        networkRestoredJob = viewModelScope.launch(Dispatchers.IO) {
            // Waits 1.2 s and re-checks, so a brief reconnect that drops again does nothing.
            delay(1200)
            if (!_uiState.value.networkAvailable) return@launch
            Log.i(TAG, "network restored → soft recovery")
            // In mqtt presence mode the HTTP heartbeat is skipped here.
            if (preferences.presenceMode != "mqtt") {
                runCatching { repository.sendHeartbeat(true, _uiState.value.mqttConnected) }
            }
            if (!_uiState.value.mqttConnected && preferences.mqttConfigured() && !preferences.useMockData) {
                // Gives the MQTT client another 2 s to reconnect on its own before the restart
                // action runs on the main thread.
                delay(2000)
                if (!_uiState.value.mqttConnected && _uiState.value.networkAvailable) {
                    Log.w(TAG, "MQTT still offline after restore → restart")
                    withContext(Dispatchers.Main.immediate) { NetworkRestoredAction(this@CatalogViewModel).run() }
                }
            }
        }
    }

    private fun startPolling() {
        pollJob?.cancel()
        // The first check waits a full interval; a tick that falls during full-screen loading is
        // skipped, not delayed.
        pollJob = viewModelScope.launch {
            while (isActive) {
                delay(pollIntervalMs())
                if (_uiState.value.loading) continue
                refreshIfCatalogVersionChanged()
            }
        }
    }

    private fun refreshIfCatalogVersionChanged() {
        if (!catalogActive) return
        viewModelScope.launch {
            // Version 0 is used when neither the screen nor the cache holds a snapshot.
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
        // Does nothing while the catalog is inactive, so polling is not started outside the
        // catalog.
        if (catalogActive) startPolling()
    }

    private fun startHeartbeat() {
        // The old loop is cancelled before the guard, so switching to mock mode or a blank uid
        // stops heartbeats.
        heartbeatJob?.cancel()
        if (preferences.useMockData || preferences.deviceUid.isBlank()) return
        heartbeatJob = viewModelScope.launch(Dispatchers.IO) {
            // The mode and connection flag are read fresh on each pass, so changes apply from the
            // next beat.
            while (isActive) {
                val presenceMode = preferences.presenceMode
                val mqttConnected = _uiState.value.mqttConnected
                when (presenceMode) {
                    "mqtt" -> {
                        // mqtt mode sends no HTTP heartbeat, and refreshes MQTT presence only
                        // while connected.
                        if (mqttConnected) mqttManager.refreshPresenceOnline()
                    }

                    "dual" -> {
                        // dual mode sends the HTTP heartbeat only while MQTT is connected.
                        if (mqttConnected) {
                            repository.sendHeartbeat(
                                true,
                                true,
                            ).getOrNull()?.let { maybePullSettingsFromRev(it.settingsRev) }
                        }
                    }

                    else -> {
                        // Any other mode sends an HTTP heartbeat every pass, with the current MQTT
                        // flag.
                        repository.sendHeartbeat(
                            true,
                            mqttConnected,
                        ).getOrNull()?.let { maybePullSettingsFromRev(it.settingsRev) }
                    }
                }
                // Clamped into the preference limits before it is used as the sleep.
                val sec = preferences.heartbeatIntervalSec.coerceIn(
                    DevicePreferences.MIN_HEARTBEAT_INTERVAL_SEC,
                    DevicePreferences.MAX_HEARTBEAT_INTERVAL_SEC,
                )
                delay(sec * 1000L)
            }
        }
    }

    private suspend fun maybePullSettingsFromRev(serverRev: Long?) {
        // Pulls only for a positive server revision newer than the local one. Example: server 5
        // and local 4 pulls; server 4 does not.
        if (serverRev == null || serverRev <= 0 || serverRev <= preferences.settingsRev) return
        pullRemoteSettingsIfNeeded()
    }

    /** Подтянуть настройки с сервера, если их ревизия новее локальной. */
    private suspend fun pullRemoteSettingsIfNeeded() {
        // A failed fetch is ignored. The fetched revision is checked again, since it may differ
        // from the one in the heartbeat.
        val settings = repository.fetchDeviceSettings().getOrNull() ?: return
        val rev = settings.settingsRev ?: 0L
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
     * Picks the one-hour interval when MQTT is usable, otherwise 60 s.
     */
    private fun pollIntervalMs(): Long = if (preferences.mqttConfigured() && !preferences.useMockData) {
        POLL_INTERVAL_MQTT_MS
    } else {
        POLL_INTERVAL_FALLBACK_MS
    }

    /**
     * Cancels any pending offline report first, so a reconnect inside the grace period clears it.
     */
    fun syncMqttPresenceToBackend(connected: Boolean) {
        syncOfflineJob?.cancel()
        val mode = preferences.presenceMode
        if (connected) {
            viewModelScope.launch(Dispatchers.IO) {
                // On connect, the heartbeat response can also trigger a settings pull.
                val response = repository.sendHeartbeat(online = true, mqttConnected = true).getOrNull()
                if (response != null) {
                    maybePullSettingsFromRev(response.settingsRev)
                }
            }
            return
        }
        // In http mode, loss of MQTT is reported as online with MQTT down, never as offline.
        if (mode == "http") {
            viewModelScope.launch(Dispatchers.IO) {
                runCatching { repository.sendHeartbeat(online = true, mqttConnected = false) }
            }
            return
        }
        // Report offline after a grace period, retrying with a growing pause.
        syncOfflineJob = viewModelScope.launch(Dispatchers.IO) {
            delay(MQTT_OFFLINE_CLEAR_DELAY_MS)
            // Up to six attempts, with pauses of 400, 800 up to 2400 ms after each failure, about
            // 8.4 s in total.
            repeat(6) { attempt ->
                if (repository.sendHeartbeat(online = false, mqttConnected = false).isSuccess) {
                    return@launch
                }
                delay(400L * (attempt + 1))
            }
        }
    }

    /**
     * Only calls `startHeartbeat`, which cancels and restarts the loop.
     */
    private fun restartHeartbeat() {
        startHeartbeat()
    }

    /**
     * The jobs are cancelled first, so no heartbeat or poll runs during shutdown.
     */
    override fun onCleared() {
        pollJob?.cancel()
        heartbeatJob?.cancel()
        syncOfflineJob?.cancel()
        networkRestoredJob?.cancel()
        // Cleanup runs on a daemon thread so onCleared does not block.
        val offlineWrite = Thread(
            {
                try {
                    // Blocks only the helper thread; errors from the shutdown step are ignored so
                    // the stops below still run.
                    runBlocking(Dispatchers.IO) {
                        ViewModelShutdown(this@CatalogViewModel).run()
                    }
                } catch (e: Exception) {
                }
                // The MQTT client and the network observer are stopped after the shutdown step,
                // each with errors ignored.
                runCatching { mqttManager.stop() }
                runCatching { networkObserver.stop() }
            },
            "catalog-vm-clear",
        )
        // As a daemon thread it does not keep the process alive if the app exits first.
        offlineWrite.isDaemon = true
        offlineWrite.start()
        super.onCleared()
    }
}
