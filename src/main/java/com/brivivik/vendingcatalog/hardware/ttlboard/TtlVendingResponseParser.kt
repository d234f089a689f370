/*
 * Turns a driver-board response hex string into a TtlVendingDispenseResult. parse first asks
 * TtlVendingRxFrames for the last 0x60 frame whose motor and drop bytes are known codes, and
 * reports from that frame. Failing that, it decodes the whole string, finds a function code with
 * findFuncCode and returns a result report, an F0 acknowledgement or Unknown. Every result built
 * here has an empty sentHex and the response hex in upper case. describeStatus is a separate
 * lookup that turns any status into display text.
 */
package com.brivivik.vendingcatalog.hardware.ttlboard

import com.brivivik.vendingcatalog.hardware.vmcard.VmCardHex

/**
 * 解析驅動板回包 hex。
 *
 * 0x60 結果幀中 byte7 為馬達狀態、byte8 為掉貨狀態。
 */
object TtlVendingResponseParser {

    private const val FUNC_ACK = 0xF0
    private const val FUNC_SPRING_RESULT = 0x60

    fun parse(responseHex: String?): TtlVendingDispenseResult? {
        if (responseHex.isNullOrBlank()) return null
        // The frame's own bytes are parsed, so byte7 and byte8 are counted from its 0D 24 header,
        // while the full hex is still kept for the result.
        val springFrame = TtlVendingRxFrames.springResultFrame(responseHex)
        if (springFrame != null) {
            return parseSpringResultFrame(springFrame.bytes, responseHex)
        }
        // Hex that fails to decode returns null, the same as blank input, rather than an Unknown
        // result.
        val bytes = runCatching { VmCardHex.hexStringToBytes(responseHex) }.getOrNull() ?: return null
        // A buffer under five bytes with no usable 0D 24 header has no function code, so it ends
        // as Unknown here.
        val funcCode = findFuncCode(bytes)
            ?: return TtlVendingDispenseResult(
                sentHex = "",
                responseHex = responseHex.uppercase(),
                status = TtlVendingDispenseStatus.Unknown,
                message = "已收到回包，無法解析功能碼",
            )
        return when (funcCode) {
            FUNC_SPRING_RESULT -> parseSpringResultFrame(bytes, responseHex)
            FUNC_ACK -> TtlVendingDispenseResult(
                sentHex = "",
                responseHex = responseHex.uppercase(),
                status = TtlVendingDispenseStatus.Acknowledged,
                message = buildAckMessage(responseHex),
            )
            else -> TtlVendingDispenseResult(
                sentHex = "",
                responseHex = responseHex.uppercase(),
                status = TtlVendingDispenseStatus.Unknown,
                message = "已收到回包（功能碼 0x%02X）".format(funcCode),
            )
        }
    }

    /** F0 確認訊息；同批回包中沒有 0x60 結果幀時附上等待提示。 */
    private fun buildAckMessage(responseHex: String): String {
        val hasSpringInSameBatch = TtlVendingRxFrames.hasSpringResultFrame(responseHex)
        return if (hasSpringInSameBatch) {
            "控制板已確認指令（F0）"
        } else {
            "控制板已確認指令（F0）— 馬達應在觸發時間內轉動；若僅見 F0 請等觸發秒數後看 0x60 結果幀"
        }
    }

    /**
     * Status comes only from the motor byte; the drop byte adds text but never changes the status.
     * Example: byte7 0x01 and byte8 0x0F give Success with the message 出貨結果（0x60）：馬達 0x01 轉動中；掉貨
     * 0x0F 未掉貨. With eight bytes or fewer, motor is null, so the status is Unknown and the message
     * has no detail.
     */
    private fun parseSpringResultFrame(bytes: ByteArray, fullHex: String): TtlVendingDispenseResult {
        // byte7 = 馬達狀態，byte8 = 掉貨狀態
        val motor = bytes.getOrNull(7)?.toInt()?.and(0xFF)
        val drop = bytes.getOrNull(8)?.toInt()?.and(0xFF)
        val motorText = motor?.let { describeMotor(it) }
        val dropText = drop?.let { describeDrop(it) }
        val detail = listOfNotNull(motorText, dropText).joinToString("；")
        val status = when {
            motor == 0x01 -> TtlVendingDispenseStatus.Success
            motor == 0x0F || motor == 0x0D || motor == 0x0E ->
                TtlVendingDispenseStatus.Failed
            else -> TtlVendingDispenseStatus.Unknown
        }
        return TtlVendingDispenseResult(
            sentHex = "",
            responseHex = fullHex.uppercase(),
            status = status,
            message = "出貨結果（0x60）" + if (detail.isNotBlank()) "：$detail" else "",
        )
    }

    /**
     * 馬達狀態碼說明：
     * - 01 = 轉動中；0D = 卡住；0E = 電機線未接；0F = 未定位
     */
    private fun describeMotor(code: Int): String = when (code) {
        0x01 -> "馬達 0x01 轉動中"
        0x0D -> "馬達 0x0D 卡住"
        0x0E -> "馬達 0x0E 電機線未接"
        0x0F -> "馬達 0x0F 未定位／光耦未觸發"
        else -> "馬達 0x%02X".format(code)
    }

    /**
     * 掉貨狀態碼（byte8）：
     * - 01 = 已掉貨
     * - 00 = 檢測關閉
     * - 0F = 未掉貨
     */
    private fun describeDrop(code: Int): String = when (code) {
        0x01 -> "掉貨 0x01 已掉貨"
        0x00 -> "掉貨 0x00 檢測關閉"
        0x0F -> "掉貨 0x0F 未掉貨"
        else -> "掉貨 0x%02X".format(code)
    }

    /** 出貨狀態的顯示文字。 */
    fun describeStatus(status: TtlVendingDispenseStatus): String = when (status) {
        TtlVendingDispenseStatus.Success -> "出貨成功"
        TtlVendingDispenseStatus.Failed -> "出貨失敗"
        TtlVendingDispenseStatus.Acknowledged -> "已確認"
        TtlVendingDispenseStatus.Unknown -> "狀態未知"
        TtlVendingDispenseStatus.NoResponse -> "逾時無回應"
    }

    /**
     * Scans for the first 0D 24 marker that has at least five bytes from its start and returns the
     * byte four past it. A marker too near the end is skipped and the scan goes on. With no such
     * marker it falls back to byte 4 of the buffer, or to null for a buffer under five bytes.
     */
    private fun findFuncCode(bytes: ByteArray): Int? {
        for (i in 0 until bytes.size - 1) {
            if ((bytes[i].toInt() and 0xFF) == 0x0D && (bytes[i + 1].toInt() and 0xFF) == 0x24) {
                if (i + 4 < bytes.size) {
                    return bytes[i + 4].toInt() and 0xFF
                }
            }
        }
        return bytes.getOrNull(4)?.toInt()?.and(0xFF)
    }
}
