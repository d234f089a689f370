/*
 * Declares the Retrofit endpoints a vending device calls: catalog, catalog-version and settings
 * reads keyed by device_uid, heartbeat and dispense-result posts, and a setup-device list. Each
 * call is a suspend function, so callers run it from a coroutine, and failed requests surface as
 * thrown exceptions rather than return values.
 */
package com.brivivik.vendingcatalog.data

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query

interface DeviceCatalogApi {
    /**
     * The Authorization header defaults to null, and Retrofit leaves a null header out of the
     * request.
     */
    @GET("/api/vending/device/catalog")
    suspend fun fetchCatalog(
        @Query("device_uid") deviceUid: String,
        @Header("Authorization") authorization: String? = null,
    ): ApiCatalogResponse

    @GET("/api/vending/device/catalog-version")
    suspend fun fetchCatalogVersion(
        @Query("device_uid") deviceUid: String,
        @Header("Authorization") authorization: String? = null,
    ): ApiCatalogVersionResponse

    @GET("/api/vending/device/settings")
    suspend fun fetchDeviceSettings(
        @Query("device_uid") deviceUid: String,
        @Header("Authorization") authorization: String? = null,
    ): ApiDeviceSettingsResponse

    @POST("/api/vending/device/heartbeat")
    suspend fun sendHeartbeat(
        @Body body: ApiHeartbeatBody,
        @Header("Authorization") authorization: String? = null,
    ): ApiHeartbeatResponse

    @POST("/api/vending/device/dispense-result")
    suspend fun reportDispenseResult(
        @Body body: ApiDispenseResultBody,
        @Header("Authorization") authorization: String? = null,
    ): ApiDispenseResultResponse

    /**
     * Unlike the other calls, this one sends neither a device_uid nor an Authorization header.
     */
    @GET("/api/vending/device/setup-devices")
    suspend fun fetchSetupDevices(): ApiSetupDevicesResponse
}
