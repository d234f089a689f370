/*
 * Wraps the device backend's HTTP API. Each call reads the device uid, token and API base from
 * DevicePreferences, gets a Retrofit API object for that base, and turns the response or any error
 * into a Result carrying an IllegalStateException message. loadCatalog saves each fresh snapshot
 * to CatalogCache and falls back to that cache when the fetch fails; peekCachedCatalog reads the
 * same cache directly. Mock mode answers without any network access in every device call except
 * fetchSetupDevices and testSync.
 */
package com.brivivik.vendingcatalog.data

import com.brivivik.vendingcatalog.BuildConfig
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import java.util.concurrent.ConcurrentHashMap

/**
 * Preferences are read again on every call, so a changed uid, token, base or mock flag takes
 * effect on the next request without rebuilding this object.
 */
class CatalogRepository(
    private val preferences: DevicePreferences,
    private val catalogCache: CatalogCache,
) {
    /**
     * The same Moshi instance backs every Retrofit converter and the error-body parsing in
     * parseHttpError.
     */
    private val moshi = Moshi.Builder()
        .add(KotlinJsonAdapterFactory())
        .build()

    /**
     * A single HTTP client is shared by every Retrofit instance built in buildApi.
     */
    private val http = VendingHttpClient.create()

    /**
     * Holds API proxies keyed by the slash-normalized base URL, so each distinct base is built
     * once and then reused across calls.
     */
    private val apiByBase = ConcurrentHashMap<String, DeviceCatalogApi>()

    /** 回傳本機快取的目錄；mock／未填 device_uid 時為 null */
    fun peekCachedCatalog(): CatalogSnapshot? {
        // In mock mode there is no real cache to show, so callers get null just as they do when no
        // uid is set.
        if (preferences.useMockData) return null
        val uid = preferences.deviceUid
        if (uid.isBlank()) return null
        return catalogCache.load(uid)
    }

    fun clearCache() {
        catalogCache.clear()
    }

    private fun buildApi(base: String): DeviceCatalogApi {
        val key = base.ensureTrailingSlash()
        return apiByBase.getOrPut(key) {
            Retrofit.Builder()
                .baseUrl(key)
                .client(http)
                .addConverterFactory(MoshiConverterFactory.create(moshi))
                .build()
                .create(DeviceCatalogApi::class.java)
        }
    }

    suspend fun fetchSetupDevices(apiBase: String): Result<List<ApiSetupDevice>> = withContext(Dispatchers.IO) {
        // A blank argument falls back to the saved effective base, while a non-blank one lets a
        // caller probe a base that has not been saved yet.
        val base = apiBase.ifBlank { preferences.effectiveApiBase }
        try {
            val api = buildApi(base)
            val response = api.fetchSetupDevices()
            if (!response.ok) {
                Result.failure(IllegalStateException(response.error ?: "無法載入 device 列表"))
            } else {
                // A missing devices list becomes an empty success, and entries with a blank uid
                // are dropped.
                Result.success(response.devices.orEmpty().filter { it.deviceUid.isNotBlank() })
            }
        } catch (e: HttpException) {
            // HttpException is a RuntimeException, so it must be caught before the generic
            // Exception clause to get the parsed server message.
            Result.failure(IllegalStateException(parseHttpError(e)))
        } catch (e: Exception) {
            Result.failure(IllegalStateException(e.message ?: "連線失敗"))
        }
    }

    suspend fun sendHeartbeat(
        online: Boolean = true,
        mqttConnected: Boolean? = null,
    ): Result<ApiHeartbeatResponse> = withContext(Dispatchers.IO) {
        // Mock mode reports a successful heartbeat without contacting the server.
        if (preferences.useMockData) return@withContext Result.success(ApiHeartbeatResponse(ok = true))
        val uid = preferences.deviceUid.trim()
        if (uid.isBlank()) {
            return@withContext Result.failure(IllegalStateException("缺少 device_uid"))
        }
        // A blank token gives a null authorization argument rather than a "Bearer " header with
        // nothing after it.
        val token = preferences.deviceToken.trim().takeIf { it.isNotBlank() }
        val auth = token?.let { "Bearer $it" }
        try {
            val api = buildApi(preferences.effectiveApiBase)
            // The body carries the uid, the online flag, the optional MQTT state and the app's
            // build version name.
            val response = api.sendHeartbeat(
                ApiHeartbeatBody(
                    deviceUid = uid,
                    online = online,
                    appVersion = BuildConfig.VERSION_NAME,
                    mqttConnected = mqttConnected,
                ),
                authorization = auth,
            )
            if (!response.ok) {
                Result.failure(IllegalStateException(response.error ?: "heartbeat 失敗"))
            } else {
                Result.success(response)
            }
        } catch (e: HttpException) {
            Result.failure(IllegalStateException(parseHttpError(e)))
        } catch (e: Exception) {
            Result.failure(IllegalStateException(e.message ?: "heartbeat 失敗"))
        }
    }

    suspend fun fetchDeviceSettings(): Result<ApiDeviceSettingsResponse> {
        // Mock mode returns a response that only has ok set. Every other field keeps its default.
        if (preferences.useMockData) return Result.success(ApiDeviceSettingsResponse(ok = true))
        val uid = preferences.deviceUid.trim()
        if (uid.isBlank()) {
            return Result.failure(IllegalStateException("缺少 device_uid"))
        }
        val token = preferences.deviceToken.trim().takeIf { it.isNotBlank() }
        val auth = token?.let { "Bearer $it" }
        return try {
            val api = buildApi(preferences.effectiveApiBase)
            val response = api.fetchDeviceSettings(uid, authorization = auth)
            if (!response.ok) {
                Result.failure(IllegalStateException(response.error ?: "讀取 settings 失敗"))
            } else {
                Result.success(response)
            }
        } catch (e: HttpException) {
            Result.failure(IllegalStateException(parseHttpError(e)))
        } catch (e: Exception) {
            Result.failure(IllegalStateException(e.message ?: "讀取 settings 失敗"))
        }
    }

    /** 檢查遠端目錄版本是否比本機新；本機版本 <= 0 時視為有更新 */
    suspend fun isRemoteCatalogNewer(localVersion: Long): Result<Boolean> {
        // Mock mode never reports a newer catalog, so callers will not trigger a reload.
        if (preferences.useMockData) return Result.success(false)
        val uid = preferences.deviceUid.trim()
        if (uid.isBlank()) {
            return Result.failure(IllegalStateException("缺少 device_uid"))
        }
        val token = preferences.deviceToken.trim().takeIf { it.isNotBlank() }
        val auth = token?.let { "Bearer $it" }
        return try {
            val api = buildApi(preferences.effectiveApiBase)
            val response = api.fetchCatalogVersion(uid, authorization = auth)
            if (!response.ok) {
                Result.failure(IllegalStateException(response.error ?: "讀取 catalog-version 失敗"))
            } else {
                val remote = response.catalogVersion
                // With local 0, the result is true whatever the remote value is. With local 5,
                // remote 5 gives false and remote 6 gives true.
                Result.success(localVersion <= 0L || remote > localVersion)
            }
        } catch (e: HttpException) {
            Result.failure(IllegalStateException(parseHttpError(e)))
        } catch (e: Exception) {
            Result.failure(IllegalStateException(e.message ?: "讀取 catalog-version 失敗"))
        }
    }

    suspend fun reportDispenseResult(body: ApiDispenseResultBody): Result<Unit> {
        if (preferences.useMockData) return Result.success(Unit)
        // These checks use the uid inside the body, not the one in preferences. An empty request
        // or device id fails before any network call.
        if (body.requestId.isBlank() || body.deviceUid.isBlank()) {
            return Result.failure(IllegalStateException("缺少 request_id／device_uid"))
        }
        val token = preferences.deviceToken.trim().takeIf { it.isNotBlank() }
        val auth = token?.let { "Bearer $it" }
        return try {
            val api = buildApi(preferences.effectiveApiBase)
            val response = api.reportDispenseResult(body, authorization = auth)
            if (!response.ok) {
                Result.failure(IllegalStateException(response.error ?: "dispense-result 失敗"))
            } else {
                Result.success(Unit)
            }
        } catch (e: HttpException) {
            Result.failure(IllegalStateException(parseHttpError(e)))
        } catch (e: Exception) {
            Result.failure(IllegalStateException(e.message ?: "dispense-result 失敗"))
        }
    }

    /**
     * Uses only the arguments, not preferences. It neither writes to the cache nor falls back to
     * it, so unsaved settings can be checked without side effects.
     */
    suspend fun testSync(deviceUid: String, apiBase: String, deviceToken: String): Result<CatalogSnapshot> {
        // A blank base is replaced by a fixed default address here, not by the saved effective
        // base.
        val base = apiBase.ifBlank { "https://admin.vendor.example/adminbackend" }
        if (deviceUid.isBlank()) {
            return Result.failure(IllegalStateException("請在設定中填寫 device_uid"))
        }
        return try {
            val api = buildApi(base)
            // The token is not trimmed here, unlike in the heartbeat, settings and version calls.
            val auth = deviceToken.ifBlank { null }?.let { "Bearer $it" }
            val response = api.fetchCatalog(deviceUid, authorization = auth)
            if (!response.ok) {
                Result.failure(IllegalStateException(response.error ?: "API 回傳錯誤"))
            } else {
                Result.success(response.toSnapshot())
            }
        } catch (e: HttpException) {
            Result.failure(IllegalStateException(parseHttpError(e)))
        } catch (e: Exception) {
            Result.failure(IllegalStateException(e.message ?: "連線失敗"))
        }
    }

    suspend fun loadCatalog(forceMock: Boolean = false): Result<CatalogSnapshot> = withContext(Dispatchers.IO) {
        // forceMock takes precedence over the preference. The mock snapshot still receives the
        // saved uid and pay base, even when the uid is blank.
        val mock = forceMock || preferences.useMockData
        val pay = preferences.effectivePayBase
        val uid = preferences.deviceUid
        if (mock) {
            return@withContext Result.success(MockCatalog.snapshot(deviceUid = uid, payBase = pay))
        }
        val base = preferences.effectiveApiBase
        // The uid check comes after the mock branch, so mock data loads even when no device_uid is
        // set.
        if (uid.isBlank()) {
            return@withContext Result.failure(IllegalStateException("請在設定中填寫 device_uid"))
        }
        try {
            val api = buildApi(base)
            val auth = preferences.deviceToken.takeIf { it.isNotBlank() }?.let { "Bearer $it" }
            val response = api.fetchCatalog(uid, authorization = auth)
            if (!response.ok) {
                // A non-ok body is handled like a network failure: the cached snapshot is used if
                // one exists.
                return@withContext fallbackOrFailure(
                    uid,
                    response.error ?: "載入目錄失敗",
                )
            }
            val snapshot = response.toSnapshot()
            // Only a fresh, successful fetch is written to the cache, so a fallback never
            // overwrites it.
            catalogCache.save(snapshot)
            Result.success(snapshot)
        } catch (e: HttpException) {
            fallbackOrFailure(uid, parseHttpError(e))
        } catch (e: Exception) {
            fallbackOrFailure(uid, e.message ?: "連線失敗")
        }
    }

    private fun fallbackOrFailure(uid: String, message: String): Result<CatalogSnapshot> {
        // When a cached snapshot exists, it is returned as a success and the error message is
        // discarded.
        val cached = catalogCache.load(uid)
        if (cached != null) {
            return Result.success(cached)
        }
        return Result.failure(IllegalStateException(message))
    }

    private fun parseHttpError(e: HttpException): String {
        // The error body is read once here. A missing response or body becomes an empty string.
        val body = e.response()?.errorBody()?.string()?.trim().orEmpty()
        if (body.isNotEmpty()) {
            try {
                val adapter = moshi.adapter(ApiCatalogResponse::class.java)
                val parsed = adapter.fromJson(body)
                // A non-blank error field from a JSON error body takes precedence over the
                // status-code text below.
                if (!parsed?.error.isNullOrBlank()) return parsed!!.error!!
            } catch (_: Exception) {
                // 非 JSON
            }
        }
        // For example, status 500 with the body "oops" yields "HTTP 500：oops", and 404 with a
        // non-JSON body yields the fixed 404 message.
        return when (e.code()) {
            404 -> "尚未標準同步此 device_uid（HTTP 404）"
            401 -> "device_token 錯誤或未提供（HTTP 401）"
            else -> "HTTP ${e.code()}${if (body.isNotEmpty()) "：$body" else ""}"
        }
    }

    private fun ApiCatalogResponse.toSnapshot(): CatalogSnapshot {
        // A blank item location falls back to the response's merchant name, or to an empty string
        // when that is null.
        val list = items.orEmpty().map { item ->
            CatalogItem(
                cabinetNo = item.cabinetNo,
                channel = item.channel,
                title = item.name,
                subtitle = item.description,
                locationLabel = item.locationLabel.ifBlank { merchantName.orEmpty() },
                imageUrl = item.imageUrl,
                priceHkd = item.priceHkd,
                stock = item.stock,
                stockUnlimited = item.stockUnlimited,
                inStock = item.inStock,
                payUrl = item.payUrl,
            )
        }
        // Each summary field falls back on its own to a count from the items. For example, with no
        // summary and 3 items, 2 of them in stock, the counts are 2 in stock, 1 unavailable and 3
        // total.
        val inStockCount = summary?.inStock ?: list.count { it.inStock }
        val unavailable = summary?.unavailable ?: list.count { !it.inStock }
        val total = summary?.total ?: list.size
        // The result is always marked fromCache = false because it was built from a live response.
        return CatalogSnapshot(
            deviceUid = deviceUid.orEmpty(),
            merchantName = merchantName.orEmpty(),
            online = online,
            catalogVersion = catalogVersion,
            summary = CatalogSummary(inStockCount = inStockCount, unavailableCount = unavailable, totalCount = total),
            items = list,
            fromCache = false,
        )
    }

    /**
     * Adds a slash only when one is missing, so "a/" stays "a/" and "a" becomes "a/".
     */
    private fun String.ensureTrailingSlash(): String = if (endsWith("/")) this else "$this/"
}
