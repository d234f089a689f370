/*
 * Manages one serial connection to a TTL dispense board and runs send-then-wait exchanges over it.
 * open installs a receive callback that appends each incoming chunk as hex to a shared log and
 * records when it arrived. sendRawHex and testDispense open the port on demand and clear that log
 * under the lock just before writing, so whatever is read afterwards belongs to that exchange.
 * They then poll the log until the line has been quiet for 350 ms or a deadline passes, and pass
 * the collected hex to the response parser. Reopening or closing discards the port and all
 * received data.
 */
package com.brivivik.vendingcatalog.hardware.ttlboard

import com.brivivik.vendingcatalog.hardware.serial.SerialPort
import com.brivivik.vendingcatalog.hardware.vmcard.VmCardHex
import java.util.concurrent.atomic.AtomicReference
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * TTL 出貨板串口管理（單實例，同一時間僅開一個埠）。
 */
object TtlVendingSerialManager {

    /**
     * Guards serialPort and responseLog, and groups reset-then-send steps. The receive callback
     * appends to responseLog under it too.
     */
    private val lock = Any()
    /**
     * Set only after openPort returned true, and reset to null only through closeLocked.
     */
    private var serialPort: SerialPort? = null
    /**
     * Holds only the most recent received chunk as hex; readers fall back to it when responseLog
     * is blank.
     */
    private val lastResponse = AtomicReference<String?>(null)
    /**
     * Every chunk received since the last clear, joined by single spaces; the first chunk gets no
     * leading space.
     */
    private val responseLog =
        StringBuilder()
    /**
     * Written on the receive thread and read by the wait loops without the lock, hence volatile;
     * the 350 ms quiet period is measured from it.
     */
    @Volatile
    private var lastRxActivityMs = 0L

    fun isOpen(): Boolean =
        synchronized(lock) { serialPort?.isOpened == true }

    fun peekReceivedHex(): String? =
        synchronized(lock) {
            // Removes all whitespace so the joined chunks read as one continuous hex string; uses
            // lastResponse only when the log is blank.
            responseLog.toString().replace(Regex("\\s"), "").ifBlank {
                lastResponse.get()
            }
        }

    suspend fun open(devicePath: String, baudRate: Int): Result<Unit> =
        withContext(Dispatchers.IO) {
            synchronized(lock) {
                // Closes any earlier port and drops its received data first, so at most one port
                // is ever held.
                closeLocked()
                lastResponse.set(null)
                val port = SerialPort { _, data, offset, length ->
                    val rx = VmCardHex.bytesToHex(data, offset, length)
                    lastResponse.set(rx)
                    lastRxActivityMs = System.currentTimeMillis()
                    // The callback runs on the port's receive thread, so the append takes the lock
                    // and cannot interleave with a send's clear or a reader's toString.
                    synchronized(lock) {
                        if (responseLog.isNotEmpty()) responseLog.append(' ')
                        responseLog.append(rx)
                    }
                    0
                }
                val opened = try {
                    // The path is trimmed; an exception here becomes a failure Result, and
                    // serialPort stays null because closeLocked already cleared it.
                    port.openPort(devicePath.trim(), baudRate, 0)
                } catch (e: Exception) {
                    return@withContext Result.failure(
                        IllegalStateException("無法開啟 $devicePath：${e.message ?: e.javaClass.simpleName}"),
                    )
                }
                if (!opened) {
                    // The port object is closed even though opening reported false, before the
                    // failure is returned.
                    port.closePort()
                    return@withContext Result.failure(
                        IllegalStateException("無法開啟 $devicePath（請確認埠號與權限）"),
                    )
                }
                serialPort = port
                Result.success(Unit)
            }
        }

    suspend fun close() {
        withContext(Dispatchers.IO) {
            synchronized(lock) {
                closeLocked()
            }
        }
    }

