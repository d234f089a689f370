package com.brivivik.vendingcatalog.hardware.vmcard

import java.util.Locale

/**
 * 發卡機機型：彈簧 / 格子櫃 / 履帶。
 */
enum class VmCardMachineType {
    SPRINGS,
    LATTICES,
    PEDRAIL,
    ;

    /** 儲存用鍵值，例 "springs"。 */
    val storageKey: String
        get() = name.lowercase(Locale.ROOT)

    companion object {
        // Null, blank or unrecognised keys fall back to SPRINGS.
        fun fromStorageKey(raw: String?): VmCardMachineType {
            val trimmed = raw?.trim()?.lowercase(Locale.ROOT)
            return entries.firstOrNull { it.storageKey == trimmed } ?: SPRINGS
        }
    }
}
