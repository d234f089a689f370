/*
 * Simulates a VMCard control board. simulateA9Dispense reads row, column and count from an A9
 * command and takes a status and current byte from the selected scenario. It then builds a reply
 * frame with CRC and parses it with VmCardResponseParser, so callers get the same result type as
 * from hardware. Each call adds a LaneFeedback entry to the feedback flow, and clearFeedback
 * empties that log and restarts the Alternate sequence.
 */
package com.brivivik.vendingcatalog.hardware.vmcard

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * 軟體模擬 VMCard 控制板：收到 A9 出貨指令後產生合成回包。
 */
object VirtualMcu {

    enum class Scenario {
        SuccessA1,
        SuccessA3WithCurrent,
        FailZeroAmp,
        FailA2,
        Alternate;

        companion object {
            /**
             * The key is trimmed and matched against scenario names ignoring case. A null, blank
             * or unknown key falls back to SuccessA1, while " alternate " gives Alternate.
             */
            fun fromStorageKey(key: String?): Scenario = entries.find {
                it.name.equals(key?.trim(), ignoreCase = true)
            } ?: SuccessA1
        }
    }

    @Volatile
    var enabled: Boolean = false

    @Volatile
    var scenario: Scenario = Scenario.SuccessA1

    fun applyFromPrefs(enabled: Boolean, scenarioKey: String?) {
        this.enabled = enabled
        scenario = Scenario.fromStorageKey(scenarioKey)
    }

    data class LaneFeedback(
        val timeLabel: String,
        val row: Int,
        val col: Int,
        val turns: Int,
        val statusByte: Int,
        /** 回包中的電流位元組 */
        val currentRaw: Int,
        val accepted: Boolean,
        val message: String,
        val txHex: String,
        val rxHex: String,
    )

    private val _feedback = MutableStateFlow<List<LaneFeedback>>(emptyList())
    val feedback: StateFlow<List<LaneFeedback>> = _feedback.asStateFlow()

    fun clearFeedback() {
        _feedback.value = emptyList()
        /**
         * Resetting the counter makes the next Alternate dispense start again with the A1 reply.
         */
        alternateCounter = 0
    }

    private var alternateCounter = 0

    private val timeFmt = SimpleDateFormat("HH:mm:ss", Locale.getDefault())

    /**
     * @param txNormalizedHex 已 trim、無空白的 A9 出貨指令
     * @param txSpaced 與送出指令相同的 TX hex（含空白分隔，供紀錄與分析）
     */
    fun simulateA9Dispense(txNormalizedHex: String, txSpaced: String): VmCardDispenseResult {
        // An unparseable or short command still gets a reply, with row and column 0 and quantity
        // 1. Bytes 4, 5 and 7 are Yn, Xn and the count, so FF 0F 00 A9 01 01 0A 03 ... gives row
        // 1, col 1, quantity 3. A count of 0 becomes 1.
        val tx = runCatching { VmCardHex.hexStringToBytes(txNormalizedHex) }.getOrNull()
        val row = if (tx != null && tx.size >= 6) tx[4].toInt() and 0xFF else 0
        val col = if (tx != null && tx.size >= 6) tx[5].toInt() and 0xFF else 0
        val quantity = if (tx != null && tx.size >= 8) (tx[7].toInt() and 0xFF).coerceAtLeast(1) else 1

        val (status, currentRaw) = pickStatusAndCurrent()

        // 失敗狀態（A3 無電流、A2）的開關計數為 0，其餘回填數量。
        val sensor2 = when {
            // With quantity 3, FailZeroAmp (A3, current 0) gives sensor2 0 and sensor3 0.
            // SuccessA3WithCurrent gives sensor2 3 and sensor3 0, and SuccessA1 gives 3 for both.
            status == 0xA1 || status == 0xA5 -> quantity
            status == 0xA3 && currentRaw == 0 -> 0
            status == 0xA3 -> quantity
            status == 0xA2 -> 0
            else -> quantity
        }
        val sensor3 = when (status) {
            0xA1, 0xA5 -> quantity
            else -> 0
        }

        val rx = buildA9ReplyHex(
            row = row,
            col = col,
            quantity = quantity,
            sensor2 = sensor2,
            sensor3 = sensor3,
            currentRaw = currentRaw,
            status = status,
        )
        // If the parser returns null, a result with Unknown status is built instead. copy then
        // passes txSpaced as the first parameter and prefixes the message with the simulator tag.
        var result = VmCardResponseParser.parse(rx)
            ?: VmCardDispenseResult(txSpaced, VmCardFrameAnalyzer.formatSpaced(rx), VmCardDispenseStatus.Unknown, "Virtual MCU 模擬回包無法解析")
        result = result.copy(txSpaced, message = "[Virtual MCU] ${result.message}")

        val label = timeFmt.format(Date())
        val entry = LaneFeedback(
            timeLabel = label,
            row = row,
            col = col,
            turns = quantity,
            statusByte = status,
            currentRaw = currentRaw,
            accepted = result.status == VmCardDispenseStatus.Success,
            message = result.message,
            txHex = txSpaced,
            rxHex = result.responseHex.orEmpty(),
        )
        // update applies the change atomically, and the list is kept newest first with at most 40
        // entries.
        _feedback.update { (listOf(entry) + it).take(40) }
        return result
    }

    /**
     * Alternate increments before testing, so the 1st, 3rd and later odd calls return A1 with
     * current 2, and even calls return A3 with current 0.
     */
    private fun pickStatusAndCurrent(): Pair<Int, Int> = when (scenario) {
        Scenario.SuccessA1 -> 0xA1 to 0x02
        Scenario.SuccessA3WithCurrent -> 0xA3 to 0x02
        Scenario.FailZeroAmp -> 0xA3 to 0x00
        Scenario.FailA2 -> 0xA2 to 0x00
        Scenario.Alternate -> {
            alternateCounter++
            if (alternateCounter % 2 == 1) 0xA1 to 0x02 else 0xA3 to 0x00
        }
    }

    private fun buildA9ReplyHex(
        row: Int,
        col: Int,
        quantity: Int,
        sensor2: Int,
        sensor3: Int,
        currentRaw: Int,
        status: Int,
    ): String {
        // The 16-byte body fills the timing and limit fields from the VmCardCommand defaults, not
        // from the received command; only row, column and quantity come from it. The CRC hex and
        // FE are then appended to its hex form.
        val qty = quantity.coerceIn(1, 255)
        val body = byteArrayOf(
            0xFF.toByte(), 0x13, 0x00, 0xA9.toByte(),
            row.toByte(), col.toByte(), VmCardCommand.DEFAULT_SWITCH_SIGNAL.toByte(),
            qty.toByte(), VmCardCommand.DEFAULT_WAIT_TRIGGER_SEC.toByte(), VmCardCommand.DEFAULT_DROP_WAIT_SEC.toByte(),
            VmCardCommand.DEFAULT_GRATING_DELAY.toByte(), VmCardCommand.DEFAULT_CURRENT_LIMIT.toByte(),
            sensor2.toByte(), sensor3.toByte(),
            currentRaw.toByte(), status.toByte(),
        )
        val crc = VmCardCrc16.calculateCrc16(body)
        return VmCardHex.bytesToHex(body) + crc + "FE"
    }
}
