/*
 * Keeps one catalog snapshot as JSON in the app's private files directory, using Moshi with Kotlin
 * reflection. save overwrites it, and load returns it only when the device uid matches, marked as
 * offline and cached.
 */
package com.brivivik.vendingcatalog.data

import android.content.Context
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.io.File

class CatalogCache(
    context: Context
) {
    private val cacheFile = File(context.filesDir, CACHE_FILE_NAME)
    private val adapter: JsonAdapter<CatalogSnapshot> = Moshi.Builder()
        .add(KotlinJsonAdapterFactory())
        .build()
        .adapter(CatalogSnapshot::class.java)

    fun load(deviceUid: String): CatalogSnapshot? {
        // A blank uid or a missing file returns null without reading the disk.
        if (deviceUid.isBlank() || !cacheFile.exists()) return null

        return try {
            val snapshot = adapter.fromJson(cacheFile.readText()) ?: return null
            // A snapshot saved for another device is ignored but left on disk.
            if (snapshot.deviceUid != deviceUid) return null
            snapshot.copy(
                online = false,
                fromCache = true
            )
        } catch (e: Exception) {
            null
        }
    }

    fun save(snapshot: CatalogSnapshot) {
        try {
            // Storing fromCache as false keeps the flag meaningful only after load sets it; write
            // failures are silently dropped.
            cacheFile.writeText(adapter.toJson(snapshot.copy(fromCache = false)))
        } catch (e: Exception) {
        }
    }

    fun clear() {
        if (cacheFile.exists()) {
            cacheFile.delete()
        }
    }

    companion object {
        private const val CACHE_FILE_NAME = "catalog_cache.json"
    }
}
