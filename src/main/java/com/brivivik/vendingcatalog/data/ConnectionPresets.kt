/*
 * Holds fixed lists of API and Pay host presets and maps between a preset's key, label and URL.
 * Lookups by URL compare normalized strings, and a URL that matches no preset is reported as the
 * CUSTOM key, whose label comes from the user-supplied value instead of the list.
 */
package com.brivivik.vendingcatalog.data

/** Built-in API / Pay host presets. */
object ConnectionPresets {

    data class UrlPreset(val key: String, val label: String, val url: String)

    const val PRODUCTION = "production"

    const val UAT = ""
    const val CUSTOM = "__custom__"

    val API_PRESETS = listOf(
        UrlPreset(PRODUCTION, "Production (Main)", "https://admin.production.example/adminbackend"),
        UrlPreset(UAT, "", "https://admin.staging.example/adminbackend"),
    )

    val PAY_PRESETS = listOf(
        UrlPreset(PRODUCTION, "Production", "https://coin.production.example"),
        UrlPreset(UAT, "", "https://coin.staging.example"),
    )

    val API_BASES: List<String> = API_PRESETS.map { it.url }
    val PAY_BASES: List<String> = PAY_PRESETS.map { it.url }

    fun normalizeUrl(url: String): String = url.trim().trimEnd(*charArrayOf())

    /**
     * Both sides go through normalizeUrl, so a stored URL with surrounding whitespace still
     * matches; returns null when nothing matches.
     */
    fun matchApiPreset(url: String): UrlPreset? {
        val n = normalizeUrl(url)
        return API_PRESETS.find { normalizeUrl(it.url) == n }
    }

    fun matchPayPreset(url: String): UrlPreset? {
        val n = normalizeUrl(url)
        return PAY_PRESETS.find { normalizeUrl(it.url) == n }
    }

    /**
     * For example, a hand-typed API URL that equals no preset URL yields CUSTOM.
     */
    fun apiPresetKey(url: String): String =
        matchApiPreset(url)?.key ?: CUSTOM

    fun payPresetKey(url: String): String =
        matchPayPreset(url)?.key ?: CUSTOM

    fun apiUrlForKey(key: String): String? =
        API_PRESETS.find { it.key == key }?.url

    fun payUrlForKey(key: String): String? =
        PAY_PRESETS.find { it.key == key }?.url

    /**
     * CUSTOM shows the trimmed custom value; a key not found in the list is returned as its own
     * label.
     */
    fun apiLabelForKey(key: String, customValue: String): String = when (key) {
        CUSTOM -> customValue.trim().ifBlank { "" }
        else -> API_PRESETS.find { it.key == key }?.label ?: key
    }

    fun payLabelForKey(key: String, customValue: String): String = when (key) {
        CUSTOM -> customValue.trim().ifBlank { "" }
        else -> PAY_PRESETS.find { it.key == key }?.label ?: key
    }
}