    /** 手動 Hex 測試發送（含格式分析） */
    suspend fun sendRawHex(
        devicePath: String,
        baudRate: Int,
        hex: String,
        strictChecksum: Boolean = false,
        responseTimeout: Duration = 10.seconds,
    ): Result<TtlVendingDispenseResult> =
        withContext(Dispatchers.IO) {
            // An unsendable frame fails with the analyzer's errors joined by newlines, or a
            // generic message if there are none.
            val analysis = TtlVendingFrameAnalyzer.analyze(hex, strictChecksum)
            if (!analysis.sendable) {
                return@withContext Result.failure(
                    IllegalArgumentException(
                        analysis.errors.joinToString("\n").ifBlank { "指令格式無效" },
                    ),
                )
            }
            val bytes = VmCardHex.hexStringToBytes(analysis.hexNormalized)
            // isOpen and open take the lock separately, so the port is read again below and a null
            // result becomes a failure.
            if (!isOpen()) {
                open(devicePath, baudRate).getOrElse { return@withContext Result.failure(it) }
            }
            val port = synchronized(lock) { serialPort }
                ?: return@withContext Result.failure(IllegalStateException("串口未開啟"))

            // Clearing both buffers and sending inside one lock section keeps a chunk that arrives
            // in between from being wiped or mixed with older data.
            val sent = synchronized(lock) {
                lastResponse.set(null)
                responseLog.clear()
                port.send(bytes)
            }
            if (!sent) {
                return@withContext Result.failure(IllegalStateException("串口發送失敗"))
            }
            // With trigger seconds in the frame, the wait is at least triggerSec+3 s; e.g.
            // triggerSec 10 with the 10 s default gives 13 s. A missing or zero value keeps
            // responseTimeout.
            val triggerSec = TtlVendingRxFrames.extractTriggerSecFromTx(bytes) ?: 0
            val waitTimeout =
                if (triggerSec > 0) {
                    responseTimeout.coerceAtLeast((triggerSec + 3).seconds)
                } else {
                    responseTimeout
                }
            val rx = waitForDispenseResponse(waitTimeout, triggerSec)
            // Parses the full joined log when it has data, rather than only the single returned
            // chunk.
            val rxForParse = synchronized(lock) { responseLog.toString().ifBlank { rx } }
            val parsed = TtlVendingResponseParser.parse(rxForParse)
            val sec = waitTimeout.inWholeSeconds
            val warnHint = buildWarningHint(analysis)
            val diagHint = buildDiagnosticHint(rxForParse)
            val fmt = rxForParse?.let { TtlVendingFrameAnalyzer.formatSpaced(it) }
            (
                parsed?.copy(message = parsed.message + warnHint + diagHint)?.copy(
                    sentHex = analysis.hexNormalized,
                    responseHex = fmt,
                ) ?: TtlVendingDispenseResult(
                    sentHex = analysis.hexNormalized,
                    responseHex = fmt,
                    status = TtlVendingDispenseStatus.NoResponse,
                    message = "已發送 ${bytes.size} 位元組，$sec 秒內無回包。$warnHint$diagHint",
                )
            ).let { Result.success(it) }
        }

    /** 僅監聽背板回傳（不主動發送） */
    suspend fun listenForRx(
        responseTimeout: Duration = 5.seconds,
    ): String? =
        withContext(Dispatchers.IO) {
            // Returns null at once, without waiting, when no port is open.
            if (!isOpen()) return@withContext null
            synchronized(lock) {
                lastResponse.set(null)
                responseLog.clear()
                // Zeroing the activity time keeps the earlier traffic's timestamp from shaping the
                // quiet check.
                lastRxActivityMs = 0L
            }
            waitForResponse(responseTimeout)
        }

    suspend fun testDispense(
        devicePath: String,
        baudRate: Int,
        mode: TtlVendingDispenseMode,
        addressCode: Int,
        channel: Int,
        triggerTimeSec: Int,
        dropTimeSec: Int,
        responseTimeout: Duration = 5.seconds,
    ): Result<TtlVendingDispenseResult> =
        withContext(Dispatchers.IO) {
            // Errors from building the command become a failure before the port is opened or
            // touched.
            val tx = runCatching {
                TtlVendingCommand.buildDispense(
                    mode = mode,
                    addressCode = addressCode,
                    channel = channel,
                    triggerTimeSec = triggerTimeSec,
                    dropTimeSec = dropTimeSec,
                )
            }.getOrElse { return@withContext Result.failure(it) }

            if (!isOpen()) {
                open(devicePath, baudRate).getOrElse { return@withContext Result.failure(it) }
            }
            val port = synchronized(lock) { serialPort }
                ?: return@withContext Result.failure(IllegalStateException("串口未開啟"))

            val txHex = TtlVendingCommand.toHex(tx)
            val sent = synchronized(lock) {
                lastResponse.set(null)
                responseLog.clear()
                port.send(tx)
            }
            if (!sent) {
                return@withContext Result.failure(IllegalStateException("串口發送失敗"))
            }

            // Uses only the plain quiet-period wait, with no extension based on the trigger time.
            val rx = waitForResponse(responseTimeout)
            val parsed = TtlVendingResponseParser.parse(rx)
            val sec = responseTimeout.inWholeSeconds
            (
                parsed?.copy(sentHex = txHex) ?: TtlVendingDispenseResult(
                    sentHex = txHex,
                    responseHex = null,
                    status = TtlVendingDispenseStatus.NoResponse,
                    message = "已發送，$sec 秒內無回包（若馬達已動作可能仍成功）",
                )
            ).let { Result.success(it) }
        }

