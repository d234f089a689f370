package com.brivivik.vendingcatalog.ui

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.brivivik.vendingcatalog.data.ApiDispenseResultBody
import com.brivivik.vendingcatalog.data.AppUpdateRepository
import com.brivivik.vendingcatalog.data.CatalogRepository
import com.brivivik.vendingcatalog.data.DevicePreferences
import com.brivivik.vendingcatalog.data.NetworkConnectivityObserver
import com.brivivik.vendingcatalog.mqtt.CatalogMqttManager
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class CatalogViewModel(
    private val repository: CatalogRepository,
    private val appUpdateRepository: AppUpdateRepository,
    private val preferences: DevicePreferences,
    private val networkObserver: NetworkConnectivityObserver,
) : ViewModel() {
    private val mqttManager = CatalogMqttManager(preferences)
    private var lastPresenceSyncedConnected: Boolean? = null
    private val _uiState = MutableStateFlow(
        CatalogUiState(
            loading = true,
            error = preferences.consumeMqttWriteFeedback(),
            usingMock = preferences.useMockData,
            showMockBadge = preferences.isDebugMockMenuEnabled && preferences.useMockData,
        ),
    )

    companion object {
        fun factory(
            repository: CatalogRepository,
            appUpdateRepository: AppUpdateRepository,
            preferences: DevicePreferences,
            networkObserver: NetworkConnectivityObserver,
        ): ViewModelProvider.Factory =
        object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                if (modelClass.isAssignableFrom(CatalogViewModel::class.java)) {
                    return CatalogViewModel(repository, appUpdateRepository, preferences, networkObserver) as T
                }
                // Any other ViewModel class requested through this factory is rejected.
                throw IllegalArgumentException()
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
        val device = preferences.deviceUid.trim()
        // Both payloads share this one timestamp, in whole seconds, so the MQTT and HTTP copies
        // carry the same ts.
        val ts = System.currentTimeMillis() / 1000
        val mqttPayload = JSONObject()
            .put("request_id", requestId)
            .put("device_uid", device)
            .put("ok", ok)
            .put("status", status)
            .put("message", message)
            .put("zero_amp_retried", zeroAmpRetried)
            .put("ts", ts)
        // Optional fields are added only when present. Blank strings are left out of the MQTT
        // payload, but the HTTP body still receives them as given.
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

        // Any failure, including the 8-second wait timing out, counts as false. The HTTP report
        // below is sent whatever the MQTT result, so the server may receive the same request_id
        // over both channels.
        val mqttOk = withContext(Dispatchers.IO) {
            try {
                mqttManager.publishDispenseResult(mqttPayload).get(8, TimeUnit.SECONDS)
            } catch (_: Throwable) {
                false
            }
        }
        if (!mqttOk) {
            Log.w("CatalogVM", "MQTT dispense_result 未成功，改走 HTTP 備援 request_id=$requestId")
        }

        repository.reportDispenseResult(httpBody).fold(
            onSuccess = {
                Log.i("CatalogVM", "HTTP dispense-result OK request_id=$requestId")
            },
            onFailure = { e ->
                Log.w("CatalogVM", "HTTP dispense-result 首試失敗: ${e.message}")
                viewModelScope.launch {
                    // These retries run in viewModelScope without blocking the caller, and they
                    // stop if the ViewModel is cleared. Attempts 2 through 10 make nine retries 3
                    // seconds apart, so the last one starts about 27 seconds after the first
                    // failure.
                    var post: Throwable? = null
                    for (attempt in 2..10) {
                        delay(3_000)
                        val r = repository.reportDispenseResult(httpBody)
                        if (r.isSuccess) {
                            Log.i("CatalogVM", "HTTP dispense-result OK request_id=$requestId attempt=$attempt")
                            // Clearing the error here keeps a late success from being logged as a
                            // complete failure.
                            post = null
                            break
                        }
                        post = r.exceptionOrNull()
                        Log.w("CatalogVM", "HTTP dispense-result 失敗 attempt=$attempt: ${post?.message}")
                    }
                    if (post != null) {
                        Log.e("CatalogVM", "HTTP dispense-result 徹底失敗 request_id=$requestId")
                    }
                }
            },
        )
    }

    /** 依目前設定重新連線 MQTT；示範模式或未設定時改為停止連線 */
    fun restartMqtt() {
        if (preferences.useMockData || !preferences.mqttConfigured()) {
            // Reset on both stop and restart, so it is false until a connection state is synced
            // again.
            lastPresenceSyncedConnected = false
            // Stopping runs on IO while the UI state changes at once, so the status can read
            // stopped before the disconnect finishes.
            viewModelScope.launch(Dispatchers.IO) { mqttManager.stop() }
            _uiState.update {
                it.copy(
                    mqttStatus = "未啟用／示範模式",
                    mqttConnected = false,
                )
            }
            return
        }
        lastPresenceSyncedConnected = false
        _uiState.update {
            it.copy(
                mqttStatus = "連線中…",
                mqttConnected = false,
            )
        }
        val config = CatalogMqttManager.MqttConfig(
            host = preferences.effectiveMqttHost,
            port = preferences.effectiveMqttPort,
            username = preferences.effectiveMqttUsername,
            password = preferences.effectiveMqttPassword,
            deviceUid = preferences.deviceUid,
        )
        // The UI already shows "connecting"; the actual connected status is not set by this
        // method.
        viewModelScope.launch(Dispatchers.IO) {
            mqttManager.restart(config)
        }
    }

}
