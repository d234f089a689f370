/*
 * One catalog entry: cabinet number and channel, display text, image and payment URLs, HKD price
 * and stock flags.
 */
package com.brivivik.vendingcatalog.data

data class CatalogItem(
    val cabinetNo: String,
    val channel: Int,
    val title: String,
    val subtitle: String,
    val locationLabel: String,
    val imageUrl: String,
    val priceHkd: Double,
    val stock: Int,
    val stockUnlimited: Boolean,
    val inStock: Boolean,
    val payUrl: String
)
