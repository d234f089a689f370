/*
 * Stock counts parsed by a generated Moshi adapter; any count the JSON omits reads as 0.
 */
package com.brivivik.vendingcatalog.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ApiSummary(
    @param:Json(name = "in_stock") val inStock: Int = 0,
    @param:Json(name = "unavailable") val unavailable: Int = 0,
    @param:Json(name = "total") val total: Int = 0,
)
