/*
 * hexVerification parses the hex body with VmCardHex, runs calculateCrc16 over the bytes and
 * appends the four-digit result to the text it was given.
 */
package com.brivivik.vendingcatalog.hardware.vmcard

/**
 * CRC-16/MODBUS（反射多項式 0xA001、初值 0xFFFF），幀內低位元組在前。
 */
object VmCardCrc16 {

    /** 四位大寫 HEX，依幀內順序（低位元組在前）。 */
    fun calculateCrc16(bytes: ByteArray): String {
        var crc = 0xFFFF
        for (b in bytes) {
            crc = crc xor (b.toInt() and 0xFF)
            repeat(8) {
                crc = if (crc and 1 != 0) (crc ushr 1) xor 0xA001 else crc ushr 1
            }
        }
        // The low byte is printed first: a final crc of 0x4B37 gives "374B".
        return "%02X%02X".format(crc and 0xFF, crc ushr 8)
    }

    /** 在 HEX 本體（自 FF 起）後附上 CRC。 */
    fun hexVerification(hex: String): String =
        hex + calculateCrc16(VmCardHex.hexStringToBytes(hex))
}
