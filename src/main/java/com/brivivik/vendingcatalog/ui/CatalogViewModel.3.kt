package com.brivivik.vendingcatalog.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.brivivik.vendingcatalog.data.AppUpdateRepository
import com.brivivik.vendingcatalog.data.CatalogRepository
import com.brivivik.vendingcatalog.data.DevicePreferences
import com.brivivik.vendingcatalog.data.NetworkConnectivityObserver
import com.brivivik.vendingcatalog.hardware.ttlboard.TtlVendingSerialManager
import com.brivivik.vendingcatalog.hardware.vmcard.VmCardFrameAnalyzer
import com.brivivik.vendingcatalog.hardware.vmcard.VmCardResponseParser
import com.brivivik.vendingcatalog.hardware.vmcard.VmCardSerialManager
import com.brivivik.vendingcatalog.ui.i18n.AppLocale
import com.brivivik.vendingcatalog.ui.i18n.AppStrings
import kotlin.time.Duration.Companion.seconds

class CatalogViewModel(
    val repository: CatalogRepository,
    private val appUpdateRepository: AppUpdateRepository,
    private val preferences: DevicePreferences,
    private val networkObserver: NetworkConnectivityObserver,
) : ViewModel() {

    /**
     * The factory ignores modelClass and always builds a CatalogViewModel, so the unchecked cast
     * holds only when that class is the one requested.
     */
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

    suspend fun runSerialOpen(params: SerialTestParams): Result<String> {
        // A blank path is rejected before the serial manager is touched.
        if (params.devicePath.isBlank()) {
            return Result.failure(IllegalArgumentException("\u8acb\u586b\u5beb\u4e32\u53e3\u8def\u5f91"))
        }
        return VmCardSerialManager.open(params.devicePath, params.baudRate)
            .map { "\u4e32\u53e3\u5df2\u958b\u555f\uff1a${params.devicePath} @ ${params.baudRate}" }
    }

    suspend fun runSerialClose(): Result<String> {
        // The outcome of close is not inspected, so this always reports success.
        VmCardSerialManager.close()
        return Result.success("\u4e32\u53e3\u5df2\u95dc\u9589")
    }

    suspend fun runSerialDispenseTest(params: SerialTestParams): Result<String> {
        if (params.devicePath.isBlank()) {
            return Result.failure(IllegalArgumentException("\u8acb\u586b\u5beb\u4e32\u53e3\u8def\u5f91"))
        }
        // Strings are resolved on every call, so a locale change applies to the next report
        // without rebuilding the ViewModel.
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
                append(VmCardResponseParser.describeStatus(result.status))
                append(" \u2014 ")
                append(result.message)
                append('\n')
                append(strings.settingsSerialSent)
                append(": ")
                append(result.sentHex)
                val responseHex = result.responseHex
                // The received section and the rx breakdown appear only for a non-blank reply.
                // Otherwise a single no-response line ends the report.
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

    suspend fun runSerialSendHex(params: SerialSendHexParams): Result<String> {
        if (params.devicePath.isBlank()) {
            return Result.failure(IllegalArgumentException("\u8acb\u586b\u5beb\u4e32\u53e3\u8def\u5f91"))
        }
        // Path is checked before hex, so a request with both blank reports the path error.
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
                // If the manager reports no sent bytes, the analyzer's spaced form of the input is
                // shown instead.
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

    /**
     * This never opens the port itself, so it fails fast instead of waiting on a closed one.
     */
    suspend fun runSerialListenRx(): Result<String> {
        if (!VmCardSerialManager.isOpen()) {
            return Result.failure(IllegalStateException("\u8acb\u5148\u958b\u555f RS232 \u4e32\u53e3"))
        }
        val strings = AppStrings.forLocale(AppLocale.fromCode(preferences.appLocaleCode))
        // Blocks for up to 5 seconds. A null or blank result still counts as success and reports
        // the "listen empty" text.
        val rx = VmCardSerialManager.listenForRx(5.seconds)
        if (!rx.isNullOrBlank()) {
            val spaced = VmCardFrameAnalyzer.formatSpaced(rx)
            return Result.success(
                buildString {
                    append(strings.settingsSerialReceived)
                    append(": ")
                    append(spaced)
                    append("\n\u2500\u2500 \u56de\u5305\u89e3\u6790 \u2500\u2500")
                    // The parser gets the raw rx, while the spaced form is only for display.
                    for (line in VmCardResponseParser.buildRxReport(rx)) {
                        append('\n')
                        append(line)
                    }
                },
            )
        }
        return Result.success(strings.settingsRs232ListenEmpty)
    }

    suspend fun runTtlOpen(params: TtlTestParams): Result<String> {
        if (params.devicePath.isBlank()) {
            return Result.failure(IllegalArgumentException("\u8acb\u586b\u5beb\u4e32\u53e3\u8def\u5f91"))
        }
        // fold lets both outcomes carry the same hint with alternative device paths. On failure,
        // only the message of the original exception is kept, wrapped in an IllegalStateException.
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
}
