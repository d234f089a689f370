/*
 * Shows the settings screen as a full-screen modal dialog. Every argument is handed to
 * SettingsScreen unchanged, so the dialog only decides how the screen is hosted and dismissed. The
 * caller supplies the sync, update, serial and TTL actions, each as a suspend lambda returning
 * Result<String>.
 */
package com.brivivik.vendingcatalog.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/**
 * The serial and TTL open, dispense and send callbacks are extension lambdas, so their parameter
 * object's fields are in scope as the receiver. secretSaved defaults to false when the caller
 * omits it.
 */
@Composable
fun SettingsDialog(
    initial: CatalogViewModel.SettingsFormState,
    secretSaved: Boolean = false,
    onDismiss: () -> Unit,
    onSave: (CatalogViewModel.SettingsFormState) -> Unit,
    onTestSync: suspend (machineCode: String, storeId: String, apiBaseUrl: String) -> Result<String>,
    onResetDeviceIdentity: () -> Pair<String, String>,
    onAppUpdate: suspend () -> Result<String>,
    onSupportDownload: suspend () -> Result<String>,
    onOpenInstallPermission: () -> Unit,
    onSerialOpen: suspend CatalogViewModel.SerialTestParams.() -> Result<String>,
    onSerialClose: suspend () -> Result<String>,
    onSerialDispense: suspend CatalogViewModel.SerialTestParams.() -> Result<String>,
    onSerialSendHex: suspend CatalogViewModel.SerialSendHexParams.() -> Result<String>,
    onSerialListenRx: suspend () -> Result<String>,
    onTtlOpen: suspend CatalogViewModel.TtlTestParams.() -> Result<String>,
    onTtlClose: suspend () -> Result<String>,
    onTtlSendHex: suspend CatalogViewModel.TtlSendHexParams.() -> Result<String>,
    onTtlListenRx: suspend () -> Result<String>,
    onExitApp: () -> Unit,
) {
    // Back press closes the dialog through onDismiss, but a tap outside does not. Turning off the
    // platform default width lets the content span the whole window instead of a narrower dialog
    // width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
        ),
    ) {
        // This runs inside the Dialog content, so it composes in the dialog's own window rather
        // than the host's.
        KeepDialogImmersive()
        // onDismiss serves as both onDismissRequest and onBack, so the system back press and the
        // screen's own back action close the dialog the same way. fillMaxSize fills the full-width
        // window.
        SettingsScreen(
            initial = initial,
            secretSaved = secretSaved,
            onBack = onDismiss,
            onSave = onSave,
            onTestSync = onTestSync,
            onResetDeviceIdentity = onResetDeviceIdentity,
            onAppUpdate = onAppUpdate,
            onSupportDownload = onSupportDownload,
            onOpenInstallPermission = onOpenInstallPermission,
            onSerialOpen = onSerialOpen,
            onSerialClose = onSerialClose,
            onSerialDispense = onSerialDispense,
            onSerialSendHex = onSerialSendHex,
            onSerialListenRx = onSerialListenRx,
            onTtlOpen = onTtlOpen,
            onTtlClose = onTtlClose,
            onTtlSendHex = onTtlSendHex,
            onTtlListenRx = onTtlListenRx,
            onExitApp = onExitApp,
            modifier = Modifier.fillMaxSize(),
        )
    }
}
