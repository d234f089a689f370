package com.brivivik.vendingcatalog.ui

import android.content.Context
import android.os.Build
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.brivivik.vendingcatalog.data.AppUpdateRepository
import com.brivivik.vendingcatalog.data.CatalogRepository
import com.brivivik.vendingcatalog.data.DevicePreferences
import com.brivivik.vendingcatalog.data.NetworkConnectivityObserver
import com.brivivik.vendingcatalog.hardware.ttlboard.TtlVendingDispenseMode
import com.brivivik.vendingcatalog.hardware.vmcard.VirtualMcu
import com.brivivik.vendingcatalog.hardware.vmcard.VmCardMachineType
import com.brivivik.vendingcatalog.update.AppUpdateInstaller
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import java.io.File

class CatalogViewModel(
    private val repository: CatalogRepository,
    private val appUpdateRepository: AppUpdateRepository,
    private val preferences: DevicePreferences,
    private val networkObserver: NetworkConnectivityObserver,
) : ViewModel() {
    private var catalogActive = false

    private val _uiState = MutableStateFlow(CatalogUiState())

    companion object {
        fun factory(
            repository: CatalogRepository,
            appUpdateRepository: AppUpdateRepository,
            preferences: DevicePreferences,
            networkObserver: NetworkConnectivityObserver,
        ): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                CatalogViewModel(repository, appUpdateRepository, preferences, networkObserver) as T
        }
    }

    /** 查目錄、必要時下載並呼叫安裝器。 */
    suspend fun runAppUpdate(context: Context): Result<String> {
        if (!AppUpdateInstaller.canInstallPackages(context)) {
            return Result.failure(
                IllegalStateException("請先允許此 App「安裝未知應用」，再按一次系統更新"),
            )
        }
        val info = appUpdateRepository.fetchUpdateInfo().getOrElse { e -> return Result.failure(e) }
        val latestLabel = info.versionName.ifBlank { info.versionCode.toString() }
        val notes = info.notes.takeIf { it.isNotBlank() }?.let { "\n$it" }.orEmpty()
        // 本機建置版本
        val buildCode = 80
        val buildName = "1.0.80"
        if (info.versionCode > 0 && info.versionCode <= buildCode) {
            return Result.success("已是最新版本（本機 $buildName / $buildCode；目錄 v$latestLabel / ${info.versionCode}）$notes")
        }
        val apkFile = File(context.cacheDir, "apk/vending-update.apk")
        appUpdateRepository.downloadApk(info.downloadUrl, apkFile).onFailure { e ->
            return Result.failure(e)
        }
        val pi = context.packageManager.getPackageArchiveInfo(apkFile.absolutePath, 0)
            ?: return Result.failure(IllegalStateException("無法讀取下載的 APK（檔案可能損壞）"))
        if (pi.packageName != context.packageName) {
            return Result.failure(IllegalStateException("APK 套件名稱不符（${pi.packageName}）"))
        }
        val downloadedCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            pi.longVersionCode.toInt()
        } else {
            @Suppress("DEPRECATION")
            pi.versionCode
        }
        val downloadedName = pi.versionName.orEmpty()
            .ifBlank { info.versionName.ifBlank { downloadedCode.toString() } }
        if (downloadedCode <= buildCode) {
            return Result.success("已是最新版本（$buildName / code $buildCode）$notes")
        }
        return try {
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
        if (!AppUpdateInstaller.canInstallPackages(context)) {
            return Result.failure(
                IllegalStateException("請先允許此 App「安裝未知應用」，再按一次 Support Download"),
            )
        }
        val latest = appUpdateRepository.fetchRemoteAgentLatest().getOrElse { e -> return Result.failure(e) }
        val latestLabel = "v${latest.versionName.ifBlank { latest.versionCode.toString() }}"
        val localCode = installedPackageVersionCode(context, "com.brivivik.remoteagent")
        if (localCode != null && latest.versionCode > 0 && localCode >= latest.versionCode) {
            return Result.success("Remote Agent 已是最新（$latestLabel / code ${latest.versionCode}）")
        }
        val apkFile = File(context.cacheDir, "apk/remote-agent-update.apk")
        appUpdateRepository.downloadApk(latest.apkUrl, apkFile).onFailure { e -> return Result.failure(e) }
        val pi = context.packageManager.getPackageArchiveInfo(apkFile.absolutePath, 0)
            ?: return Result.failure(IllegalStateException("無法讀取下載的 APK（檔案可能損壞）"))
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
        val dlName = pi.versionName?.ifBlank { dlCode.toString() } ?: dlCode.toString()
        return try {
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

    fun saveSettings(form: SettingsFormState) {
        val devicePathChanged = form.deviceUid.trim() != preferences.getDeviceUid()
        preferences.setDeviceUid(form.deviceUid)
        preferences.setApiBaseUrl(form.apiBase)
        preferences.setPayBaseUrl(form.payBase)
        preferences.setDeviceToken(form.deviceToken)
        preferences.setUseMockData(form.useMock)
        preferences.setIdleTimeoutSeconds(form.idleTimeoutSeconds)
        preferences.setDeviceDisplayName(form.deviceDisplayName)
        preferences.setShowSystemNavigationBar(form.showSystemNavigationBar)
        preferences.setSerialDevicePath(form.serialDevicePath)
        preferences.setSerialBaudRate(form.serialBaudRate)
        preferences.setVmCardMachineType(form.vmCardMachineType.storageKey)
        preferences.setVmCardChannelY(form.vmCardChannelY)
        preferences.setVmCardChannelX(form.vmCardChannelX)
        preferences.setVmCardTurn(form.vmCardTurn)
        preferences.setVmCardPedrailValue(form.vmCardPedrailValue)
        preferences.setTtlDevicePath(form.ttlDevicePath)
        preferences.setTtlBaudRate(form.ttlBaudRate)
        preferences.setTtlDispenseMode(form.ttlDispenseMode.storageKey)
        preferences.setTtlAddressCode(form.ttlAddressCode)
        preferences.setTtlChannel(form.ttlChannel)
        preferences.setTtlTriggerTimeSec(form.ttlTriggerTimeSec)
        preferences.setTtlDropTimeSec(form.ttlDropTimeSec)
        preferences.setVirtualMcuEnabled(form.virtualMcuEnabled)
        preferences.setVirtualMcuScenario(form.virtualMcuScenario.name)
        preferences.setWifiSsid(form.wifiSsid)
        preferences.setWifiPassword(form.wifiPassword)
        preferences.setWifiPwdType(form.wifiPwdType)
        VirtualMcu.applyFromPrefs(form.virtualMcuEnabled, form.virtualMcuScenario.name)
        if (form.newSettingsPassword.isNotBlank()) {
            preferences.setSettingsAccessPassword(form.newSettingsPassword)
        }
        if (devicePathChanged) {
            repository.clearCache()
        }
        // 第 3、4 個狀態欄位重設為 null，並遞增設定同步計數
        _uiState.update {
            it.copy(it.component1(), it.component2(), null, null, settingsSyncTick = it.settingsSyncTick + 1)
        }
        restartMqtt()
        if (catalogActive) {
            restartPolling()
            refresh(showFullLoading = true)
        }
        restartHeartbeat()
    }

    fun settingsSnapshot(): SettingsFormState = SettingsFormState(
        deviceUid = preferences.getDeviceUid(),
        apiBase = preferences.getEffectiveApiBase(),
        payBase = preferences.getEffectivePayBase(),
        deviceToken = preferences.getDeviceToken(),
        useMock = preferences.getUseMockData(),
        idleTimeoutSeconds = preferences.getIdleTimeoutSeconds(),
        deviceDisplayName = preferences.getDeviceDisplayName(),
        showSystemNavigationBar = preferences.getShowSystemNavigationBar(),
        serialDevicePath = preferences.getSerialDevicePath(),
        serialBaudRate = preferences.getSerialBaudRate(),
        vmCardMachineType = VmCardMachineType.fromStorageKey(preferences.getVmCardMachineType()),
        vmCardChannelY = preferences.getVmCardChannelY(),
        vmCardChannelX = preferences.getVmCardChannelX(),
        vmCardTurn = preferences.getVmCardTurn(),
        vmCardPedrailValue = preferences.getVmCardPedrailValue(),
        ttlDevicePath = preferences.getTtlDevicePath(),
        ttlBaudRate = preferences.getTtlBaudRate(),
        ttlDispenseMode = TtlVendingDispenseMode.fromStorageKey(preferences.getTtlDispenseMode()),
        ttlAddressCode = preferences.getTtlAddressCode(),
        ttlChannel = preferences.getTtlChannel(),
        ttlTriggerTimeSec = preferences.getTtlTriggerTimeSec(),
        ttlDropTimeSec = preferences.getTtlDropTimeSec(),
        virtualMcuEnabled = preferences.getVirtualMcuEnabled(),
        virtualMcuScenario = VirtualMcu.Scenario.fromStorageKey(preferences.getVirtualMcuScenario()),
        wifiSsid = preferences.getWifiSsid(),
        wifiPassword = preferences.getWifiPassword(),
        wifiPwdType = preferences.getWifiPwdType(),
    )
}
