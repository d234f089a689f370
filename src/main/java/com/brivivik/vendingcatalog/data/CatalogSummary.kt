/*
 * Catalog item counts by availability, together with the overall total.
 */
package com.brivivik.vendingcatalog.data

data class CatalogSummary(
    val inStockCount: Int,
    val unavailableCount: Int,
    val totalCount: Int
)
