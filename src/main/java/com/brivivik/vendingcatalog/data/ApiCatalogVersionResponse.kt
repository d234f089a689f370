/*
 * Models a catalog version reply that a Moshi-generated adapter decodes from JSON.
 */
package com.brivivik.vendingcatalog.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Missing keys yield ok false and catalogVersion 0.
 */
@JsonClass(generateAdapter = true)
data class ApiCatalogVersionResponse(
    @Json(name = "ok") val ok: Boolean = false,
    @Json(name = "error") val error: String? = null,
    @Json(name = "device_uid") val deviceUid: String? = null,
    @Json(name = "catalog_version") val catalogVersion: Long = 0,
    @Json(name = "synced_at") val syncedAt: Long? = null,
)
