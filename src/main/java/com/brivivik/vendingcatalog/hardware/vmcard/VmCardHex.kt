/*
 * Converts between hex text and bytes; parsing validates the text first, and every formatting
 * function here prints uppercase.
 */
package com.brivivik.vendingcatalog.hardware.vmcard

/**
 * HEX 字串與位元組互轉。
 */
object VmCardHex {

    /** 忽略空白；長度須為偶數且只含 0–9、A–F，否則丟出例外。 */
    fun hexStringToBytes(hex: String): ByteArray {
        val clean = hex.replace(Regex("\\s"), "")
        require(clean.length % 2 == 0) { "HEX 長度須為偶數" }
        // Lowercase letters pass through uppercaseChar, so "0a 1b" parses to the bytes 0x0A and
        // 0x1B.
        require(clean.all { it in '0'..'9' || it.uppercaseChar() in 'A'..'F' }) { "HEX 含非十六進位字元" }
        return ByteArray(clean.length / 2) { clean.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
    }

    /** 大寫、無空白。 */
    fun bytesToHex(bytes: ByteArray, offset: Int = 0, length: Int = bytes.size - offset): String =
        (offset until offset + length).joinToString("") { "%02X".format(bytes[it].toInt() and 0xFF) }

    /** 一個位元組的兩位大寫 HEX，例 10 → "0A"。 */
    fun toHexByte(value: Int): String = "%02X".format(value)

    /** 十進位輸入（行、列、轉數、履帶值）轉兩位 HEX，例 "12" → "0C"；須為 0–255。 */
    fun normalizeCoord(raw: String): String {
        // " 255 " gives "FF"; "256", "-1" or "x" fail the require and throw
        // IllegalArgumentException.
        val value = raw.trim().toIntOrNull()
        require(value != null && value in 0..255) { "「$raw」須為 0–255 的整數" }
        return toHexByte(value)
    }
}
