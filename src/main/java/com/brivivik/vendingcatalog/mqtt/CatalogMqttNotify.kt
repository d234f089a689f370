/*
 * Turns raw MQTT payloads, read as UTF-8 JSON objects, into four immutable value types: a catalog
 * notify, and dispense, ping and settings commands. Every parser returns null for an empty
 * payload, malformed JSON or any thrown exception. The three command parsers also return null when
 * "type" does not match, compared case-insensitively. Optional fields become null when they are
 * absent or explicit JSON null, instead of taking org.json's opt defaults, so callers can tell a
 * missing field from a zero or false.
 */
package com.brivivik.vendingcatalog.mqtt

import org.json.JSONObject

/**
 * No "type" check is made here, so any JSON object yields a notify, and a missing "reason" becomes
 * "catalog_updated".
 */
fun parseCatalogMqttPayload(payload: ByteArray): CatalogMqttNotify? =
    try {
        if (payload.isEmpty()) null
        else {
            val o = JSONObject(String(payload, Charsets.UTF_8))
            // A blank "order_no" or "dispense_mode" becomes null. "channel" survives only when
            // present and above zero, so {"channel":0} gives null. The has/isNull pairs stop an
            // explicit JSON null from turning into optLong or optInt's 0.
            CatalogMqttNotify(
                reason = o.optString("reason", "catalog_updated"),
                orderNo = o.optString("order_no").takeIf { it.isNotBlank() },
                catalogVersion =
                    if (o.has("catalog_version") && !o.isNull("catalog_version")) {
                        o.optLong("catalog_version")
                    } else {
                        null
                    },
                channel = o.optInt("channel").takeIf { o.has("channel") && it > 0 },
                dispenseMode = o.optString("dispense_mode").takeIf { it.isNotBlank() },
                addressCode =
                    if (o.has("address_code") && !o.isNull("address_code")) o.optInt("address_code") else null,
                triggerTimeSec =
                    if (o.has("trigger_time_sec") && !o.isNull("trigger_time_sec")) {
                        o.optInt("trigger_time_sec")
                    } else {
                        null
                    },
                dropTimeSec =
                    if (o.has("drop_time_sec") && !o.isNull("drop_time_sec")) {
                        o.optInt("drop_time_sec")
                    } else {
                        null
                    },
            )
        }
    } catch (_: Exception) { null }

/**
 * Accepts only type "dispense" with a non-blank trimmed request_id and with row and col both
 * present and at least 0. "turns" is clamped to 1..255, so 0 becomes 1, 300 becomes 255, and a
 * missing value becomes 1.
 */
fun parseAppDispenseCmd(payload: ByteArray): AppDispenseCmd? {
    if (payload.isEmpty()) return null
    return try {
        val o = JSONObject(String(payload, Charsets.UTF_8))
        // The returns inside try leave the whole function, so a rejection here needs no exception.
        if (!o.optString("type", "").equals("dispense", ignoreCase = true)) return null
        val id = o.optString("request_id").trim()
        if (id.isBlank()) return null
        // The -1 defaults make a missing row or col fail the check just below.
        val row = o.optInt("row", -1)
        val col = o.optInt("col", -1)
        if (row < 0 || col < 0) return null
        AppDispenseCmd(
            requestId = id,
            row = row,
            col = col,
            turns = o.optInt("turns", 1).coerceIn(1, 255),
            reason = o.optString("reason").takeIf { it.isNotBlank() },
        )
    } catch (_: Exception) {
        null
    }
}

/**
 * Both "ping" and "wake" map to the same AppPingCmd, and a blank request_id after trimming rejects
 * the payload.
 */
fun parseAppPingCmd(payload: ByteArray): AppPingCmd? = try {
    if (payload.isEmpty()) null
    else {
        val o = JSONObject(String(payload, Charsets.UTF_8))
        val type = o.optString("type", "")
        if (!type.equals("ping", ignoreCase = true) && !type.equals("wake", ignoreCase = true)) {
            null
        } else {
            val requestId = o.optString("request_id").trim()
            if (requestId.isBlank()) null else AppPingCmd(
                requestId = requestId,
                reason = o.optString("reason").takeIf { it.isNotBlank() },
            )
        }
    }
} catch (_: Exception) {
    null
}

fun parseAppSettingsCmd(payload: ByteArray): AppSettingsCmd? = try {
    if (payload.isEmpty()) null
    else {
        val o = JSONObject(String(payload, Charsets.UTF_8))
        if (!o.optString("type", "").equals("settings", ignoreCase = true)) null
        else {
            // A missing or blank request_id falls back to "settings" instead of rejecting, so
            // settings commands are never dropped for lacking an id.
            val requestId = o.optString("request_id").trim().ifBlank { "settings" }
            AppSettingsCmd(
                requestId = requestId,
                adminPassword =
                    if (o.has("admin_password") && !o.isNull("admin_password")) {
                        // A whitespace-only password becomes null, the same as absent, so this
                        // path can never carry an empty password.
                        o.optString("admin_password").trim().ifBlank { null }
                    } else {
                        null
                    },
                showNavBar =
                    if (o.has("show_nav_bar") && !o.isNull("show_nav_bar")) {
                        // A present value that optBoolean cannot read as a boolean gives false,
                        // not null.
                        o.optBoolean("show_nav_bar")
                    } else {
                        null
                    },
                presenceMode =
                    if (o.has("presence_mode") && !o.isNull("presence_mode")) {
                        o.optString("presence_mode").trim().ifBlank { null }
                    } else {
                        null
                    },
                heartbeatIntervalSec =
                    if (o.has("heartbeat_interval_sec") && !o.isNull("heartbeat_interval_sec")) {
                        // A present value that optInt cannot read gives 0, not null.
                        // "settings_rev" below defaults to 0 when absent.
                        o.optInt("heartbeat_interval_sec")
                    } else {
                        null
                    },
                settingsRev = o.optLong("settings_rev", 0L),
            )
        }
    }
} catch (_: Exception) {
    null
}

/** A notify on vending/{uid}/catalog; the reason tells a paid order or a TTL dispense test apart. */
data class CatalogMqttNotify(
    val reason: String,
    val orderNo: String? = null,
    val catalogVersion: Long? = null,
    val channel: Int? = null,
    val dispenseMode: String? = null,
    val addressCode: Int? = null,
    val triggerTimeSec: Int? = null,
    val dropTimeSec: Int? = null,
) {
    /**
     * Both flags match case-insensitively, and any other reason, including the default
     * "catalog_updated", leaves both false.
     */
    val isOrderPaid: Boolean get() = reason.equals("order_paid", ignoreCase = true)
    val isTtlDispenseTest: Boolean get() = reason.equals("ttl_dispense_test", ignoreCase = true)
}

/**
 * When built by parseAppDispenseCmd, row and col are at least 0 and turns lies in 1..255.
 */
data class AppDispenseCmd(
    val requestId: String,
    val row: Int,
    val col: Int,
    val turns: Int,
    val reason: String? = null,
)

/**
 * When built by parseAppPingCmd, requestId is trimmed and non-blank.
 */
data class AppPingCmd(val requestId: String, val reason: String? = null)

/**
 * A null field means the payload did not set that setting.
 */
data class AppSettingsCmd(
    val requestId: String,
    val adminPassword: String? = null,
    val showNavBar: Boolean? = null,
    val presenceMode: String? = null,
    val heartbeatIntervalSec: Int? = null,
    val settingsRev: Long = 0L,
)
