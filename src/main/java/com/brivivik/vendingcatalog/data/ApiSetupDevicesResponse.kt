/*
 * Moshi-mapped list of setup devices; devices is null rather than empty when "devices" is absent,
 * so callers handle both.
 */
package com.brivivik.vendingcatalog.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ApiSetupDevicesResponse(
    @param:Json(name = "ok") val ok: Boolean = false,
    @param:Json(name = "devices") val devices: List<ApiSetupDevice>? = null,
    @param:Json(name = "error") val error: String? = null,
)
