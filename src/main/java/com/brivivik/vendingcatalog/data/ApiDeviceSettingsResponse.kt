/*
 * Models a device settings reply that a Moshi-generated adapter decodes, with each setting
 * nullable so an absent key reads as null.
 */
package com.brivivik.vendingcatalog.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Only ok has a non-null default, which is false when the key is missing.
 */
@JsonClass(generateAdapter = true)
data class ApiDeviceSettingsResponse(
    @Json(name = "ok") val ok: Boolean = false,
    @Json(name = "error") val error: String? = null,
    @Json(name = "admin_password") val adminPassword: String? = null,
    @Json(name = "show_nav_bar") val showNavBar: Boolean? = null,
    @Json(name = "presence_mode") val presenceMode: String? = null,
    @Json(name = "heartbeat_interval_sec") val heartbeatIntervalSec: Int? = null,
    @Json(name = "online_ttl_sec") val onlineTtlSec: Int? = null,
    @Json(name = "settings_rev") val settingsRev: Long? = null,
)
