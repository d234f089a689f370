/*
 * Turns a vending board's reply hex into a VmCardDispenseResult, or into display lines for an RX
 * report. Input is normalized and then tested in a fixed order: first the six-byte FB error frame,
 * then the A9 dispense status frame, and anything else is reported as Unknown. An A9 frame is
 * decoded into a private A9StatusReply, and applyFieldAcceptance then picks the final status. It
 * trusts the switch count first, then the protocol status byte, then an A3 status with nonzero
 * current. buildRxReport follows the same order but adds troubleshooting hints.
 */
package com.brivivik.vendingcatalog.hardware.vmcard

/** 解析板子回包：FB 錯誤碼、A9 出貨狀態回包。 */
object VmCardResponseParser {

    /** 只解釋板子字節（錯誤碼、狀態位、電流、開關計數）。 */
    fun parse(responseHex: String?): VmCardDispenseResult? {
        // Null or blank input gives null, not a NoResponse result; buildRxReport shows a
        // placeholder line for the same case.
        if (responseHex.isNullOrBlank()) {
            return null
        }
        // The normalized form is used for byte parsing, and the spaced form is stored as
        // responseHex on every result this method builds.
        val normalizedResponse = VmCardFrameAnalyzer.normalizeHex(responseHex)
        val spaced = VmCardFrameAnalyzer.formatSpaced(normalizedResponse)

        // An FB frame is exactly 6 bytes and an A9 frame is at least 16, so at most one of the two
        // checks can match.
        val fbError = parseFbError(normalizedResponse)
        if (fbError != null) {
            val (code, text) = fbError
            return VmCardDispenseResult(
                "",
                responseHex = spaced,
                status = VmCardDispenseStatus.Failed,
                message = "錯誤碼 FB ${"%02X".format(code)}：$text",
            )
        }

        // Hex that fails to convert becomes null through runCatching and falls through to the
        // Unknown result.
        val a9Reply =
            runCatching { VmCardHex.hexStringToBytes(normalizedResponse) }
                .getOrNull()
                ?.let(::parseA9StatusReply)
        if (a9Reply != null) {
            val accepted = applyFieldAcceptance(a9Reply)
            return VmCardDispenseResult(
                "",
                responseHex = spaced,
                status = accepted.status,
                message = accepted.message,
                currentRaw = a9Reply.currentRaw,
                currentAmp = a9Reply.currentAmp,
                a9Status = a9Reply.statusByte,
                echoRow = a9Reply.echoRow,
                echoCol = a9Reply.echoCol,
            )
        }

        return VmCardDispenseResult(
            "",
            responseHex = spaced,
            status = VmCardDispenseStatus.Unknown,
            message = "已收到回包，請對照手冊確認狀態位",
        )
    }

    /** 現場判定：開關監測達標、協議成功、帶電流 A3、0.0A 尾端說明。 */
    private fun applyFieldAcceptance(a9: A9StatusReply): PairStatus {
        // For example, quantity 2 and switchCount 2 give target 2, so switchHit is true and the
        // result is Success.
        val target = a9.quantity.coerceAtLeast(1)
        val switchHit = a9.switchCount >= target
        val detail = a9.detail

        // The switch count wins over the status byte, so status 0xA3 with switchCount 1 and
        // quantity 1 still succeeds.
        if (switchHit) {
            return PairStatus(
                status = VmCardDispenseStatus.Success,
                message = "開關監測已達出貨數（${a9.switchCount}≥${target}；電流僅參考）（$detail）",
            )
        }
        if (a9.protocolStatus == VmCardDispenseStatus.Success) {
            return PairStatus(
                status = VmCardDispenseStatus.Success,
                message = "${a9.protocolMessage}（$detail）",
            )
        }
        // This check is reached only when the status byte is not a protocol success. For example,
        // A3 with raw current 12 (1.2 A) is accepted.
        if (a9.statusByte == 0xA3 && a9.currentRaw > 0) {
            return PairStatus(
                status = VmCardDispenseStatus.Success,
                message = "板子回 A3 但有電流＝指令已執行（無光柵現場可接受）（$detail）",
            )
        }
        // Zero current with no switch or protocol success is Failed, even when the status byte is
        // not in the table.
        if (a9.currentRaw == 0) {
            return PairStatus(
                status = VmCardDispenseStatus.Failed,
                message =
                    "電流 0.0A＝電機幾乎未出力／開路／座標可能錯道（${a9.protocolMessage}；$detail）",
            )
        }
        // The remaining cases keep the table's status, or Unknown for an unlisted byte.
        return PairStatus(
            status = a9.protocolStatus,
            message = "${a9.protocolMessage}（$detail）",
        )
    }

