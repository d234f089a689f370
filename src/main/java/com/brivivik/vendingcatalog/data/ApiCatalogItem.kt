/*
 * Moshi-mapped form of one catalog entry as the server sends it, with each snake_case JSON key
 * bound to a property by @Json. Every property has a default, so keys absent from the payload
 * become an empty string, zero or false.
 */
package com.brivivik.vendingcatalog.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ApiCatalogItem(
    @Json(name = "cabinet_no") val cabinetNo: String = "",
    @Json(name = "channel") val channel: Int = 0,
    @Json(name = "name") val name: String = "",
    @Json(name = "description") val description: String = "",
    @Json(name = "location_label") val locationLabel: String = "",
    @Json(name = "image_url") val imageUrl: String = "",
    @Json(name = "price_hkd") val priceHkd: Double = 0.0,
    @Json(name = "stock") val stock: Int = 0,
    @Json(name = "stock_unlimited") val stockUnlimited: Boolean = false,
    @Json(name = "in_stock") val inStock: Boolean = false,
    @Json(name = "pay_url") val payUrl: String = "",
)
