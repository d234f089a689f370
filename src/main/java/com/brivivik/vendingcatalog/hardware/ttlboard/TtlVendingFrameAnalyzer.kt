/*
 * Parses a hex string into a vending dispatch frame, checks it, and returns a report with summary,
 * warning and error lines. `analyze` decodes the text through `VmCardHex` and reads fields at
 * fixed byte offsets. Each check runs only when the frame is long enough to hold it. Every path
 * ends in `finish`, which sets the final flags. `rechecksum` and `xorChecksum` share the same
 * checksum range, so a frame repaired by `rechecksum` passes the check in `analyze`.
 */
package com.brivivik.vendingcatalog.hardware.ttlboard

import com.brivivik.vendingcatalog.hardware.vmcard.VmCardHex

/**
 * 出貨 HEX 解析與校驗。
 *
 * - 幀頭 0D 24、幀尾 0D 0A、長度（小端）、XOR(索引 2～36) 寫入索引 37
 */
object TtlVendingFrameAnalyzer {

    /**
     * `sendable` and `ok` are independent flags: a frame with errors can still be sendable, and
     * `ok` is false whenever `errors` holds any entry.
     */
    data class Analysis(
        val sendable: Boolean,
        val ok: Boolean,
        val hexNormalized: String,
        val hexSpaced: String,
        val summaryLines: List<String>,
        val errors: List<String>,
        val warnings: List<String>,
    )

    /**
     * @param strictChecksum false＝校驗碼不符只列警告；true＝校驗碼不符列為錯誤
     */
    fun analyze(hexRaw: String, strictChecksum: Boolean = false): Analysis {
        val errors = mutableListOf<String>()
        val warnings = mutableListOf<String>()
        val summary = mutableListOf<String>()

        /**
         * A parse failure returns at once with empty hex. This makes `sendable` false, unlike the
         * later failures that still go through `finish`.
         */
        val bytes = runCatching { VmCardHex.hexStringToBytes(hexRaw) }.getOrElse { e ->
            return Analysis(
                sendable = false,
                ok = false,
                hexNormalized = "",
                hexSpaced = "",
                summaryLines = emptyList(),
                errors = listOf("HEX 格式錯誤：${e.message ?: "無法解析"}"),
                warnings = emptyList(),
            )
        }

        if (bytes.isEmpty()) {
            return Analysis(false, false, "", "", emptyList(), listOf("HEX 為空"), emptyList())
        }

        val hexNormalized = VmCardHex.bytesToHex(bytes)
        val hexSpaced = formatSpaced(hexNormalized)
        summary.add("位元組數：${bytes.size}")

        /**
         * Six bytes is the minimum needed to read the header, length and address.
         */
        if (bytes.size < 6) {
            errors.add("幀太短（至少 6 位元組）")
            return finish(errors, warnings, summary, hexNormalized, hexSpaced, strictChecksum)
        }

        val h0 = bytes[0].toInt() and 0xFF
        val h1 = bytes[1].toInt() and 0xFF
        if (h0 != 0x0D || h1 != 0x24) {
            warnings.add(
                "幀頭非 0D 24（目前 ${"%02X %02X".format(h0, h1)}），仍允許發送供測試",
            )
        } else {
            summary.add("幀頭：0D 24 ✓")
        }

        if (bytes.size >= 4) {
            // The length is little-endian. For example, low byte 0x28 and high byte 0x01 give
            // 0x0128 = 296. A mismatch is only a warning.
            val declaredLen = (bytes[2].toInt() and 0xFF) or ((bytes[3].toInt() and 0xFF) shl 8)
            summary.add("宣告長度：$declaredLen")
            if (bytes.size != declaredLen) {
                warnings.add("實際 ${bytes.size} 與宣告 $declaredLen 不符（仍可發送）")
            }
        }

        /**
         * The fields up to byte 8 are read only when at least nine bytes exist. Shorter frames
         * skip every check below.
         */
        if (bytes.size >= 9) {
            val func = bytes[4].toInt() and 0xFF
            val addr = bytes[5].toInt() and 0xFF
            val channel = bytes[6].toInt() and 0xFF
            val trigger = bytes[7].toInt() and 0xFF
            val detect = bytes[8].toInt() and 0xFF

            summary.add("功能碼：0x${"%02X".format(func)}（${describeFunc(func)}）")
            // The address is zero-based, so address 0 is shown as DIP position 1.
            summary.add("地址碼：$addr（DIP ${addr + 1} 檔）")
            summary.add("貨道號：$channel")
            summary.add("觸發：${trigger}s｜掉貨檢測：${if (detect == 0) "關" else "${detect}s"}")

            if (addr !in 0..7) warnings.add("地址碼 $addr 超出常見 0–7")
            if (channel !in 1..255) warnings.add("貨道號 $channel 不在 1–255")

            // A detect value of 0 means drop detection is off. That on/off state, together with
            // the channel, picks which manual example to compare against.
            val expectedExample = TtlVendingManualExamples.exampleForChannel(
                channel,
                detect != 0,
            )
            if (expectedExample != null) {
                // Spaces are stripped and the comparison ignores case, because `hexNormalized`
                // contains no spaces.
                val expectedNorm = expectedExample.replace(" ", "")
                if (!hexNormalized.equals(expectedNorm, ignoreCase = true)) {
                    summary.add("手冊同貨道範例：$expectedExample")
                } else {
                    summary.add("✓ 與 xlsx 手冊同貨道範例一致")
                }
            }

            if (bytes.size >= 38) {
                val stored = bytes[37].toInt() and 0xFF
                // `copyOfRange(2, 37)` covers indices 2 through 36, which is 35 bytes. The result
                // is compared with the stored byte at index 37.
                val computed = xorChecksum(bytes.copyOfRange(2, 37))
                summary.add(
                    "XOR 校驗：期望 ${"%02X".format(computed)}，實際 ${"%02X".format(stored)}" +
                        if (computed == stored) " ✓" else " ✗",
                )
                if (computed != stored) {
                    // `strictChecksum` only decides which list receives the mismatch. In strict
                    // mode, `ok` becomes false, but `sendable` does not change.
                    val bucket = if (strictChecksum) errors else warnings
                    bucket.add("校驗碼不符（可點「重算校驗」或關閉「發送前驗證校驗」）")
                }
            }

            if (bytes.size >= 40) {
                val e0 = bytes[38].toInt() and 0xFF
                val e1 = bytes[39].toInt() and 0xFF
                if (e0 != 0x0D || e1 != 0x0A) {
                    warnings.add("幀尾非 0D 0A")
                } else {
                    summary.add("幀尾：0D 0A ✓")
                }
            }
        }

        return finish(errors, warnings, summary, hexNormalized, hexSpaced, strictChecksum)
    }

