/*
 * Shows the installed version beside the latest one reported by AppUpdateRepository. It offers two
 * long-running actions, app update and Support Download, plus a shortcut to the install-permission
 * screen. All state lives in remembered MutableState holders, and the tab hands the holders
 * themselves, not their values, to runAppUpdate and runSupportDownload. Both actions launch on one
 * composition-bound scope, so leaving the tab cancels them.
 */
package com.brivivik.vendingcatalog.ui.settings

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp

import com.brivivik.vendingcatalog.BuildConfig
import com.brivivik.vendingcatalog.data.AppUpdateInfo
import com.brivivik.vendingcatalog.data.AppUpdateRepository
import com.brivivik.vendingcatalog.ui.i18n.AppStrings
import com.brivivik.vendingcatalog.ui.runAppUpdate
import com.brivivik.vendingcatalog.ui.runSupportDownload
import com.brivivik.vendingcatalog.ui.theme.VendingColors

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * App update, Support Download and the install-permission screen. The update info is fetched when
 * the tab opens and again after each update run.
 */
@Composable
fun SettingsUpdateTabContent(
    strings: AppStrings,
    updateRepository: AppUpdateRepository,
    onAppUpdate: suspend () -> Result<String>,
    onSupportDownload: suspend () -> Result<String>,
    onOpenInstallPermission: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val catalogInfo = remember { mutableStateOf<AppUpdateInfo?>(null) }
    val catalogInfoError = remember { mutableStateOf<String?>(null) }
    val appUpdateLoading = remember { mutableStateOf(false) }
    val appUpdateResult = remember { mutableStateOf<String?>(null) }
    val appUpdateIsError = remember { mutableStateOf(false) }
    val supportLoading = remember { mutableStateOf(false) }
    val supportResult = remember { mutableStateOf<String?>(null) }
    val supportIsError = remember { mutableStateOf(false) }

    // Keyed on Unit, so the fetch runs once each time the tab enters composition. A failure stores
    // its message; if that message is null, no error line shows.
    LaunchedEffect(Unit) {
        updateRepository.fetchUpdateInfo()
            .onSuccess { catalogInfo.value = it }
            .onFailure { catalogInfoError.value = it.message }
    }

    SettingsFormCard {
        Text(
            text = strings.settingsUpdateCurrent.format(BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE),
            color = VendingColors.Title,
            fontSize = 14.sp,
        )
        // Info takes precedence over the error: the error line shows only while no info is held.
        val info = catalogInfo.value
        if (info != null) {
            Text(
                text = strings.settingsUpdateLatest.format(info.versionName, info.versionCode),
                color = VendingColors.Title,
                fontSize = 14.sp,
            )
            // Notes show only when they contain non-whitespace text.
            if (info.notes.isNotBlank()) {
                Text(text = info.notes, color = VendingColors.Muted, fontSize = 12.sp)
            }
        } else {
            catalogInfoError.value?.let {
                Text(text = it, color = VendingColors.Danger, fontSize = 12.sp)
            }
        }
        // runAppUpdate receives the same holders this button reads, so it can drive the button's
        // enabled state and its report.
        RunButton(strings.settingsAppUpdate, scope, appUpdateLoading, appUpdateResult, appUpdateIsError) {
            runAppUpdate(
                onAppUpdate = onAppUpdate,
                onOpenInstallPermission = onOpenInstallPermission,
                updateRepository = updateRepository,
                appUpdateLoading = appUpdateLoading,
                appUpdateResult = appUpdateResult,
                appUpdateIsError = appUpdateIsError,
                catalogInfo = catalogInfo,
                catalogInfoError = catalogInfoError,
            )
        }
    }

    SettingsFormCard {
        RunButton(strings.settingsSupportDownload, scope, supportLoading, supportResult, supportIsError) {
            runSupportDownload(
                onSupportDownload = onSupportDownload,
                onOpenInstallPermission = onOpenInstallPermission,
                supportDownloadLoading = supportLoading,
                supportDownloadResult = supportResult,
                supportDownloadIsError = supportIsError,
            )
        }
        // Opens the permission screen directly, with no coroutine and no report.
        OutlinedButton(
            onClick = onOpenInstallPermission,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(strings.settingsInstallPermission)
        }
    }
}

/** A full-width button that runs [run] on [scope], off while [loading]; its result shows below. */
@Composable
private fun RunButton(
    text: String,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    result: MutableState<String?>,
    isError: MutableState<Boolean>,
    run: suspend () -> Unit,
) {
    // RunButton never sets loading itself. The button is disabled only while loading is true, so
    // until run sets it, further taps can launch run again.
    Button(
        onClick = { scope.launch { run() } },
        enabled = !loading.value,
        modifier = Modifier.fillMaxWidth(),
    ) {
        Text(text)
    }
    // A null or blank result shows nothing; isError chooses the color.
    result.value?.takeIf { it.isNotBlank() }?.let {
        Text(
            text = it,
            color = if (isError.value) VendingColors.Danger else VendingColors.Success,
            fontSize = 13.sp,
        )
    }
}
