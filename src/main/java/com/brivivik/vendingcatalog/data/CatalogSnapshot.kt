/*
 * One device's catalog at a point in time; copy() keeps loadedAtMillis, so a cached snapshot shows
 * its original load time.
 */
package com.brivivik.vendingcatalog.data

data class CatalogSnapshot(
    val deviceUid: String,
    val merchantName: String,
    val online: Boolean,
    val catalogVersion: Long,
    val summary: CatalogSummary,
    val items: List<CatalogItem>,
    val loadedAtMillis: Long = System.currentTimeMillis(),
    val fromMock: Boolean = false,
    val fromCache: Boolean = false
)
