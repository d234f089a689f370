/*
 * Models a dispense result record for one request and device, which a Moshi-generated adapter
 * converts to and from JSON.
 */
package com.brivivik.vendingcatalog.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * requestId, deviceUid, ok and status have no defaults, so decoding JSON that lacks any of them
 * fails; the optional fields default to null, and zeroAmpRetried defaults to false.
 */
@JsonClass(generateAdapter = true)
data class ApiDispenseResultBody(
    @Json(name = "request_id") val requestId: String,
    @Json(name = "device_uid") val deviceUid: String,
    @Json(name = "ok") val ok: Boolean,
    @Json(name = "status") val status: String,
    @Json(name = "message") val message: String? = null,
    @Json(name = "sent_hex") val sentHex: String? = null,
    @Json(name = "rx_hex_spaced") val rxHexSpaced: String? = null,
    @Json(name = "current_raw") val currentRaw: Int? = null,
    @Json(name = "current_amp") val currentAmp: String? = null,
    @Json(name = "echo_row") val echoRow: Int? = null,
    @Json(name = "echo_col") val echoCol: Int? = null,
    @Json(name = "zero_amp_retried") val zeroAmpRetried: Boolean = false,
    @Json(name = "a9_status") val a9Status: Int? = null,
    @Json(name = "ts") val ts: Long? = null,
)
