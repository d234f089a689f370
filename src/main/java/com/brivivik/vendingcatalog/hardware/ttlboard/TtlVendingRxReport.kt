/*
 * Turns a sent command hex string and a received hex string into human-readable diagnostic lines.
 * buildFullReport strips whitespace from the received data and has TtlVendingRxFrames cut it into
 * frames. For each frame it prints a title, a dump with 16 bytes per row and a breakdown of the
 * fields. It then adds a comparison with the sent command when one is given, and always adds
 * troubleshooting hints. Whether a 0x60 frame is read as a result or as a dispatch echo depends on
 * isResultMotorDrop applied to bytes 7 and 8, and the title, field and comparison paths all share
 * that check.
 */
package com.brivivik.vendingcatalog.hardware.ttlboard

import com.brivivik.vendingcatalog.hardware.vmcard.VmCardHex

/**
 * 格式化 RX 診斷（0x60 彈簧出貨／結果 + 0xF0 確認）。
 */
object TtlVendingRxReport {

    /**
     * Returns one string per output line, and empty strings serve as blank separators. A null or
     * blank response yields a single placeholder line. When sentHex is null the comparison section
     * is skipped, but the hints section is still appended.
     */
    fun buildFullReport(sentHex: String?, responseHex: String?): List<String> {
        if (responseHex.isNullOrBlank()) {
            return listOf("（無回包）")
        }

        // The byte count is clean.length / 2, so an odd number of digits is truncated; for
        // example, 81 hex characters are reported as 40 bytes.
        val clean = responseHex.replace(Regex("\\s"), "")
        val frames = TtlVendingRxFrames.parseFrames(clean)
        // When no frame can be cut, only the total length and the raw dump are returned, with no
        // comparison and no hints.
        if (frames.isEmpty()) {
            return listOf(
                "回包總長：${clean.length / 2} bytes",
                "無法切分幀，原始 HEX：",
                formatHexMultiline(clean),
            )
        }

        val out = mutableListOf<String>()
        out.add("回包總長：${clean.length / 2} bytes（${frames.size} 幀）")
        out.add("完整 RX：")
        out.add(formatHexMultiline(clean))

        frames.forEachIndexed { index, frame ->
            out.add("")
            out.add(frameTitle(index + 1, frame))
            out.add("HEX：")
            out.add(formatHexMultiline(VmCardHex.bytesToHex(frame.bytes)))
            out.add("欄位：")
            out.addAll(describeFrameFields(frame.bytes))
        }

        if (sentHex != null) {
            out.add("")
            out.add("── 與發送比對 ──")
            out.addAll(compareWithSent(sentHex, frames))
        }

        out.add("")
        out.add("── 排查建議 ──")
        out.addAll(troubleshootingHints(sentHex, clean, frames))

        return out
    }

    /**
     * The label comes from frame.funcCode, whereas describeFrameFields reads byte 4 itself.
     * Missing bytes 7 or 8 default to 0, which fails isResultMotorDrop, so a short 0x60 frame gets
     * the dispatch title.
     */
    private fun frameTitle(index: Int, frame: TtlVendingRxFrames.Frame): String {
        val label = when (frame.funcCode) {
            0x60 -> {
                val b7 = frame.bytes.getOrNull(7)?.toInt()?.and(0xFF) ?: 0
                val b8 = frame.bytes.getOrNull(8)?.toInt()?.and(0xFF) ?: 0
                if (isResultMotorDrop(b7, b8)) "60 出貨結果" else "60 出貨"
            }
            0xF0 -> "F0 指令確認"
            else -> "0x${"%02X".format(frame.funcCode)}"
        }
        return "── 第 $index 幀（${frame.bytes.size} bytes）$label ──"
    }

