/*
 * Drives the kiosk's top-level UI. It switches between a home screen and the catalog, and layers a
 * password gate and a settings dialog on top. Remembered local state holds the route, dialog
 * visibility, idle timeout, device name, locale and last interaction time, while the view model
 * supplies uiState and performs the settings, sync, update and serial actions. Route changes tell
 * the view model to enter or leave the catalog. An idle loop sends the catalog back Home when
 * there is no interaction for the timeout.
 */
package com.brivivik.vendingcatalog.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.brivivik.vendingcatalog.data.DevicePreferences
import com.brivivik.vendingcatalog.hardware.WifiAutoConnect
import com.brivivik.vendingcatalog.ui.i18n.AppLocale
import com.brivivik.vendingcatalog.ui.i18n.AppStrings
import com.brivivik.vendingcatalog.ui.i18n.LocalAppStrings
import kotlinx.coroutines.delay

@Composable
fun VendingRootScreen(
    viewModel: CatalogViewModel,
    preferences: DevicePreferences,
    onSettingsSaved: () -> Unit = {},
    onClose: () -> Unit = {}
) {
    var route by remember { mutableStateOf(AppRoute.Home) }
    var passwordGateVisible by remember { mutableStateOf(false) }
    var settingsVisible by remember { mutableStateOf(false) }
    // The timeout and device name are read from preferences once; after that, only the settings
    // onSave callback updates them.
    var idleTimeoutSeconds by remember { mutableIntStateOf(preferences.idleTimeoutSeconds) }
    var deviceName by remember { mutableStateOf(preferences.effectiveDeviceDisplayName) }
    // The idle loop measures from this time. It is reset on entering the catalog and on each
    // catalog interaction.
    var lastInteractionMs by remember { mutableLongStateOf(System.currentTimeMillis()) }
    var locale by remember { mutableStateOf(AppLocale.fromCode(preferences.appLocaleCode)) }
    val context = LocalContext.current
    val uiState by viewModel.uiState.collectAsState()
    val strings = remember(locale) { AppStrings.forLocale(locale) }

    // This effect runs on every route change, including the first composition with Home, so
    // leaveCatalog is called once at start-up.
    LaunchedEffect(route) {
        when (route) {
            AppRoute.Catalog -> {
                lastInteractionMs = System.currentTimeMillis()
                viewModel.enterCatalog()
            }
            AppRoute.Home -> viewModel.leaveCatalog()
        }
    }

    // The loop restarts whenever route, timeout or paySession changes. lastInteractionMs is not
    // reset when a pay session ends, so the time spent paying counts toward the idle limit.
    LaunchedEffect(route, idleTimeoutSeconds, uiState.paySession) {
        if (route != AppRoute.Catalog) return@LaunchedEffect
        while (true) {
            delay(1000L)
            // Checked once per second. While a pay session exists, the idle return never fires.
            if (uiState.paySession != null) continue
            // For example, a timeout of 30 seconds gives 30000 ms. Values below
            // MIN_IDLE_TIMEOUT_SEC are raised to that minimum first.
            val limitMs = idleTimeoutSeconds.coerceAtLeast(DevicePreferences.MIN_IDLE_TIMEOUT_SEC) * 1000L
            if (System.currentTimeMillis() - lastInteractionMs >= limitMs) {
                route = AppRoute.Home
                break
            }
        }
    }

    CompositionLocalProvider(LocalAppStrings provides strings) {
        KioskUiGuard(showSystemBars = preferences.showSystemNavigationBar)
        // A tick of 0 is skipped, so the first composition does not report a save. Each later tick
        // change calls onSettingsSaved.
        LaunchedEffect(uiState.settingsSyncTick) {
            if (uiState.settingsSyncTick > 0) {
                onSettingsSaved()
            }
        }

        when (route) {
            // Starting shopping only changes the route; the route effect above then calls
            // enterCatalog.
            AppRoute.Home -> HomeScreen(
                deviceLabel = deviceName,
                passwordGateOpen = passwordGateVisible,
                appLocale = locale,
                onLocaleChange = { loc ->
                    preferences.appLocaleCode = loc.code
                    locale = loc
                },
                onStartShopping = {
                    route = AppRoute.Catalog
                    viewModel.onUserInteractionWakeNetwork()
                },
                onRequestSettings = { passwordGateVisible = true }
            )

            // A locale change is written to preferences before local state, so the choice
            // persists. Each interaction resets the idle clock and wakes the network.
            AppRoute.Catalog -> CatalogScreen(
                viewModel = viewModel,
                appLocale = locale,
                onLocaleChange = { loc -> preferences.appLocaleCode = loc.code; locale = loc },
                onUserInteraction = {
                    lastInteractionMs = System.currentTimeMillis()
                    viewModel.onUserInteractionWakeNetwork()
                }
            )
        }

        if (passwordGateVisible) {
            key("password-gate") {
                // Settings only become visible through onVerified, after verifySettingsPassword
                // succeeds.
                PasswordGateDialog(
                    onDismiss = { passwordGateVisible = false },
                    onVerified = {
                        passwordGateVisible = false
                        settingsVisible = true
                    },
                    verifyPassword = viewModel::verifySettingsPassword
                )
            }
        }

        if (settingsVisible) {
            // The initial form is taken from settingsSnapshot when the dialog composes. On save,
            // the form is persisted, the timeout is copied locally and the display name is re-read
            // from preferences. A Wi-Fi connection attempt is then forced using the application
            // context.
            SettingsDialog(
                initial = viewModel.settingsSnapshot(),
                onDismiss = { settingsVisible = false },
                onSave = { form ->
                    viewModel.saveSettings(form)
                    idleTimeoutSeconds = form.idleTimeoutSeconds
                    deviceName = preferences.effectiveDeviceDisplayName
                    onSettingsSaved()
                    WifiAutoConnect.tryConnectIfNeeded(
                        context = context.applicationContext,
                        preferences = preferences,
                        force = true
                    )
                },
                onTestSync = viewModel::runTestSync,
                onResetDeviceIdentity = viewModel::resetDeviceIdentity,
                onAppUpdate = { viewModel.runAppUpdate(context) },
                onSupportDownload = { viewModel.runRemoteAgentSupportDownload(context) },
                onOpenInstallPermission = { viewModel.openInstallPermissionSettings(context) },
                onSerialOpen = viewModel::runSerialOpen,
                onSerialClose = viewModel::runSerialClose,
                onSerialDispense = viewModel::runSerialDispenseTest,
                onSerialSendHex = viewModel::runSerialSendHex,
                onSerialListenRx = viewModel::runSerialListenRx,
                onTtlOpen = viewModel::runTtlOpen,
                onTtlClose = viewModel::runTtlClose,
                onTtlSendHex = viewModel::runTtlSendHex,
                onTtlListenRx = viewModel::runTtlListenRx,
                onExitApp = onClose
            )
        }
    }
}
