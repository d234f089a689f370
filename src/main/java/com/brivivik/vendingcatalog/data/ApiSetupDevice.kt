/*
 * One device entry in a setup device list, read from snake_case JSON by a generated Moshi adapter.
 */
package com.brivivik.vendingcatalog.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Every field has a default, so an entry missing keys still parses, with deviceUid empty and
 * online false.
 */
@JsonClass(generateAdapter = true)
data class ApiSetupDevice(
    @param:Json(name = "device_uid") val deviceUid: String = "",
    @param:Json(name = "merchant_name") val merchantName: String? = null,
    @param:Json(name = "location_label") val locationLabel: String? = null,
    @param:Json(name = "online") val online: Boolean = false,
)
