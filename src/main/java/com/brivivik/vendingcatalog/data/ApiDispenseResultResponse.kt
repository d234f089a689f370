/*
 * Moshi-mapped reply to a dispense request; when the JSON omits "ok", the default false applies.
 */
package com.brivivik.vendingcatalog.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ApiDispenseResultResponse(
    @param:Json(name = "ok") val ok: Boolean = false,
    @param:Json(name = "error") val error: String? = null,
)