    private fun parseA9StatusReply(bytes: ByteArray): A9StatusReply? {
        // A valid frame is at least 16 bytes, with FF at index 0, function A9 at index 3 and FE as
        // the last byte.
        if (bytes.size < 16) {
            return null
        }
        if (bytes[0].toInt() and 0xFF != 0xFF || bytes[3].toInt() and 0xFF != 0xA9) {
            return null
        }
        if (bytes.last().toInt() and 0xFF != 0xFE) {
            return null
        }

        val echoRow = bytes[4].toInt() and 0xFF
        val echoCol = bytes[5].toInt() and 0xFF
        // A quantity byte of 0 is raised to 1, so the switch target is never zero.
        val quantity = if (bytes.size > 7) (bytes[7].toInt() and 0xFF).coerceAtLeast(1) else 1
        // Trailing fields are indexed from the end. In a 16-byte frame, status is at index 12,
        // current at 11, drop count at 10 and switch count at 9. The two bytes between status and
        // the FE tail are not read.
        val statusByte = bytes[bytes.size - 4].toInt() and 0xFF
        val currentRaw = bytes[bytes.size - 5].toInt() and 0xFF
        val dropCount = bytes[bytes.size - 6].toInt() and 0xFF
        val switchCount = bytes[bytes.size - 7].toInt() and 0xFF

        // A status byte missing from the table gives Unknown plus a message that shows the byte in
        // hex.
        val protocolEntry = a9StatusMeanings[statusByte]
        val protocolStatus = protocolEntry?.first ?: VmCardDispenseStatus.Unknown
        val protocolMessage =
            protocolEntry?.second
                ?: "狀態表現 0x${"%02X".format(statusByte)}（手冊未列）"
        // Raw current is in tenths of an amp, so raw 23 formats as "2.3". String.format uses the
        // default locale, so the decimal separator can differ.
        val currentAmp = "%.1f".format(currentRaw / 10.0)

        // This text is appended to every acceptance message and is the first detail line of the RX
        // report.
        val detail =
            buildString {
                append("回顯座標=").append(echoRow).append(",").append(echoCol)
                append("、開關監測=").append(switchCount)
                append("、掉貨監測=").append(dropCount)
                append("、電流=").append(currentAmp)
                append("A（raw ").append(currentRaw).append("）")
                append("、狀態=0x").append("%02X".format(statusByte))
            }

        return A9StatusReply(
            protocolStatus = protocolStatus,
            protocolMessage = protocolMessage,
            statusByte = statusByte,
            quantity = quantity,
            switchCount = switchCount,
            dropCount = dropCount,
            currentRaw = currentRaw,
            currentAmp = currentAmp,
            echoRow = echoRow,
            echoCol = echoCol,
            detail = detail,
        )
    }

    /**
     * A match requires FF 06 ?? FB code FE. Byte 2 is not checked, and unconvertible hex gives
     * null.
     */
    fun parseFbError(normalizedHex: String): Pair<Int, String>? {
        val bytes =
            runCatching { VmCardHex.hexStringToBytes(normalizedHex) }.getOrNull()
                ?: return null
        if (bytes.size != 6) {
            return null
        }
        if (bytes[0].toInt() and 0xFF != 0xFF) {
            return null
        }
        if (bytes[1].toInt() and 0xFF != 0x06) {
            return null
        }
        if (bytes[3].toInt() and 0xFF != 0xFB) {
            return null
        }
        if (bytes[5].toInt() and 0xFF != 0xFE) {
            return null
        }
        val code = bytes[4].toInt() and 0xFF
        // A code missing from the table is still returned with a generic text, so parse reports
        // Failed for any FB code.
        val text = fbErrorMeanings[code] ?: "未知錯誤碼（非手冊 A0–A6／C0–C2）"
        return code to text
    }

    /**
     * Because this when is an expression, it must cover every status, giving each one a fixed
     * label.
     */
    fun describeStatus(status: VmCardDispenseStatus): String =
        when (status) {
            VmCardDispenseStatus.Success -> "出貨／指令成功"
            VmCardDispenseStatus.Failed -> "出貨／指令失敗"
            VmCardDispenseStatus.Unknown -> "狀態未知"
            VmCardDispenseStatus.NoResponse -> "逾時無回應"
        }

    /**
     * This is true only for a reply with responseHex set, raw current exactly 0, and a status
     * other than Success or NoResponse. For example, an A9 reply with status A2, current 0 and
     * switch 0 gives true. A zero-current reply accepted by its switch count gives false.
     */
    fun shouldRetryZeroAmp(result: VmCardDispenseResult): Boolean =
        result.status != VmCardDispenseStatus.NoResponse &&
            result.responseHex != null &&
            result.currentRaw == 0 &&
            result.status != VmCardDispenseStatus.Success

