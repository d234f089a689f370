/*
 * Heartbeat request body, written by a Moshi adapter generated at build time under the snake_case
 * keys named below.
 */
package com.brivivik.vendingcatalog.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * online defaults to true, so a caller passing only deviceUid reports the device as online.
 */
@JsonClass(generateAdapter = true)
data class ApiHeartbeatBody(
    @param:Json(name = "device_uid") val deviceUid: String,
    @param:Json(name = "online") val online: Boolean = true,
    @param:Json(name = "app_version") val appVersion: String? = null,
    @param:Json(name = "mqtt_connected") val mqttConnected: Boolean? = null,
)
