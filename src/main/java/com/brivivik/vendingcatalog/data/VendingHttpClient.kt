/*
 * Holds one lazily built OkHttpClient that every create() call returns, so all callers share its
 * connection pool and its 15 s connect and 30 s read timeouts.
 */
package com.brivivik.vendingcatalog.data

import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

/** The OkHttpClient the repositories share: plain connect/read timeouts. */
object VendingHttpClient {
    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
    }

    fun create(): OkHttpClient = client
}
