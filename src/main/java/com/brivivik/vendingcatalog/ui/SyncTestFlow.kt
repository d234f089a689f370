/*
 * Tests sync with the device ID, API base and token from the given states, trimming each first,
 * then publishes the result text and error flag.
 */
package com.brivivik.vendingcatalog.ui

import androidx.compose.runtime.MutableState

suspend fun runSyncTest(
    onTestSync: suspend (deviceUid: String, apiBase: String, token: String) -> Result<String>,
    syncTestLoading: MutableState<Boolean>,
    syncTestResult: MutableState<String?>,
    deviceUid: MutableState<String>,
    apiBase: MutableState<String>,
    deviceToken: MutableState<String>,
    syncTestIsError: MutableState<Boolean>
) {
    syncTestLoading.value = true
    syncTestResult.value = null
    val uid = deviceUid.value.trim()
    val base = apiBase.value.trim()
    val token = deviceToken.value.trim()
    val result = onTestSync(uid, base, token)
    syncTestIsError.value = result.isFailure
    // A failure with a null message falls back to the exception's toString, which is its class
    // name, rather than an empty string.
    syncTestResult.value = result.exceptionOrNull()?.message ?: if (result.isFailure) result.exceptionOrNull().toString() else result.getOrThrow()
    syncTestLoading.value = false
}
