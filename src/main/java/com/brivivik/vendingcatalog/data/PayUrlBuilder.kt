/*
 * Rewrites pay URLs onto the configured Pay Base host and decides whether a catalog item may be
 * paid for.
 */
@file:JvmName("PayUrlBuilderKt")

package com.brivivik.vendingcatalog.data

import android.net.Uri

/**
 * App pays against the configured Pay Base host.
 * Path and query from the API pay_url are preserved.
 */
object PayUrlBuilder {
    /**
     * Keeps the path and query of payUrl but takes scheme, host and port from payBase; a base
     * given without a scheme is treated as https. A relative payUrl is first resolved against the
     * base, so its path is still kept.
     */
    fun withPayBase(payUrl: String, payBase: String): String {
        val url = payUrl.trim()
        val base = payBase.trim().trimEnd(*charArrayOf())
        if (url.isBlank() || base.isBlank()) return url

        return try {
            val baseUrl = if (base.contains("://")) base else "https://$base"
            val payBaseUri = Uri.parse(baseUrl)
            val payUriRaw = if (url.contains("://")) {
                Uri.parse(url)
            } else {
                Uri.parse("$baseUrl/${url.trimStart(*charArrayOf())}")
            }
            val path = payUriRaw.encodedPath.orEmpty()
            val query = payUriRaw.encodedQuery?.let { "?$it" }.orEmpty()
            val host = payBaseUri.host
            val scheme = payBaseUri.scheme
            val port = payBaseUri.port
            // Default ports for the scheme are dropped, while a base with an explicit port such as
            // 8080 keeps it.
            val portPart = when {
                port == -1 -> ""
                scheme == "https" && port == 443 -> ""
                scheme == "http" && port == 80 -> ""
                else -> ":$port"
            }
            "$scheme://$host$portPart$path$query"
        } catch (_: Exception) {
            // Any parse failure returns the trimmed pay URL unchanged.
            url
        }
    }

    fun payBaseHost(payBase: String): String {
        val trimmed = payBase.trim().trimEnd(*charArrayOf())
        if (trimmed.isBlank()) return ""
        return try {
            val uri = Uri.parse(if (trimmed.contains("://")) trimmed else "https://$trimmed")
            uri.host.orEmpty()
        } catch (_: Exception) {
            ""
        }
    }
}

/** No stock and not unlimited — do not allow payment. */
val CatalogItem.isSoldOut: Boolean
    get() = !stockUnlimited && stock <= 0

/**
 * Also requires the inStock flag; an unlimited item with stock 0 still passes when inStock is
 * true.
 */
fun CatalogItem.canPay(): Boolean = inStock && !isSoldOut
