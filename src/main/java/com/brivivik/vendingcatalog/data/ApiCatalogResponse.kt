/*
 * Moshi-mapped envelope of a catalog reply, carrying ApiCatalogItem entries plus device, merchant,
 * version and summary fields. When keys are absent, ok is false and online is true, and the
 * nullable fields, items and error among them, are null.
 */
package com.brivivik.vendingcatalog.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ApiCatalogResponse(
    @Json(name = "ok") val ok: Boolean = false,
    @Json(name = "device_uid") val deviceUid: String? = null,
    @Json(name = "merchant_name") val merchantName: String? = null,
    @Json(name = "online") val online: Boolean = true,
    @Json(name = "catalog_version") val catalogVersion: Long = 0,
    @Json(name = "summary") val summary: ApiSummary? = null,
    @Json(name = "items") val items: List<ApiCatalogItem>? = null,
    @Json(name = "error") val error: String? = null,
)
