@file:JvmName("PayUrlBuilderKt")

package com.brivivik.vendingcatalog.data

/** No stock and not unlimited — do not allow payment. */
val CatalogItem.isSoldOut: Boolean
    get() = !stockUnlimited && stock <= 0

fun CatalogItem.canPay(): Boolean = inStock && !isSoldOut
