/*
 * Gives each dispense mode the function code byte sent in the frame and a lowercase key for
 * storing it.
 */
package com.brivivik.vendingcatalog.hardware.ttlboard

import java.util.Locale

/**
 * 出貨功能碼：彈簧 / 推動電機 / 鎖控電機。
 */
enum class TtlVendingDispenseMode(val funcCode: Int) {
    SPRING(0x60),
    PUSH_PLATE(0x90),
    LOCK(0x50),
    ;

    val storageKey: String
        get() = name.lowercase(Locale.ROOT)

    companion object {
        // Null or unmatched keys fall back to SPRING.
        fun fromStorageKey(raw: String?): TtlVendingDispenseMode {
            val trimmed = raw?.trim()?.lowercase()
            return entries.firstOrNull { it.storageKey == trimmed } ?: SPRING
        }
    }
}
