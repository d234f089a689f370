/*
 * Runs an app update for a Compose screen and publishes its outcome through the given states, then
 * refetches update info from the repository into the catalog state; the loading flag stays up
 * across both steps.
 */
package com.brivivik.vendingcatalog.ui

import androidx.compose.runtime.MutableState
import com.brivivik.vendingcatalog.data.AppUpdateInfo
import com.brivivik.vendingcatalog.data.AppUpdateRepository

suspend fun runAppUpdate(
    onAppUpdate: suspend () -> Result<String>,
    onOpenInstallPermission: () -> Unit,
    updateRepository: AppUpdateRepository,
    appUpdateLoading: MutableState<Boolean>,
    appUpdateResult: MutableState<String?>,
    appUpdateIsError: MutableState<Boolean>,
    catalogInfo: MutableState<AppUpdateInfo?>,
    catalogInfoError: MutableState<String?>
) {
    appUpdateLoading.value = true
    appUpdateResult.value = null
    val result = onAppUpdate()
    appUpdateIsError.value = result.isFailure
    // A failure shows its exception message, or an empty string when that message is null; a
    // success shows the returned string.
    appUpdateResult.value = result.exceptionOrNull()?.message ?: if (result.isFailure) "" else result.getOrThrow()
    // The message asks for the "install unknown apps" permission, so open that settings screen
    if (appUpdateResult.value?.contains("安裝未知應用") == true) {
        onOpenInstallPermission()
    }
    updateRepository.fetchUpdateInfo()
        .onSuccess { catalogInfo.value = it }
        .onFailure { catalogInfoError.value = it.message }
    appUpdateLoading.value = false
}
