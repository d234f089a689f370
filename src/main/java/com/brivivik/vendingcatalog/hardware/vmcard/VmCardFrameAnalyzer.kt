/*
 * Checks and repairs card dispenser command frames given as hex text. analyze normalizes the text,
 * parses it into bytes and checks the frame layout: an FF start byte, a length byte equal to the
 * total byte count, address and function bytes, a CRC in the two bytes before the final FE stop
 * byte. It collects errors, warnings and summary lines into an Analysis. rechecksum rebuilds a
 * frame's length byte, CRC and stop byte from its leading bytes.
 */
package com.brivivik.vendingcatalog.hardware.vmcard

/**
 * 發卡機指令報文驗證與重算檢查碼。
 */
object VmCardFrameAnalyzer {

    /**
     * sendable means no errors and a well-framed byte array, while ok also requires the embedded
     * CRC to match.
     */
    data class Analysis(
        val hexNormalized: String,
        val hexSpaced: String,
        val ok: Boolean,
        val sendable: Boolean,
        val errors: List<String>,
        val warnings: List<String>,
        val summaryLines: List<String>,
    )

    /**
     * Uppercases the text and keeps only hex digits, so "ff 0f\n" becomes "FF0F".
     */
    fun normalizeHex(raw: String): String =
        raw.uppercase().replace(Regex("\\s"), "").filter { it in '0'..'9' || it in 'A'..'F' }

    fun formatSpaced(hex: String): String {
        val n = normalizeHex(hex)
        if (n.isEmpty()) return ""
        return n.chunked(2).joinToString(" ")
    }

    fun analyze(rawHex: String, strictChecksum: Boolean = false): Analysis {
        val errors = mutableListOf<String>()
        val warnings = mutableListOf<String>()
        val lines = mutableListOf<String>()
        val n = normalizeHex(rawHex)

        if (n.isEmpty()) {
            return Analysis("", "", false, false, listOf("請填寫 HEX"), emptyList(), emptyList())
        }
        // An odd length is recorded as an error, but checking continues so that the parse step can
        // report further problems.
        if (n.length % 2 != 0) errors += "HEX 長度須為偶數"

        // If parsing throws, the partial Analysis keeps the errors found so far and adds a parse
        // error.
        val bytes = runCatching { VmCardHex.hexStringToBytes(n) }.getOrElse {
            return Analysis(n, formatSpaced(n), false, false, errors + "無法解析 HEX", warnings, lines)
        }

        if (bytes.size < 6) errors += "幀過短（至少 6 字節）"
        // Masking with 0xFF turns the signed Kotlin Byte into 0..255, so 0xFF compares correctly.
        if (bytes.isNotEmpty() && bytes[0].toInt() and 0xFF != 0xFF) errors += "起始碼應為 FF"
        if (bytes.isNotEmpty() && bytes.last().toInt() and 0xFF != 0xFE) errors += "停止碼應為 FE"

        if (bytes.size >= 2) {
            val lenDeclared = bytes[1].toInt() and 0xFF
            // The length byte counts the whole frame, so a 15-byte frame must carry 0x0F here.
            if (lenDeclared != bytes.size) {
                errors += "字節碼 0x${"%02X".format(lenDeclared)} ≠ 實際長度 ${bytes.size}（會回 FB A0）"
            } else {
                lines += "字節碼 OK（${bytes.size}）"
            }
        }

        if (bytes.size >= 4) {
            val addr = bytes[2].toInt() and 0xFF
            val function = bytes[3].toInt() and 0xFF
            lines += "地址=0x${"%02X".format(addr)} 功能=0x${"%02X".format(function)}"
            when (function) {
                0xA2 -> lines += "格子鎖 A2"
                0xA3 -> lines += "舊彈簧 A3 出貨"
                0xA4 -> lines += "履帶 A4"
                0xA9 -> {
                    // Only a full 15-byte A9 frame is decoded: Yn and Xn at bytes 4 and 5, then
                    // count, wait seconds and drop seconds at bytes 7, 8 and 9.
                    if (bytes.size == 15) {
                        lines += "A9 綜合出貨 Yn=${bytes[4].toInt() and 0xFF} Xn=${bytes[5].toInt() and 0xFF}"
                        lines += "個數=${bytes[7].toInt() and 0xFF} 等待=${bytes[8].toInt() and 0xFF}s 掉貨=${bytes[9].toInt() and 0xFF}s"
                    } else {
                        warnings += "A9 標準整幀為 15 字節（字節碼 0F）"
                    }
                }
                else -> warnings += "功能碼 0x${"%02X".format(function)} 非常見出貨指令"
            }
        }

        var crcOk = true
        if (bytes.size >= 6) {
            // The CRC covers everything before the last three bytes. For a 15-byte frame, that is
            // bytes 0–11, checked against bytes 12–13 formatted as four uppercase hex digits.
            val bodyWithoutCrc = bytes.copyOfRange(0, bytes.size - 3)
            val calc = VmCardCrc16.calculateCrc16(bodyWithoutCrc)
            val embedded = "%02X%02X".format(
                bytes[bytes.size - 3].toInt() and 0xFF,
                bytes[bytes.size - 2].toInt() and 0xFF,
            )
            if (calc != embedded) {
                val msg = "CRC 不符：計算 $calc，幀內 $embedded"
                // Without strictChecksum, a CRC mismatch is only a warning, so the frame stays
                // sendable but not ok.
                if (strictChecksum) errors += msg else warnings += msg
                crcOk = false
            } else {
                lines += "CRC OK（$embedded）"
            }
        }

        val spaced = formatSpaced(n)
        val sendable = errors.isEmpty() &&
            bytes.size >= 6 &&
            bytes[0].toInt() and 0xFF == 0xFF &&
            bytes.last().toInt() and 0xFF == 0xFE
        val ok = sendable && crcOk && errors.isEmpty()

        return Analysis(
            hexNormalized = n,
            hexSpaced = spaced,
            ok = ok,
            sendable = sendable,
            errors = errors,
            warnings = warnings,
            summaryLines = lines,
        )
    }

    /**
     * 依現有 HEX 移除殘留 CRC 與停止碼後，重算字節碼與 CRC。
     */
    fun rechecksum(rawHex: String): Result<String> {
        val n = normalizeHex(rawHex)
        // Fewer than 12 hex digits means fewer than 6 bytes.
        if (n.length < 12 || n.length % 2 != 0) {
            return Result.failure(IllegalArgumentException("HEX 過短或長度非整字節"))
        }
        val bytes = runCatching { VmCardHex.hexStringToBytes(n) }.getOrElse {
            return Result.failure(it)
        }
        if (bytes.size < 6) return Result.failure(IllegalArgumentException("幀過短"))
        // The last three bytes are dropped as the old CRC and stop code. The length byte is set
        // back to body size plus 3, so 15 input bytes give 0x0F. The body hex goes through
        // VmCardCrc16.hexVerification, and FE is appended to its output.
        val body = bytes.copyOfRange(0, bytes.size - 3)
        val frameLen = body.size + 3
        body[1] = frameLen.toByte()
        val hex = VmCardHex.bytesToHex(body)
        val verified = VmCardCrc16.hexVerification(hex)
        return Result.success(formatSpaced(verified + "FE"))
    }
}
