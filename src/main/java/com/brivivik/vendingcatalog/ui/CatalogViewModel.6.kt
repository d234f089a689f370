package com.brivivik.vendingcatalog.ui

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.brivivik.vendingcatalog.data.AppUpdateRepository
import com.brivivik.vendingcatalog.data.CatalogRepository
import com.brivivik.vendingcatalog.data.DevicePreferences
import com.brivivik.vendingcatalog.data.NetworkConnectivityObserver
import com.brivivik.vendingcatalog.hardware.vmcard.VmCardDispenseStatus
import com.brivivik.vendingcatalog.hardware.vmcard.VmCardMachineType
import com.brivivik.vendingcatalog.hardware.vmcard.VmCardSerialManager
import com.brivivik.vendingcatalog.mqtt.AppDispenseCmd
import java.util.concurrent.CancellationException
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class CatalogViewModel(
    private val repository: CatalogRepository,
    private val appUpdateRepository: AppUpdateRepository,
    private val preferences: DevicePreferences,
    private val networkObserver: NetworkConnectivityObserver,
) : ViewModel() {

    private val processedRequestIds = java.util.Collections.synchronizedSet(linkedSetOf<String>())
    private val remoteDispenseMutex = Mutex()

    companion object {
        fun factory(
            repository: CatalogRepository,
            appUpdateRepository: AppUpdateRepository,
            preferences: DevicePreferences,
            networkObserver: NetworkConnectivityObserver,
        ): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            // This factory always builds a CatalogViewModel, whatever modelClass is passed.
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                CatalogViewModel(repository, appUpdateRepository, preferences, networkObserver) as T
        }
    }

internal suspend fun handleRemoteAppRs232Dispense(cmd: AppDispenseCmd) {
        // Demo mode returns before deduplication, so repeated IDs each get their own failed
        // result.
        if (preferences.useMockData) {
            publishAppDispenseResult(cmd.requestId, false, "failed", "示範模式不執行出貨")
            return
        }

        // The lock makes each duplicate check and each serial dispense run one at a time, so a
        // repeat arriving mid-dispense waits and is then dropped.
        remoteDispenseMutex.withLock {
            if (processedRequestIds.contains(cmd.requestId)) {
                android.util.Log.w("CatalogVM", "MQTT cmd deduplicated: ${cmd.requestId}")
                return
            }
            // The ID is recorded before dispensing, so a request that fails is never rerun under
            // the same ID.
            processedRequestIds += cmd.requestId
            // Prevent unbounded growth
            if (processedRequestIds.size > 100) {
                // The set keeps insertion order, so at 101 entries this keeps the 50 newest; an
                // older ID would be dispensed again.
                val trimmed = processedRequestIds.toList().takeLast(50)
                processedRequestIds.clear()
                processedRequestIds.addAll(trimmed)
            }

            android.util.Log.i("CatalogVM", "MQTT dispense start request_id=${cmd.requestId} Y=${cmd.row} X=${cmd.col}")

            try {
                // A blank path falls back to the default port. Baud is clamped, e.g. 0 becomes
                // 1200 and 230400 becomes 115200.
                val port     = preferences.serialDevicePath.ifBlank { "/dev/ttyS1" }
                val baud     = preferences.serialBaudRate.coerceIn(1200, 115200)
                val machine  = VmCardMachineType.fromStorageKey(preferences.vmCardMachineType)
                VmCardSerialManager.testDispense(
                    devicePath   = port,
                    baudRate     = baud,
                    machineType  = machine,
                    row          = cmd.row.toString(),
                    col          = cmd.col.toString(),
                    qty          = "1",
                    pedrailValue = preferences.vmCardPedrailValue,
                    timeout      = 30.seconds,
                    verifyA8     = false,
                ).onFailure { error ->
                    publishAppDispenseResult(cmd.requestId, false, "failed", error.message ?: error.toString())
                }.onSuccess { result ->
                    publishAppDispenseResult(
                        requestId        = cmd.requestId,
                        success          = result.status == VmCardDispenseStatus.Success,
                        status           = when (result.status) {
                            // These strings are the published status values; success is true only
                            // for Success.
                            VmCardDispenseStatus.Success    -> "success"
                            VmCardDispenseStatus.Failed     -> "failed"
                            VmCardDispenseStatus.NoResponse -> "no_response"
                            VmCardDispenseStatus.Unknown    -> "unknown"
                        },
                        message          = result.message,
                        sentHex          = result.sentHex,
                        responseHex      = result.responseHex,
                        currentRaw       = result.currentRaw,
                        currentAmp       = result.currentAmp,
                        echoRow          = result.echoRow,
                        echoCol          = result.echoCol,
                        zeroAmpRetried   = result.zeroAmpRetried,
                        a9Status         = result.a9Status,
                    )
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the catch below doesn't report it as a failed
                // dispense; no result is published.
                throw e
            } catch (e: Exception) {
                Log.e("CatalogVM", "MQTT dispense unexpected error request_id=${cmd.requestId}", e)
                publishAppDispenseResult(cmd.requestId, false, "failed", e.message ?: e.toString())
            }
        }
    }

}