    /**
     * The indices assume this layout: byte 4 is the function code, 5 the address, 6 the channel, 7
     * and 8 status or timing, followed by ASCII order text, the XOR at byte 37 and 0D 0A at bytes
     * 38 and 39.
     */
    private fun describeFrameFields(bytes: ByteArray): List<String> {
        if (bytes.size < 5) {
            return listOf("  （幀過短）")
        }

        val func = bytes[4].toInt() and 0xFF
        val lines = mutableListOf<String>()
        lines.add("  功能碼：0x${"%02X".format(func)}（${funcLabel(func)}）")

        when (func) {
            0x60 -> {
                if (bytes.size >= 9) {
                    val addr = bytes[5].toInt() and 0xFF
                    val channel = bytes[6].toInt() and 0xFF
                    val b7 = bytes[7].toInt() and 0xFF
                    val b8 = bytes[8].toInt() and 0xFF
                    lines.add("  地址：$addr｜貨道：$channel")
                    // Bytes 7 and 8 are read two ways. In a result they are motor and drop codes;
                    // otherwise they are trigger seconds and drop-detect seconds, where 0 means
                    // off. For example, b7=0x05 and b8=0x00 fails the motor set, so the line reads
                    // as a 5s trigger with drop detection off.
                    if (isResultMotorDrop(b7, b8)) {
                        lines.add("  馬達／光耦：${motorText(b7)}")
                        lines.add("  掉貨狀態：${dropText(b8)}")
                    } else {
                        lines.add(
                            "  觸發：${b7}s｜掉貨檢測：${
                                if (b8 == 0) "關" else "${b8}s"
                            }",
                        )
                    }
                    if (bytes.size >= 23) {
                        // Bytes 9 to 22, fourteen in all, each become one char, so non-printable
                        // bytes show up as control characters.
                        val order = bytes.copyOfRange(9, 23).map { (it.toInt() and 0xFF).toChar() }
                            .joinToString("")
                        lines.add("  訂單號：$order")
                    }
                }
            }
            0xF0 -> {
                if (bytes.size >= 6) {
                    lines.add("  回顯指令：0x${"%02X".format(bytes[5].toInt() and 0xFF)}")
                }
                if (bytes.size >= 20) {
                    // For 0xF0 frames the order text sits at bytes 6 to 19, and it is omitted only
                    // when every char is whitespace.
                    val order = bytes.copyOfRange(6, 20)
                        .map { (it.toInt() and 0xFF).toChar() }
                        .joinToString("")
                    if (order.isNotBlank()) {
                        lines.add("  訂單號：$order")
                    }
                }
            }
        }

        if (bytes.size >= 38) {
            // The XOR covers bytes 2 through 36, because the end index is exclusive. It leaves out
            // the first two bytes and the checksum byte itself.
            val calc = xorChecksum(bytes.copyOfRange(2, 37))
            val recv = bytes[37].toInt() and 0xFF
            val ok = calc == recv
            lines.add("  XOR 校驗：${"%02X".format(recv)}${if (ok) " ✓" else " ✗（期望 ${"%02X".format(calc)}）"}")
        }
        if (bytes.size >= 40) {
            val tail = (bytes[38].toInt() and 0xFF) == 0x0D && (bytes[39].toInt() and 0xFF) == 0x0A
            lines.add("  幀尾：${if (tail) "0D 0A ✓" else "非 0D 0A"}")
        }

