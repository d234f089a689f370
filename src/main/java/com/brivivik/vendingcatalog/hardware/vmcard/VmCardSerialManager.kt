/*
 * Sends dispense frames to a vending board over a serial port and turns the reply into a
 * VmCardDispenseResult. A hex frame is validated first, then the caller waits for a motor cooldown
 * slot. The frame is then either simulated through VirtualMcu or written to the port, with reply
 * bytes collected until the line goes quiet. The receive callback set up in open shares
 * serialPort, lastResponse, responseLog and lastRxActivityMs with the send path, and these are
 * guarded by lock. Each transmission clears those buffers first, so a parsed reply can only
 * contain bytes that arrived after its own frame was sent.
 */
package com.brivivik.vendingcatalog.hardware.vmcard

import android.os.SystemClock
import com.brivivik.vendingcatalog.hardware.serial.SerialPort
import java.util.concurrent.atomic.AtomicReference
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

object VmCardSerialManager {


    /**
     * Minimum gap, in SystemClock.elapsedRealtime milliseconds, between the moments two motor
     * commands claim their slot.
     */
    private const val MOTOR_COOLDOWN_MS = 3_000L

    /**
     * This is a separate monitor from lock, so callers waiting for a motor slot never block serial
     * sends or the receive callback.
     */
    private val motorGate = Any()

    /**
     * Zero means no motor command has been sent yet, so the first call claims its slot without
     * waiting.
     */
    @Volatile
    private var lastMotorTxAtMs: Long = 0L

    // Keeps consecutive motor commands at least MOTOR_COOLDOWN_MS apart.
    internal suspend fun awaitMotorSlot() {

        // Checking and claiming happen under one monitor, so two callers cannot both claim a slot.
        // Example: last claim at 10_000, now 11_200, elapsed 1_200, so the wait is 1_800. The
        // delay runs outside the monitor, and the loop then rechecks, because another caller may
        // have claimed the slot in the meantime.
        while (true) {
            val waitMs = synchronized(motorGate) {
                val now = SystemClock.elapsedRealtime()
                val elapsed = now - lastMotorTxAtMs
                if (lastMotorTxAtMs > 0L && elapsed < MOTOR_COOLDOWN_MS) {
                    MOTOR_COOLDOWN_MS - elapsed
                } else {
                    lastMotorTxAtMs = now
                    return
                }
            }

            delay(waitMs.coerceAtMost(MOTOR_COOLDOWN_MS))
        }
    }

    /**
     * Only open (on success) and closeLocked assign this, both while holding lock.
     */
    internal var serialPort: SerialPort? = null

    internal val lock = Any()

    /**
     * Holds the most recent received chunk as hex, while responseLog accumulates every chunk since
     * the last reset.
     */
    internal val lastResponse = AtomicReference<String?>(null)

    /**
     * Wall-clock time of the last received chunk, or 0 after a reset. waitForResponse measures
     * quiet time against System.currentTimeMillis, which is a different clock from the motor
     * cooldown.
     */
    @Volatile
    internal var lastRxActivityMs = 0L

    /**
     * A StringBuilder is not thread-safe, so every read, append and clear of it happens inside
     * synchronized(lock).
     */
    internal val responseLog = StringBuilder()

    /**
     * Pause before a zero-amp retry. Because it is longer than MOTOR_COOLDOWN_MS, the following
     * awaitMotorSlot normally returns at once.
     */
    internal val ZERO_AMP_RETRY_DELAY = 3500.milliseconds

    val isOpen: Boolean
        get() = synchronized(lock) {
            serialPort?.isOpened == true
        }