    /** 重算並寫入 XOR 校驗（需至少 38 位元組） */
    fun rechecksum(hexRaw: String): Result<String> {
        val bytes = runCatching { VmCardHex.hexStringToBytes(hexRaw) }.getOrElse {
            return Result.failure(IllegalArgumentException("HEX 格式錯誤"))
        }
        if (bytes.size < 38) {
            return Result.failure(IllegalArgumentException("幀太短，無法重算校驗（需至少 38 位元組）"))
        }
        // The copy is patched so the decoded input array stays unchanged. The result is returned
        // in spaced form.
        val fixed = bytes.copyOf()
        fixed[37] = xorChecksum(fixed.copyOfRange(2, 37)).toByte()
        return Result.success(formatSpaced(VmCardHex.bytesToHex(fixed)))
    }

    fun formatSpaced(hex: String): String {
        // All whitespace is removed and the text is uppercased before splitting into pairs. An
        // odd-length string leaves a single character as the last group.
        val clean = hex.replace(Regex("\\s"), "").uppercase()
        if (clean.isEmpty()) return ""
        return clean.chunked(2).joinToString(" ")
    }

    /** 手冊範例 */
    val MANUAL_EXAMPLE_CH1 =
        "0D242800600001080A313233343536373839303132333400000000000000000000000000004E0D0A"

    private fun finish(
        errors: List<String>,
        warnings: List<String>,
        summary: List<String>,
        hexNormalized: String,
        hexSpaced: String,
        strictChecksum: Boolean,
    ): Analysis {
        // 可送出：只要能解析 HEX
        val sendable = hexNormalized.isNotBlank()
        return Analysis(
            sendable = sendable,
            ok = errors.isEmpty(),
            hexNormalized = hexNormalized,
            hexSpaced = hexSpaced,
            summaryLines = summary,
            errors = errors,
            warnings = warnings,
        )
    }

    /**
     * Any code not in this table gets the generic "unknown" label, so unknown codes never fail the
     * analysis.
     */
    private fun describeFunc(func: Int): String = when (func) {
        0x60 -> "彈簧機出貨"
        0x90 -> "推板機出貨"
        0xF0 -> "確認回包"
        0x50 -> "格子鎖"
        else -> "未知"
    }

    private fun xorChecksum(data: ByteArray): Int {
        var sum = 0
        for (b in data) {
            // Masking with 0xFF prevents sign extension of negative bytes. For example, 0x28 xor
            // 0x00 xor 0x60 gives 0x48.
            sum = sum xor (b.toInt() and 0xFF)
        }
        return sum and 0xFF
    }
}
