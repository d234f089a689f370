/*
 * Runs a support download and publishes its outcome through the given states, handled like the app
 * update flow but without refetching update info afterward.
 */
package com.brivivik.vendingcatalog.ui

import androidx.compose.runtime.MutableState

suspend fun runSupportDownload(
    onSupportDownload: suspend () -> Result<String>,
    onOpenInstallPermission: () -> Unit,
    supportDownloadLoading: MutableState<Boolean>,
    supportDownloadResult: MutableState<String?>,
    supportDownloadIsError: MutableState<Boolean>
) {
    supportDownloadLoading.value = true
    supportDownloadResult.value = null
    val result = onSupportDownload()
    supportDownloadIsError.value = result.isFailure
    // A failure shows its exception message, or an empty string if that is null; a success shows
    // the returned string, and the error flag tells the two apart.
    supportDownloadResult.value = result.exceptionOrNull()?.message ?: if (result.isFailure) "" else result.getOrThrow()
    // The message asks for the "install unknown apps" permission, so open that settings screen
    if (supportDownloadResult.value?.contains("安裝未知應用") == true) {
        onOpenInstallPermission()
    }
    supportDownloadLoading.value = false
}
