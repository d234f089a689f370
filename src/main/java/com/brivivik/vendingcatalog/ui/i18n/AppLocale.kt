/*
 * Lists three UI locales with display labels and resolves a code string to one of them.
 */
package com.brivivik.vendingcatalog.ui.i18n

/** App-wide UI language codes (BCP-47). */
enum class AppLocale(val code: String, val shortLabel: String) {
    ZH_TW("zh-TW", "繁體"),
    ZH_CN("zh-CN", "简体"),
    EN("en", "Eng"),
    ;

    companion object {
        fun fromCode(raw: String?): AppLocale {
            val c = raw?.trim().orEmpty()
            // Trims and compares case-insensitively, so " EN " gives EN; null, blank or unmatched
            // input falls back to ZH_TW.
            return entries.firstOrNull { it.code.equals(c, ignoreCase = true) } ?: ZH_TW
        }
    }
}