    private fun buildDiagnosticHint(rxHex: String?): String {
        // With data present, a hint is given only when an ACK frame arrived but no spring-result
        // frame did; with no data, the wiring checklist is returned.
        if (!rxHex.isNullOrBlank()) {
            if (TtlVendingRxFrames.hasAckFrame(rxHex) && !TtlVendingRxFrames.hasSpringResultFrame(rxHex)) {
                return " 僅收到 F0：請等觸發秒數後看 0x60 結果；若仍無第二包，查 24V 與馬達線。"
            }
            return ""
        }
        return " 排查：①TX/RX 交叉+GND 共地 ②/dev/ttyS5 @115200 ③DIP 全 OFF=地址0 ④24V 主電必須接好（僅 TTL 不會驅動馬達）。"
    }

    private fun buildWarningHint(analysis: TtlVendingFrameAnalyzer.Analysis): String {
        if (analysis.warnings.isEmpty()) return ""
        return " 提示：${analysis.warnings.joinToString("；")}"
    }

    /**
     * Polls every 50 ms and returns as soon as data exists and nothing new has arrived for 350 ms;
     * e.g. a last chunk at 100 ms is returned at the first poll at or after 450 ms. At the
     * deadline it returns whatever was collected, or null.
     */
    private suspend fun waitForResponse(timeout: Duration): String? {
        val deadline = System.currentTimeMillis() + timeout.inWholeMilliseconds
        val quietMs = 350L
        while (System.currentTimeMillis() < deadline) {
            val rx = synchronized(lock) { responseLog.toString().ifBlank { lastResponse.get().orEmpty() } }
            if (rx.isNotBlank()) {
                val silent = System.currentTimeMillis() - lastRxActivityMs >= quietMs
                if (silent) return rx
            }
            delay(50.milliseconds)
        }
        return synchronized(lock) { responseLog.toString().ifBlank { lastResponse.get() } }
    }

    /** 發碼等結果：先收 F0 ACK，再等 0x60 出貨結果（僅收到 ACK 時至少等 triggerSec+2 秒） */
    private suspend fun waitForDispenseResponse(
        timeout: Duration,
        triggerSec: Int,
    ): String? {
        val deadline = System.currentTimeMillis() + timeout.inWholeMilliseconds
        val quietMs = 350L
        val sentAt = System.currentTimeMillis()
        while (System.currentTimeMillis() < deadline) {
            val rx = synchronized(lock) { responseLog.toString().ifBlank { lastResponse.get().orEmpty() } }
            if (rx.isNotBlank()) {
                val silent = System.currentTimeMillis() - lastRxActivityMs >= quietMs
                val elapsed = System.currentTimeMillis() - sentAt
                // Cases are tried in order. A result frame is returned once the line is quiet. An
                // ACK alone with triggerSec > 0 is held until triggerSec+2 s after sending; e.g.
                // triggerSec 5 means no return before 7000 ms. Any other data returns once quiet.
                // A result frame that is not yet quiet matches no case, so polling continues.
                when {
                    TtlVendingRxFrames.hasSpringResultFrame(rx) && silent -> return rx
                    TtlVendingRxFrames.hasAckFrame(rx) &&
                        triggerSec > 0 &&
                        elapsed >= (triggerSec + 2) * 1000L &&
                        silent
                    -> return rx
                    !TtlVendingRxFrames.hasSpringResultFrame(rx) &&
                        !(TtlVendingRxFrames.hasAckFrame(rx) && triggerSec > 0) &&
                        silent
                    -> return rx
                }
            }
            delay(50.milliseconds)
        }
        // When the deadline passes, the collected log or the last chunk is returned, or null if
        // nothing arrived.
        return synchronized(lock) { responseLog.toString().ifBlank { lastResponse.get() } }
    }

    /**
     * Callers must already hold the lock; the port is closed only if it reports open, and then
     * every received value is reset.
     */
    private fun closeLocked() {
        serialPort?.let { port ->
            if (port.isOpened) port.closePort()
        }
        serialPort = null
        lastResponse.set(null)
        responseLog.clear()
    }
}