    fun buildRxReport(responseHex: String?): List<String> {
        if (responseHex.isNullOrBlank()) {
            return listOf("（無回包）")
        }
        val lines = mutableListOf<String>()
        // The RX line shows the input as given, before normalization.
        lines.add("RX：${VmCardFrameAnalyzer.formatSpaced(responseHex)}")

        val normalizedResponse = VmCardFrameAnalyzer.normalizeHex(responseHex)
        val fbError = parseFbError(normalizedResponse)
        if (fbError != null) {
            val (code, text) = fbError
            lines.add("FB ${"%02X".format(code)} → $text")
            // Only FB codes A0, A1 and A2 get a troubleshooting hint; other codes show just their
            // meaning.
            if (code == 0xA0) {
                lines.add("排查：把字節碼改成實際總長（A9 出貨應為 0F=15），或按「重算長度+CRC」")
            }
            if (code == 0xA1) {
                lines.add("排查：按「重算長度+CRC」後再發")
            }
            if (code == 0xA2) {
                lines.add("排查：Yn／Xn 是否超出本機行列（例 12×16）")
            }
            return lines
        }

        val a9Reply =
            runCatching { VmCardHex.hexStringToBytes(normalizedResponse) }
                .getOrNull()
                ?.let(::parseA9StatusReply)
        if (a9Reply != null) {
            lines.add(a9Reply.detail)
            val accepted = applyFieldAcceptance(a9Reply)
            lines.add(accepted.message)
            // This repeats the switch-count test from applyFieldAcceptance, so the note follows
            // only a switch-based success and not a success from the status byte alone.
            if (accepted.status == VmCardDispenseStatus.Success && a9Reply.switchCount >= a9Reply.quantity.coerceAtLeast(1)) {
                lines.add("備註：開關監測達標＝微動開關成功（手冊：電流僅參考；掉貨等待建議 0 關閉光柵）")
            } else if (a9Reply.currentRaw == 0) {
                lines.add("排查：電流 0.0A 且開關未達標 → 線路未接通／電機開路／貨道接錯／驅動未輸出")
            }
            // An A3 reply gets either an acceptance note or a drop-detection hint. It can appear
            // next to the zero-current hint above.
            if (a9Reply.statusByte == 0xA3 && a9Reply.currentRaw > 0) {
                lines.add("備註：無光柵現場 A3＋有電流＝可接受成功")
            } else if (a9Reply.statusByte == 0xA3 && accepted.status != VmCardDispenseStatus.Success) {
                lines.add("排查：掉貨未檢出 → 確認光柵／掉貨等待；若僅靠微動開關，將掉貨等待設 0 並核對開關模式 0x08–0x0B")
            }
            return lines
        }

        // This is reached only when neither frame matched. The input is nonblank here, so parse
        // returns its Unknown message.
        val summary = parse(responseHex)
        if (summary != null) {
            lines.add(summary.message)
        }
        return lines
    }

    /**
     * Holds the status and message that applyFieldAcceptance chooses.
     */
    private data class PairStatus(
        val status: VmCardDispenseStatus,
        val message: String,
    )

    /**
     * Holds the decoded A9 fields plus the prebuilt detail text shared by parse and buildRxReport.
     */
    private data class A9StatusReply(
        val protocolStatus: VmCardDispenseStatus,
        val protocolMessage: String,
        val statusByte: Int,
        val quantity: Int,
        val switchCount: Int,
        val dropCount: Int,
        val currentRaw: Int,
        val currentAmp: String,
        val echoRow: Int,
        val echoCol: Int,
        val detail: String,
    )

    /**
     * Maps FB error codes to their text; a code not listed here falls back to the generic text in
     * parseFbError.
     */
    private val fbErrorMeanings =
        mapOf(
            0xA0 to "字節碼和發出的字節數不相符",
            0xA1 to "CRC 校驗不正確",
            0xA2 to "貨道號超出範圍（Yn、Xn）或沒有對應組",
            0xA3 to "沒有對應的功能碼",
            0xA4 to "沒有對應的模式／開關模式不對",
            0xA5 to "起始碼或停止碼不對",
            0xA6 to "出貨數量超出規定範圍",
            0xC0 to "溫度讀取失敗",
            0xC1 to "溫度通道超出範圍",
            0xC2 to "電流過流／過載保護",
        )

    /**
     * Maps each A9 status byte to a protocol status and its text. Only A1 and A5 count as protocol
     * success.
     */
    private val a9StatusMeanings =
        mapOf(
            0xA0 to (VmCardDispenseStatus.Failed to "識別不了光柵（可能未安裝或非原廠光柵）"),
            0xA1 to (VmCardDispenseStatus.Success to "出貨成功（開關監測數＝掉貨監測數＝出貨要求數）"),
            0xA2 to (VmCardDispenseStatus.Failed to "開關等待觸發超時，或無開關貨道等待掉落超時無貨掉下"),
            0xA3 to (VmCardDispenseStatus.Failed to "掉貨等待時間內沒有檢測到物體掉落"),
            0xA4 to (VmCardDispenseStatus.Failed to "過流保護（電流超出設定值）"),
            0xA5 to (VmCardDispenseStatus.Success to "掉落數＝出貨要求數"),
        )
}
