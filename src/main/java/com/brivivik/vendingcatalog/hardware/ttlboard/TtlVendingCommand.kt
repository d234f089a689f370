/*
 * Builds the byte frame that asks a vending board to dispense from one channel. It checks the
 * argument ranges, then packs the function code, address, channel, the two times, a 14-byte ASCII
 * order code and 14 zero bytes. It puts the length 40 and a 0x00 byte in front, XORs all of those
 * bytes into a checksum, and wraps the result in the header and tail. The hex helpers turn a frame
 * into text.
 */
package com.brivivik.vendingcatalog.hardware.ttlboard

import com.brivivik.vendingcatalog.hardware.vmcard.VmCardHex

/**
 * 框頭 0x0D 0x24，框尾 0x0D 0x0A，訂單號 14 byte ASCII。
 */
object TtlVendingCommand {
    private const val FRAME_HEADER_0 = 0x0D
    private const val FRAME_HEADER_1 = 0x24
    private const val FRAME_TAIL_0 = 0x0D
    private const val FRAME_TAIL_1 = 0x0A
    /**
     * Matches the full frame size: 2 header + 2 length + 33 core + 1 checksum + 2 tail = 40 bytes.
     */
    private const val SPRING_FRAME_LENGTH = 40
    private const val DEFAULT_ORDER_CODE = "12345678901234"

    fun buildDispense(
        mode: TtlVendingDispenseMode,
        addressCode: Int,
        channel: Int,
        triggerTimeSec: Int,
        dropTimeSec: Int,
        orderCode: String = DEFAULT_ORDER_CODE,
    ): ByteArray {
        require(addressCode in 0..7) { "地址碼須為 0–7（對應 DIP 1–8）" }
        require(channel in 1..255) { "貨道號須為 1–255" }
        require(triggerTimeSec in 0..255) { "觸發時間須為 0–255 秒" }
        require(dropTimeSec in 0..255) { "掉貨檢測時間須為 0–255 秒（0 表示關閉）" }

        val orderBytes = normalizeOrderCode(orderCode)
        val reserved = ByteArray(14)
        val core = byteArrayOf(
            mode.funcCode.toByte(),
            addressCode.toByte(),
            channel.toByte(),
            triggerTimeSec.toByte(),
            dropTimeSec.toByte(),
        ) + orderBytes + reserved

        // All three modes share one layout and differ only in the function code byte.
        return when (mode) {
            TtlVendingDispenseMode.SPRING,
            TtlVendingDispenseMode.PUSH_PLATE,
            TtlVendingDispenseMode.LOCK,
            -> {
                val lengthFields = byteArrayOf(SPRING_FRAME_LENGTH.toByte(), 0x00)
                val checked = lengthFields + core
                // The checksum covers the length fields and the core, but not the header.
                val checksum = xorChecksum(checked)
                byteArrayOf(FRAME_HEADER_0.toByte(), FRAME_HEADER_1.toByte()) +
                    checked +
                    byteArrayOf(checksum, FRAME_TAIL_0.toByte(), FRAME_TAIL_1.toByte())
            }
        }
    }

    fun toHex(frame: ByteArray): String = VmCardHex.bytesToHex(frame)

    fun toHexSpaced(frame: ByteArray): String =
        TtlVendingFrameAnalyzer.formatSpaced(toHex(frame))

    /**
     * Always uses the default order code.
     */
    fun buildDispenseHexSpaced(
        mode: TtlVendingDispenseMode,
        addressCode: Int,
        channel: Int,
        triggerTimeSec: Int,
        dropTimeSec: Int,
    ): String = toHexSpaced(
        buildDispense(
            mode = mode,
            addressCode = addressCode,
            channel = channel,
            triggerTimeSec = triggerTimeSec,
            dropTimeSec = dropTimeSec,
        ),
    )

    private fun normalizeOrderCode(raw: String): ByteArray {
        val trimmed = raw.trim()
        val ascii = when {
            // Longer codes keep their first 14 characters. Shorter codes are padded on the right
            // with '0', so "123" becomes "12300000000000".
            trimmed.length >= 14 -> trimmed.take(14)
            else -> trimmed.padEnd(14, '0')
        }
        return ascii.map { it.code.toByte() }.toByteArray()
    }

    private fun xorChecksum(data: ByteArray): Byte {
        var xor = 0
        for (b in data) {
            // Masking with 0xFF stops negative bytes from sign-extending. For example, 0x28 xor
            // 0x00 xor 0x60 gives 0x48.
            xor = xor xor (b.toInt() and 0xFF)
        }
        return xor.toByte()
    }
}