    /**
     * Any existing port is closed and all receive state is reset before connecting, so bytes from
     * an earlier session cannot leak into the new one.
     */
    suspend fun open(devicePath: String, baudRate: Int): Result<Unit> = withContext(Dispatchers.IO) {
        synchronized(lock) {
            closeLocked()
            lastResponse.set(null)
            responseLog.clear()
            lastRxActivityMs = 0L

            // Each received chunk is hex-encoded, stored as the latest chunk, timestamped, and
            // appended to the log under lock.
            val port = SerialPort { _, data, offset, length ->
                val line = VmCardHex.bytesToHex(data, offset, length)
                lastResponse.set(line)
                lastRxActivityMs = System.currentTimeMillis()
                synchronized(lock) { responseLog.append(line) }
                0
            }

            // An exception thrown by openPort becomes a failed Result whose message includes the
            // device path.
            val opened = try {
                port.openPort(devicePath.trim(), baudRate, 0)
            } catch (e: Exception) {
                return@withContext Result.failure(
                    IllegalStateException(
                        "無法開啟 $devicePath：${e.message ?: e.javaClass.simpleName}",
                    ),
                )
            }
            // A port that reports it did not open is still closed before the failure is returned.
            if (!opened) {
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
            synchronized(lock) { closeLocked() }
        }
    }

    suspend fun sendRawHex(
        devicePath: String,
        baudRate: Int,
        hex: String,
        strictChecksum: Boolean = false,
        responseTimeout: Duration = 8.seconds,
        autoRetryZeroAmp: Boolean = false,
    ): Result<VmCardDispenseResult> = withContext(Dispatchers.IO) {
        // Without strictChecksum, a frame only has to be sendable. With it, the frame must also
        // pass the analyzer's full checks. If the error list is empty, a fixed fallback message is
        // used.
        val analysis = VmCardFrameAnalyzer.analyze(hex, strictChecksum)
        if (!analysis.sendable) {
            return@withContext Result.failure(
                IllegalArgumentException(
                    analysis.errors.joinToString("\n").ifBlank { "指令格式無效" },
                ),
            )
        }
        if (strictChecksum && !analysis.ok) {
            return@withContext Result.failure(
                IllegalArgumentException(
                    analysis.errors.joinToString("\n").ifBlank { "CRC／長度檢查未通過" },
                ),
            )
        }

        // The slot is claimed before the simulated path as well, so virtual dispenses also keep
        // the cooldown.
        awaitMotorSlot()

        val bytes = VmCardHex.hexStringToBytes(analysis.hexNormalized)


        // The simulated reply still goes through the echo check, the same as a real one.
        if (VirtualMcu.enabled) {

            delay(280.milliseconds)
            val raw = VirtualMcu.simulateA9Dispense(analysis.hexNormalized, analysis.hexSpaced)
            return@withContext Result.success(annotateEchoMismatch(raw, bytes))
        }

        // The port is opened lazily. If it is already open, devicePath and baudRate are ignored.
        if (!isOpen) {
            open(devicePath, baudRate).getOrElse { return@withContext Result.failure(it) }
        }

        // The port is read under lock. The result is null if another caller closed it after the
        // isOpen check.
        val port = synchronized(lock) { serialPort }
            ?: return@withContext Result.failure(IllegalStateException("串口未開啟"))

        val firstAttempt = transmitOnce(port, bytes, analysis.hexSpaced, responseTimeout)
            .getOrElse { return@withContext Result.failure(it) }

        var attempt = annotateEchoMismatch(firstAttempt, bytes)

        // There is at most one retry. The first awaitMotorSlot claimed its slot before sending,
        // and at least 3_500 ms have passed since then, so the cooldown of 3_000 ms has expired
        // unless another caller claimed a slot in between.
        if (autoRetryZeroAmp && VmCardResponseParser.shouldRetryZeroAmp(attempt)) {
            delay(ZERO_AMP_RETRY_DELAY)
            awaitMotorSlot()

            val secondAttempt = transmitOnce(port, bytes, analysis.hexSpaced, responseTimeout)
                .getOrElse { return@withContext Result.failure(it) }

            attempt = annotateEchoMismatch(secondAttempt, bytes).copy(
                zeroAmpRetried = true,
            )

            // A retry that succeeds, or that still reads zero current, gets a note added to its
            // message. Any other outcome is left unchanged.
            attempt = if (attempt.status == VmCardDispenseStatus.Success) {
                attempt.copy(message = "${attempt.message}；首發 0A 已自動重試")
            } else if (attempt.currentRaw == 0) {
                attempt.copy(message = "${attempt.message}；已自動重試仍電流 0.0A")
            } else {
                attempt
            }
        }

        Result.success(attempt)
    }

    /**
     * Returns null when the port is closed, and also when nothing arrives before the timeout.
     */
    suspend fun listenForRx(responseTimeout: Duration = 5.seconds): String? = withContext(Dispatchers.IO) {
        if (!isOpen) return@withContext null
        synchronized(lock) {
            lastResponse.set(null)
            responseLog.clear()
            lastRxActivityMs = 0L
        }
        waitForResponse(responseTimeout)
        synchronized(lock) {
            responseLog.toString().ifBlank { lastResponse.get() }
        }
    }

    suspend fun testDispense(
        devicePath: String,
        baudRate: Int,
        machineType: VmCardMachineType,
        channelY: String,
        channelX: String,
        turn: String,
        pedrailValue: String,
        responseTimeout: Duration = 8.seconds,
        autoRetryZeroAmp: Boolean = false,
    ): Result<VmCardDispenseResult> = withContext(Dispatchers.IO) {
        val y = runCatching { VmCardHex.normalizeCoord(channelY) }.getOrElse { return@withContext Result.failure(it) }
        val x = runCatching { VmCardHex.normalizeCoord(channelX) }.getOrElse { return@withContext Result.failure(it) }
        // The springs flag is "01" only for SPRINGS, and the pedrail value is parsed only for
        // PEDRAIL. Any coordinate that fails normalization returns that failure without sending
        // anything.
        val spr = if (machineType == VmCardMachineType.SPRINGS) "01" else "00"
        val pedrail = if (machineType == VmCardMachineType.PEDRAIL) {
            runCatching { VmCardHex.normalizeCoord(pedrailValue) }.getOrElse { return@withContext Result.failure(it) }
        } else {
            "00"
        }
        val hex = VmCardCommand.buildDispenseCommand(machineType, y, x, spr, pedrail)
        sendRawHex(devicePath, baudRate, hex, responseTimeout = responseTimeout, autoRetryZeroAmp = autoRetryZeroAmp)
    }

    private suspend fun transmitOnce(
        port: SerialPort,
        frame: ByteArray,
        sentHexSpaced: String,
        responseTimeout: Duration,
    ): Result<VmCardDispenseResult> {
        // Clearing the buffers and sending happen in one locked block. Because the callback must
        // take the same lock to append, a chunk arriving just before the send cannot remain in the
        // log afterwards.
        val sent = synchronized(lock) {
            lastResponse.set(null)
            responseLog.clear()
            lastRxActivityMs = 0L
            port.send(frame)
        }
        if (!sent) {
            return Result.failure(IllegalStateException("串口發送失敗"))
        }

        waitForResponse(responseTimeout)
        val responseHex = synchronized(lock) {
            // An empty capture becomes null, so the parser sees it as no reply at all.
            responseLog.toString().ifBlank { lastResponse.get().orEmpty() }.ifBlank { null }
        }
        val receivedSpaced = responseHex?.let { VmCardFrameAnalyzer.formatSpaced(it) }
        val parsed = VmCardResponseParser.parse(responseHex)
        // When the reply cannot be parsed, a NoResponse result is built instead. Its message uses
        // whole seconds, so an 8-second timeout reads 8, and 1_500 ms would read 1.
        val result = parsed?.copy(
            sentHex = sentHexSpaced,
            responseHex = receivedSpaced,
        ) ?: VmCardDispenseResult(
            sentHex = sentHexSpaced,
            responseHex = receivedSpaced,
            status = VmCardDispenseStatus.NoResponse,
            message = "已發送 ${frame.size} 字節，${responseTimeout.inWholeSeconds} 秒內無回包",
        )
        return Result.success(result)
    }

    // For A9 dispense frames, fails the result when the board echoes a different row/column than was sent.
    internal fun annotateEchoMismatch(
        result: VmCardDispenseResult,
        txFrame: ByteArray,
    ): VmCardDispenseResult {
        // Frames shorter than 6 bytes, or whose fourth byte is not the 0xA9 command, are returned
        // unchanged.
        if (txFrame.size < 6) return result
        if (txFrame[3].toInt() and 0xFF != 0xA9) return result
        // Masking with 0xFF turns the signed byte into 0..255. Example: sent row 3, column 5,
        // echoed 3, 6, so the result becomes Failed.
        val sentRow = txFrame[4].toInt() and 0xFF
        val sentCol = txFrame[5].toInt() and 0xFF
        val echoRow = result.echoRow
        val echoCol = result.echoCol
        // When the reply carries no echoed coordinates, the comparison is skipped and the result
        // is returned unchanged.
        if (echoRow == null || echoCol == null) return result
        if (echoRow == sentRow && echoCol == sentCol) return result
        return result.copy(
            status = VmCardDispenseStatus.Failed,
            message = "回包座標與送出不符：送出 $sentRow,$sentCol，板子回顯 $echoRow,$echoCol（${result.message}）",
        )
    }

    // Returns once data has arrived and the line has been quiet for 350 ms, or when the timeout expires.
    private suspend fun waitForResponse(timeout: Duration): String? {
        // The buffers are polled every 50 ms. Once data exists, the method returns after 350 ms
        // pass with no new chunk. If chunks keep arriving until the deadline, whatever has been
        // collected by then is returned.
        val deadline = System.currentTimeMillis() + timeout.inWholeMilliseconds
        while (System.currentTimeMillis() < deadline) {
            val line = synchronized(lock) { responseLog.toString().ifBlank { lastResponse.get() } }
            if (!line.isNullOrBlank()) {
                val idle = System.currentTimeMillis() - lastRxActivityMs
                if (idle >= 350L) return line
            }
            delay(50.milliseconds)
        }
        return synchronized(lock) { responseLog.toString().ifBlank { lastResponse.get() } }
    }

    /**
     * Callers must hold lock, as open and close both do. After this runs, isOpen is false and all
     * receive state is reset.
     */
    internal fun closeLocked() {
        serialPort?.let { port ->
            if (port.isOpened) port.closePort()
        }
        serialPort = null
        lastResponse.set(null)
        responseLog.clear()
        lastRxActivityMs = 0L
    }
}
