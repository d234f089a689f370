/*
 * Moshi-mapped heartbeat reply; settingsRev stays null when "settings_rev" is absent, so callers
 * can tell absence apart from a number.
 */
package com.brivivik.vendingcatalog.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ApiHeartbeatResponse(
    @param:Json(name = "ok") val ok: Boolean = false,
    @param:Json(name = "error") val error: String? = null,
    @param:Json(name = "settings_rev") val settingsRev: Long? = null,
)
