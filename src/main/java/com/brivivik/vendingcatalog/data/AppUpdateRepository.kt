/*
 * Fetches update metadata and downloads APKs from the server the preferences point at. Both fetch
 * methods run getJson on the IO dispatcher, map the JSON fields into value objects and wrap any
 * failure in a Result. downloadApk uses the same client and URL resolution. Preferences are read
 * on each request, so a changed device UID, token or API base takes effect on the next call.
 */
package com.brivivik.vendingcatalog.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import org.json.JSONObject
import java.io.File

/** App update info, Remote Agent release and APK downloads from the configured API base. */
class AppUpdateRepository(
    private val preferences: DevicePreferences,
) {
    /**
     * The one client from VendingHttpClient, shared with every other create() caller.
     */
    private val http = VendingHttpClient.create()

    suspend fun fetchUpdateInfo(): Result<AppUpdateInfo> = withContext(Dispatchers.IO) {
        runCatching {
            // Missing fields become 0 or an empty string through optInt, optLong and optString, so
            // a reply without version_code yields versionCode 0.
            val json = getJson("/api/vending/app/update-info")
            AppUpdateInfo(
                versionCode = json.optInt("version_code"),
                versionName = json.optString("version_name"),
                downloadUrl = json.optString("download_url"),
                notes = json.optString("notes"),
                apkSizeBytes = json.optLong("apk_size_bytes"),
            )
        }
    }

    suspend fun fetchRemoteAgentLatest(): Result<RemoteAgentRelease> = withContext(Dispatchers.IO) {
        runCatching {
            val json = getJson("/api/vending/remote-agent/latest")
            RemoteAgentRelease(
                versionCode = json.optInt("version_code"),
                versionName = json.optString("version_name"),
                apkUrl = json.optString("apk_url"),
                notes = json.optString("notes"),
                minSupportedVersionCode = json.optInt("min_supported_version_code"),
            )
        }
    }

    /** Streams [url] (relative URLs resolve against the API base) into [file] through a temp file. */
    suspend fun downloadApk(url: String, file: File): Result<File> = withContext(Dispatchers.IO) {
        runCatching {
            // Every check here throws IllegalStateException, which runCatching turns into a failed
            // Result; a blank URL fails before any request is made.
            check(url.isNotBlank()) { "缺少下載網址" }
            val request = Request.Builder().url(resolve(url)).build()
            // execute blocks, which is why the call sits inside withContext(Dispatchers.IO); use
            // closes the response on every path.
            http.newCall(request).execute().use { response ->
                check(response.isSuccessful) { "HTTP ${response.code}" }
                file.parentFile?.mkdirs()
                // Writing to a .part file and renaming it afterwards means the target path appears
                // only once the whole body has been copied.
                val temp = File(file.path + ".part")
                temp.outputStream().use { out -> response.body!!.byteStream().copyTo(out) }
                check(temp.renameTo(file)) { "無法寫入 ${file.name}" }
            }
            file
        }
    }

    /** GET [path] with the device_uid query and bearer token, as CatalogRepository sends them. */
    private fun getJson(path: String): JSONObject {
        // Trimmed so whitespace-only values count as blank and send no query parameter or header.
        val uid = preferences.deviceUid.trim()
        val token = preferences.deviceToken.trim()
        val url = resolve(path).newBuilder()
            .apply { if (uid.isNotBlank()) addQueryParameter("device_uid", uid) }
            .build()
        val request = Request.Builder()
            .url(url)
            .apply { if (token.isNotBlank()) header("Authorization", "Bearer $token") }
            .build()
        http.newCall(request).execute().use { response ->
            val body = response.body?.string().orEmpty()
            val json = runCatching { JSONObject(body) }.getOrNull()
            val error = json?.optString("error").orEmpty()
            // Three cases fail: a non-2xx status, a body that is not a JSON object, or an object
            // with ok set to false; a missing ok counts as true. The server's error text is used
            // when present, otherwise a message such as "HTTP 500".
            if (!response.isSuccessful || json == null || !json.optBoolean("ok", true)) {
                throw IllegalStateException(error.ifBlank { "HTTP ${response.code}" })
            }
            return json
        }
    }

    /** Resolves against the API base the same way Retrofit resolves DeviceCatalogApi's paths. */
    private fun resolve(url: String): HttpUrl {
        // The trailing slash makes relative paths append to the base path: with base path /x,
        // "a.apk" becomes /x/a.apk, a path starting with "/" replaces /x, and a full URL replaces
        // the base entirely.
        val base = preferences.effectiveApiBase.let { if (it.endsWith("/")) it else "$it/" }
        return base.toHttpUrl().resolve(url) ?: throw IllegalStateException("網址無效：$url")
    }
}