        return lines
    }

    private fun compareWithSent(
        sentHex: String,
        frames: List<TtlVendingRxFrames.Frame>,
    ): List<String> {
        // A parse failure in hexStringToBytes is caught and reported as one line, so the rest of
        // the report is still built.
        val sent = runCatching { VmCardHex.hexStringToBytes(sentHex) }.getOrNull()
            ?: return listOf("  無法解析發送 HEX")

        if (sent.size < 9 || (sent[4].toInt() and 0xFF) != 0x60) {
            return listOf("  發送非 0x60 出貨指令")
        }

        val sendAddr = sent[5].toInt() and 0xFF
        val sendChannel = sent[6].toInt() and 0xFF
        // The frames are joined back into one hex string for springResultFrame. If that returns
        // null, the last 0x60 frame whose bytes 7 and 8 pass isResultMotorDrop is used instead.
        val combinedHex = frames.joinToString("") { VmCardHex.bytesToHex(it.bytes) }
        val result = TtlVendingRxFrames.springResultFrame(combinedHex)
            ?: frames.lastOrNull { it.funcCode == 0x60 && isLikelyResultFrame(it.bytes) }

        val lines = mutableListOf<String>()
        lines.add("  發送：地址 $sendAddr｜貨道 $sendChannel")

        val hasF0 = frames.any { it.funcCode == 0xF0 }
        if (hasF0) {
            lines.add("  已收到 F0 確認 ✓")
        } else {
            lines.add("  未收到 F0 確認")
        }

        // An address mismatch comes with a hint to change the app address code, while a channel
        // mismatch is only flagged.
        if (result != null && result.bytes.size >= 9) {
            val addr = result.bytes[5].toInt() and 0xFF
            val channel = result.bytes[6].toInt() and 0xFF
            lines.add("  結果：地址 $addr｜貨道 $channel")
            if (sendAddr != addr) {
                lines.add("  ⚠ 地址不一致（發 $sendAddr / 回 $addr）— 可試改 App 地址碼")
            }
            if (sendChannel != channel) {
                lines.add("  ⚠ 貨道不一致")
            }
        } else if (frames.size == 1 && frames[0].funcCode == 0xF0) {
            lines.add("  ⚠ 僅 F0，尚無 0x60 結果 — 請等觸發秒數 +3 秒後再發或監聽")
        } else {
            lines.add("  未解析到 0x60 出貨結果幀")
        }

        return lines
    }

    private fun troubleshootingHints(
        sentHex: String?,
        cleanRx: String,
        frames: List<TtlVendingRxFrames.Frame>,
    ): List<String> {
        val hints = mutableListOf<String>()
        // The result frame is looked up from the whitespace-stripped RX string. It drives the
        // motor hints only when neither the no-frame branch nor the F0-only branch applies.
        val result = TtlVendingRxFrames.springResultFrame(cleanRx)

        if (frames.isEmpty()) {
            hints.add("  無有效幀：查串口、波特率、TX/RX")
        } else if (frames.size == 1 && frames[0].funcCode == 0xF0) {
            hints.add("  只有 F0：通訊正常；等 8～11 秒看是否還有第 2 幀")
            hints.add("  若一直只有 F0：板可能未執行出貨（地址／24V）")
        } else if (result != null) {
            val b7 = result.bytes.getOrNull(7)?.toInt()?.and(0xFF)
            // Only byte 7, the motor code, is interpreted here. An unlisted value prints as hex,
            // and a missing byte prints "??".
            when (b7) {
                0x01 -> hints.add("  馬達有轉動信號 ✓")
                0x0F -> {
                    hints.add("  馬達 0x0F：未轉或未定位")
                    hints.add("  → 查 24V 主電（右上角粗線）")
                    hints.add("  → 查該貨道馬達線是否接對驅動座")
                    hints.add("  → 試 2、3 號貨道")
                }
                0x0E ->
                    hints.add("  馬達 0x0E：電機線未接 → 查右側插座")
                0x0D ->
                    hints.add("  馬達 0x0D：卡住 → 查機械")
                else -> hints.add("  馬達 0x${b7?.let { "%02X".format(it) } ?: "??"}")
            }
        } else if (frames.any { it.funcCode == 0xF0 }) {
            hints.add("  有 F0 但無 0x60 結果幀 — 延長等待或查板端")
        }

        val sent = sentHex?.let { runCatching { VmCardHex.hexStringToBytes(it) }.getOrNull() }
        // A sent address byte of 0 adds the engineer-example hint whatever happened on the RX side
        // above.
        if (sent != null && sent.size >= 9 && (sent[5].toInt() and 0xFF) == 0) {
            hints.add("  工程師測試包常用地址 1；可試「工程師範例」按鈕")
        }

        // The result is never empty, because a placeholder line fills the section when no hint was
        // added.
        return hints.ifEmpty { listOf("  （暫無額外建議）") }
    }

    /**
     * For example, "a1b2 c3" becomes "A1 B2 C3", and 17 bytes give two rows of 16 and 1.
     * Odd-length input leaves a single digit as the last chunk.
     */
    fun formatHexMultiline(hex: String): String {
        val clean = hex.replace(Regex("\\s"), "").uppercase()
        if (clean.isEmpty()) return ""
        return clean.chunked(2)
            .chunked(16)
            .joinToString("\n") { row -> row.joinToString(" ") }
    }

    private fun isLikelyResultFrame(bytes: ByteArray): Boolean {
        if (bytes.size < 9) return false
        val b7 = bytes[7].toInt() and 0xFF
        val b8 = bytes[8].toInt() and 0xFF
        return isResultMotorDrop(b7, b8)
    }

    /**
     * Both bytes must fall in their sets. As a result, a dispatch frame with trigger seconds of 1,
     * 13, 14 or 15 and a drop value of 0, 1 or 15 is also treated as a result.
     */
    private fun isResultMotorDrop(b7: Int, b8: Int): Boolean {
        val motorOk = b7 in setOf(
            0x01,
            0x0D,
            0x0E,
            0x0F,
        )
        val dropOk = b8 in setOf(
            0x00,
            0x01,
            0x0F,
        )
        return motorOk && dropOk
    }

    private fun funcLabel(func: Int): String = when (func) {
        0x60 -> "彈簧出貨／結果"
        0xF0 -> "指令確認"
        else -> "未知"
    }

    private fun motorText(code: Int): String = when (code) {
        0x0D -> "0x0D 卡住"
        0x0E -> "0x0E 電機線未接"
        0x0F -> "0x0F 未定位／未轉"
        0x01 -> "0x01 轉動中 ✓"
        else -> "0x${"%02X".format(code)}"
    }

    private fun dropText(code: Int): String = when (code) {
        0x00 -> "0x00 檢測關閉"
        0x01 -> "0x01 已掉貨"
        0x0F -> "0x0F 未掉貨"
        else -> "0x${"%02X".format(code)}"
    }

    /**
     * Each byte is masked to 0..255 before the XOR, so the value stays in that range, and empty
     * data gives 0.
     */
    private fun xorChecksum(data: ByteArray): Int {
        var x = 0
        for (b in data) {
            x = x xor (b.toInt() and 0xFF)
        }
        return x and 0xFF
    }
}
