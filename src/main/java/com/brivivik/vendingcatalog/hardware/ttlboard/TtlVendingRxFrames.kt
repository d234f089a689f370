/*
 * Splits decoded driver-board hex into frames that begin with the bytes 0D 24. parseFrames does
 * the splitting, and each lookup reruns it over the whole string. springResultFrame also screens
 * 0x60 frames by their status bytes. extractTriggerSecFromTx reads byte7 of an outgoing 0x60
 * frame.
 */
package com.brivivik.vendingcatalog.hardware.ttlboard

import com.brivivik.vendingcatalog.hardware.vmcard.VmCardHex

/** 從驅動板回包中拆出可解析幀。 */
object TtlVendingRxFrames {

    /**
     * offset is the header's index in the decoded buffer; bytes is a copy that runs from the
     * header to the end of the frame.
     */
    data class Frame(
        val offset: Int,
        val funcCode: Int,
        val bytes: ByteArray,
    )

    fun parseFrames(hexRaw: String?): List<Frame> {
        if (hexRaw.isNullOrBlank()) return emptyList()
        val bytes = runCatching { VmCardHex.hexStringToBytes(hexRaw) }.getOrNull() ?: return emptyList()
        val frames = mutableListOf<Frame>()
        var i = 0
        while (i < bytes.size - 5) {
            if ((bytes[i].toInt() and 0xFF) == 0x0D && (bytes[i + 1].toInt() and 0xFF) == 0x24) {
                // Bytes 2 and 3 hold a little-endian length counted from the header. Example: 12
                // 00 gives 18, so the frame covers i until i+18. A length outside 6..128, such as
                // 00 01 (256), falls back to 23 bytes, and either end is clipped to the buffer.
                val length = (bytes[i + 2].toInt() and 0xFF) or ((bytes[i + 3].toInt() and 0xFF) shl 8)
                val declaredEnd = if (length in 6..128) i + length else i + 23
                val end = minOf(declaredEnd, bytes.size)
                if (end - i >= 5) {
                    frames.add(
                        Frame(
                            offset = i,
                            funcCode = bytes[i + 4].toInt() and 0xFF,
                            bytes = bytes.copyOfRange(i, end),
                        ),
                    )
                }
                // Scanning resumes after the frame, so a 0D 24 pair inside its payload is not read
                // as a new header.
                i = if (end > i) end else i + 1
            } else {
                i++
            }
        }
        return frames
    }

    fun hasAckFrame(hexRaw: String?): Boolean =
        parseFrames(hexRaw).any { it.funcCode == 0xF0 }

    fun hasSpringResultFrame(hexRaw: String?): Boolean =
        springResultFrame(hexRaw) != null

    /** 最後一個看似掉貨結果的 0x60 幀。 */
    fun springResultFrame(hexRaw: String?): Frame? =
        parseFrames(hexRaw)
            .filter { it.funcCode == 0x60 && isLikelyDispenseResult(it.bytes) }
            .lastOrNull()

    /**
     * A frame counts as a result only if it matches both sets; for example, motor 0x0D with drop
     * 0x05 is rejected.
     */
    private val MOTOR_STATUS_CODES = setOf(0x01, 0x0D, 0x0E, 0x0F)
    private val DROP_STATUS_CODES = setOf(0x00, 0x01, 0x0F)

    private fun isLikelyDispenseResult(bytes: ByteArray): Boolean {
        if (bytes.size < 9) return false
        if ((bytes[4].toInt() and 0xFF) != 0x60) return false
        val motor = bytes[7].toInt() and 0xFF
        val drop = bytes[8].toInt() and 0xFF
        // Both a known motor code and a known drop code are needed, as in the report's check, so
        // an echoed dispatch frame (trigger and drop seconds) is not taken for a result.
        return motor in MOTOR_STATUS_CODES && drop in DROP_STATUS_CODES
    }

    fun formatSpaced(hexRaw: String?): String? =
        hexRaw
            ?.replace(Regex("\\s"), "")
            ?.let { TtlVendingFrameAnalyzer.formatSpaced(it) }

    /** 取出 TX 0x60 幀 byte7 的觸發秒數。 */
    fun extractTriggerSecFromTx(frame: ByteArray): Int? {
        if (frame.size < 9 || (frame[4].toInt() and 0xFF) != 0x60) return null
        return frame[7].toInt() and 0xFF
    }
}
