package com.brivivik.vendingcatalog.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.brivivik.vendingcatalog.data.AppUpdateRepository
import com.brivivik.vendingcatalog.data.CatalogItem
import com.brivivik.vendingcatalog.data.CatalogRepository
import com.brivivik.vendingcatalog.data.CatalogSnapshot
import com.brivivik.vendingcatalog.data.DevicePreferences
import com.brivivik.vendingcatalog.data.NetworkConnectivityObserver
import com.brivivik.vendingcatalog.hardware.ttlboard.TtlVendingFrameAnalyzer
import com.brivivik.vendingcatalog.hardware.ttlboard.TtlVendingResponseParser
import com.brivivik.vendingcatalog.hardware.ttlboard.TtlVendingRxReport
import com.brivivik.vendingcatalog.hardware.ttlboard.TtlVendingSerialManager
import com.brivivik.vendingcatalog.mqtt.CatalogMqttNotify
import com.brivivik.vendingcatalog.ui.i18n.AppLocale
import com.brivivik.vendingcatalog.ui.i18n.AppStrings
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class CatalogViewModel(
    private val repository: CatalogRepository,
    private val appUpdateRepository: AppUpdateRepository,
    private val networkObserver: NetworkConnectivityObserver,
    private val preferences: DevicePreferences,
) : ViewModel() {

    companion object {
        fun factory(
            repository: CatalogRepository,
            appUpdateRepository: AppUpdateRepository,
            preferences: DevicePreferences,
            networkObserver: NetworkConnectivityObserver,
        ): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                // Any other requested class throws IllegalArgumentException, and the unchecked
                // cast below relies on this check.
                require(modelClass.isAssignableFrom(CatalogViewModel::class.java))
                // The constructor takes networkObserver before preferences, the reverse of the
                // factory's parameter order.
                return CatalogViewModel(repository, appUpdateRepository, networkObserver, preferences) as T
            }
        }
    }

    private val _uiState = MutableStateFlow(CatalogUiState())

    suspend fun runTtlClose(): Result<String> {
        TtlVendingSerialManager.close()
        return Result.success("TTL 串口已關閉")
    }

    suspend fun runTtlSendHex(params: TtlSendHexParams): Result<String> {
        if (params.devicePath.isBlank()) return Result.failure(IllegalArgumentException("請填寫串口路徑"))
        if (params.hex.isBlank()) return Result.failure(IllegalArgumentException("請填寫或重建發送 HEX"))
        // The locale is read on every call, so a language change applies to the next send.
        val strings = AppStrings.forLocale(AppLocale.fromCode(preferences.appLocaleCode))
        // The analysis comes from the HEX as entered, before the send, so its summary and warnings
        // are appended whatever the board replies.
        val analysis = TtlVendingFrameAnalyzer.analyze(
            hex = params.hex,
            strictChecksum = params.strictChecksum,
        )
        // The map block runs only on a successful send. A failure is returned with its exception,
        // and the analysis is dropped.
        return TtlVendingSerialManager.sendRawHex(
            devicePath = params.devicePath,
            baudRate = params.baudRate,
            hexText = params.hex,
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
                append(TtlVendingFrameAnalyzer.formatSpaced(result.sentHex))
                val rx = result.responseHex
                // A null or blank reply gives the no-response line instead of a parsed report.
                if (!rx.isNullOrBlank()) {
                    append('\n')
                    append(strings.settingsSerialReceived)
                    append(": ")
                    append(TtlVendingFrameAnalyzer.formatSpaced(rx))
                    append("\n── 回包解析 ──")
                    // Passing the sent frame lets the report relate the reply to the command. The
                    // listen path passes null.
                    TtlVendingRxReport.buildFullReport(
                        sentHex = result.sentHex,
                        rxHex = rx,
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
        // Listening never opens the port itself. It needs a port left open by an earlier send.
        if (!TtlVendingSerialManager.isOpen()) {
            return Result.failure(IllegalStateException("請先開啟 TTL 串口"))
        }
        val strings = AppStrings.forLocale(AppLocale.fromCode(preferences.appLocaleCode))
        // Blocks this coroutine for up to five seconds waiting for incoming bytes.
        val rxHex = TtlVendingSerialManager.listenForRx(timeout = 5.seconds)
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
                TtlVendingRxReport.buildFullReport(
                    sentHex = null,
                    rxHex = rxHex,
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
     * The stock at open is the baseline that later catalog snapshots are compared against.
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

    fun clearPaySession() {
        _uiState.update { it.copy(paySession = null) }
    }

    private fun handleMqttCatalogNotify(notify: CatalogMqttNotify?) {
        if (notify == null) return
        // Dispense tests return early, so they send no heartbeat and trigger no catalog refresh.
        if (notify.isTtlDispenseTest) {
            viewModelScope.launch {
                handleRemoteTtlDispense(notify)
            }
            return
        }
        // A paid order without an open session leaves the state unchanged. ReadyPickup is never
        // downgraded, and unlimited stock goes straight to ReadyPickup because a stock drop can
        // never confirm it.
        if (notify.isOrderPaid) {
            _uiState.update { state ->
                val session = state.paySession ?: return@update state
                state.copy(
                    paySession = session.copy(
                        phase = when {
                            session.phase == PayFeedbackPhase.ReadyPickup -> PayFeedbackPhase.ReadyPickup
                            session.stockUnlimited -> PayFeedbackPhase.ReadyPickup
                            else -> PayFeedbackPhase.PaymentReceived
                        },
                    ),
                )
            }
        }
        // Heartbeat failures are swallowed. mqttConnected is read when the coroutine runs, not
        // when the notify arrives.
        viewModelScope.launch(Dispatchers.IO) {
            runCatching { repository.sendHeartbeat(includeDeviceDebug = true, mqttConnected = _uiState.value.mqttConnected) }
        }
        // The refresh runs for every notify that is not a dispense test, paid or not, and its
        // snapshot is what can move a session to ReadyPickup.
        refresh(showFullLoading = false)
    }

    // A drop in stock, or an item that had stock at open and is now sold out, means the item was dispensed.
    private fun evaluatePaySessionAfterCatalog(
        session: PaySessionState?,
        snapshot: CatalogSnapshot,
    ): PaySessionState? {
        if (session == null) return null
        if (session.phase == PayFeedbackPhase.ReadyPickup) return session
        // If the snapshot lacks the session's cabinet and channel, the session is kept as it was.
        val item = snapshot.items.firstOrNull {
            it.cabinetNo == session.cabinetNo && it.channel == session.channel
        } ?: return session
        // For example, stockAtOpen 3 and a catalog stock of 2 counts as dispensed. Unlimited items
        // are never judged by stock.
        val stockDecreased = !session.stockUnlimited && item.stock < session.stockAtOpen
        // A channel that was empty when the session opened (stockAtOpen 0) never triggers the
        // sold-out rule.
        val wasInStockAfterPay = !session.stockUnlimited && session.stockAtOpen > 0 && !item.inStock
        if (stockDecreased || wasInStockAfterPay) {
            return session.copy(phase = PayFeedbackPhase.ReadyPickup)
        }
        return session
    }

    fun verifySettingsPassword(input: String): Boolean =
        input == preferences.settingsAccessPassword
}
