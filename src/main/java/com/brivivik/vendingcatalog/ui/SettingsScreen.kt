/*
 * Edits all device settings in one local form that every tab reads and replaces with modified
 * copies, then hands the merged result to onSave. Hardware tests and update actions are caller
 * callbacks passed straight through to the tab contents. The Connection tab also runs a sync test
 * and lists setup devices in this screen's coroutine scope. The Wi-Fi tab bypasses the form and
 * writes preferences itself, so save() takes those fields back from preferences. Numeric fields
 * live as separate texts until save() parses them.
 */
package com.brivivik.vendingcatalog.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brivivik.vendingcatalog.VendingApp
import com.brivivik.vendingcatalog.data.ApiSetupDevice
import com.brivivik.vendingcatalog.data.AppUpdateRepository
import com.brivivik.vendingcatalog.data.DevicePreferences
import com.brivivik.vendingcatalog.ui.i18n.LocalAppStrings
import com.brivivik.vendingcatalog.ui.settings.SettingsBasicTabContent
import com.brivivik.vendingcatalog.ui.settings.SettingsConnectionTabContent
import com.brivivik.vendingcatalog.ui.settings.SettingsGroup
import com.brivivik.vendingcatalog.ui.settings.SettingsPasswordTabContent
import com.brivivik.vendingcatalog.ui.settings.SettingsRs232CabinetTabContent
import com.brivivik.vendingcatalog.ui.settings.SettingsSerialTabContent
import com.brivivik.vendingcatalog.ui.settings.SettingsTab
import com.brivivik.vendingcatalog.ui.settings.SettingsTtlCabinetTabContent
import com.brivivik.vendingcatalog.ui.settings.SettingsTtlTabContent
import com.brivivik.vendingcatalog.ui.settings.SettingsUpdateTabContent
import com.brivivik.vendingcatalog.ui.settings.SettingsVirtualMcuTabContent
import com.brivivik.vendingcatalog.ui.settings.SettingsWifiTabContent
import com.brivivik.vendingcatalog.ui.theme.VendingColors
import kotlinx.coroutines.launch

/**
 * The settings screen: groups on the left, the group's tabs above the content, and one form built
 * from [initial] that every tab edits. Save hands the form to [onSave]; a password mismatch stops
 * it. Number fields are kept as typed text and parsed on Save.
 */
@Composable
fun SettingsScreen(
    initial: CatalogViewModel.SettingsFormState,
    secretSaved: Boolean,
    onBack: () -> Unit,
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
    modifier: Modifier = Modifier,
) {
    // Read from the composition, so a change in the provided strings recomposes the screen with
    // the new labels.
    val strings = LocalAppStrings.current
    val context = LocalContext.current
    // Coroutines launched here for the sync test and the device list are cancelled when the screen
    // leaves composition.
    val scope = rememberCoroutineScope()
    // The app's shared objects; a host without VendingApp gets its own from the same preferences.
    val app = context.applicationContext as? VendingApp
    // remember has no keys, so each fallback object is created once per entry into composition,
    // not on every recomposition.
    val preferences = remember { app?.devicePreferences ?: DevicePreferences(context) }
    val updateRepository = remember { app?.appUpdateRepository ?: AppUpdateRepository(preferences) }

    // Seeded from initial only on first composition; a different initial passed later has no
    // effect while the screen stays in composition.
    var form by remember { mutableStateOf(initial) }
    // The idle timeout and both baud rates are kept as raw text so a field can be empty or half
    // typed; the form keeps the numbers from initial until save() parses these texts.
    var idleText by remember { mutableStateOf(initial.idleTimeoutSeconds.toString()) }
    var serialBaudText by remember { mutableStateOf(initial.serialBaudRate.toString()) }
    var ttlBaudText by remember { mutableStateOf(initial.ttlBaudRate.toString()) }
    // The selected rail group and tab; the group click handler moves the tab into the newly chosen
    // group.
    var group by remember { mutableStateOf(SettingsGroup.Daily) }
    var tab by remember { mutableStateOf(SettingsTab.Basic) }
    // Only a password mismatch sets this, and the next save() that passes the check clears it.
    var saveError by remember { mutableStateOf<String?>(null) }
    // Held as MutableState objects rather than delegated vars because runSyncTest takes the
    // holders themselves as arguments.
    val syncLoading = remember { mutableStateOf(false) }
    val syncResult = remember { mutableStateOf<String?>(null) }
    val syncIsError = remember { mutableStateOf(false) }
    // Filled by the Connection tab's refresh; it lives at screen level, so the list survives
    // switching tabs.
    val setupDevices = remember { mutableStateOf<List<ApiSetupDevice>>(emptyList()) }
    val setupDevicesError = remember { mutableStateOf<String?>(null) }

    // The two password fields are compared exactly, so both left empty counts as a match and
    // saving goes ahead.
    fun save() {
        if (form.newSettingsPassword != form.confirmSettingsPassword) {
            saveError = strings.settingsPasswordMismatch
            // On a mismatch the screen jumps to the Password tab so the two fields are in view,
            // the message shows in the header row, and onSave is not called.
            group = SettingsGroup.Daily
            tab = SettingsTab.Password
            return
        }
        saveError = null
        // Unparsable numbers fall back to the form's own values, which are the ones from initial
        // because no tab writes them: typing "12a" as the idle timeout saves the timeout the
        // screen opened with, while "45" saves 45.
        onSave(
            form.copy(
                idleTimeoutSeconds = idleText.toIntOrNull() ?: form.idleTimeoutSeconds,
                serialBaudRate = serialBaudText.toIntOrNull() ?: form.serialBaudRate,
                ttlBaudRate = ttlBaudText.toIntOrNull() ?: form.ttlBaudRate,
                // The Wi-Fi tab stores its fields itself, so Save keeps what it stored.
                wifiSsid = preferences.wifiSsid,
                wifiPassword = preferences.wifiPassword,
                wifiPwdType = preferences.wifiPwdType,
            ),
        )
    }

    // A header row with back, title, error, close and save buttons sits above a row holding the
    // group rail and the tab area.
    Column(modifier = modifier.background(VendingColors.PageBackground)) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Back does not run save(), so edits made on this screen reach onSave only through the
            // Save button.
            OutlinedButton(onClick = onBack) { Text(strings.settingsBack) }
            Text(
                text = strings.settingsTitle,
                modifier = Modifier.weight(1f),
                color = VendingColors.Title,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
            )
            // Shown until the two password fields match again.
            saveError?.takeIf { form.newSettingsPassword != form.confirmSettingsPassword }?.let {
                Text(it, color = VendingColors.Danger, fontSize = 13.sp)
            }
            // Closing is handed to the caller as well, without saving.
            OutlinedButton(onClick = onExitApp) { Text(strings.settingsCloseApp) }
            // The only path to onSave; it runs the password check and the number parsing first.
            Button(onClick = { save() }) { Text(strings.settingsSave) }
        }
        Row(modifier = Modifier.fillMaxSize()) {
            Column(
                modifier = Modifier
                    .width(200.dp)
                    .fillMaxHeight()
                    .verticalScroll(rememberScrollState())
                    .padding(start = 16.dp, end = 8.dp, bottom = 16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // One card per SettingsGroup entry, in declaration order; the selected card gets
                // the blue background and the primary border.
                SettingsGroup.entries.forEach { g ->
                    val selected = g == group
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(12.dp))
                            .background(if (selected) VendingColors.BadgeBlueBg else VendingColors.CardBackground)
                            .border(
                                1.dp,
                                if (selected) VendingColors.Primary else VendingColors.CardBorder,
                                RoundedCornerShape(12.dp),
                            )
                            .clickable {
                                // Switching group resets the tab to that group's first tab, so the
                                // content shown belongs to the chosen group; tabs() must not be
                                // empty, or first() throws NoSuchElementException.
                                group = g
                                tab = g.tabs().first()
                            }
                            .padding(12.dp),
                    ) {
                        Text(
                            text = g.label(strings),
                            color = if (selected) VendingColors.PrimaryDark else VendingColors.Title,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                        Text(text = g.hint(strings), color = VendingColors.Muted, fontSize = 11.sp)
                    }
                }
            }
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight(),
            ) {
                // Scrolls sideways when a group has more chips than fit in the width.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState())
                        .padding(horizontal = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // A chip click changes only the tab; the group stays as it is.
                    group.tabs().forEach { t ->
                        FilterChip(
                            selected = t == tab,
                            onClick = { tab = t },
                            label = { Text(t.label(strings)) },
                        )
                    }
                }
                // Each tab's content scrolls inside this column while the header and the rail stay
                // in place.
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .padding(start = 8.dp, end = 16.dp, bottom = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Each branch gets values from form or from the number texts, plus callbacks
                    // that replace form with a modified copy; because form is a state holder,
                    // replacing it recomposes the screen with the new values.
                    when (tab) {
                        // The identity reset callback returns a new UID and token pair; both go
                        // into the form, so a later Save sends them along with everything else.
                        SettingsTab.Basic -> SettingsBasicTabContent(
                            strings = strings,
                            deviceDisplayName = form.deviceDisplayName,
                            onDeviceDisplayNameChange = { form = form.copy(deviceDisplayName = it) },
                            idleTimeoutSeconds = idleText,
                            onIdleTimeoutSecondsChange = { idleText = it },
                            showSystemNavigationBar = form.showSystemNavigationBar,
                            onShowSystemNavigationBarChange = { form = form.copy(showSystemNavigationBar = it) },
                            useMock = form.useMock,
                            onUseMockChange = { form = form.copy(useMock = it) },
                            deviceUid = form.deviceUid,
                            onResetDeviceIdentity = {
                                val (uid, token) = onResetDeviceIdentity()
                                form = form.copy(deviceUid = uid, deviceToken = token)
                            },
                        )
                        // Gets preferences directly instead of form values; its fields are the
                        // ones save() reads back from preferences.
                        SettingsTab.Wifi -> SettingsWifiTabContent(strings = strings, preferences = preferences)
                        // The two password fields are only compared in save(); secretSaved is
                        // passed through as given.
                        SettingsTab.Password -> SettingsPasswordTabContent(
                            strings = strings,
                            secretSaved = secretSaved,
                            newPassword = form.newSettingsPassword,
                            onNewPasswordChange = { form = form.copy(newSettingsPassword = it) },
                            confirmPassword = form.confirmSettingsPassword,
                            onConfirmPasswordChange = { form = form.copy(confirmSettingsPassword = it) },
                        )
                        // Uses the shared or fallback update repository directly, next to the
                        // update and install callbacks from the caller.
                        SettingsTab.Update -> SettingsUpdateTabContent(
                            strings = strings,
                            updateRepository = updateRepository,
                            onAppUpdate = onAppUpdate,
                            onSupportDownload = onSupportDownload,
                            onOpenInstallPermission = onOpenInstallPermission,
                        )
                        // Besides the connection fields, this branch shows the setup device list
                        // below the tab content; isTesting is fixed at false here, while
                        // syncLoading drives isSyncing.
                        SettingsTab.Connection -> {
                            SettingsConnectionTabContent(
                                strings = strings,
                                deviceUid = form.deviceUid,
                                onDeviceUidChange = { form = form.copy(deviceUid = it) },
                                apiBase = form.apiBase,
                                onApiBaseChange = { form = form.copy(apiBase = it) },
                                payBase = form.payBase,
                                onPayBaseChange = { form = form.copy(payBase = it) },
                                deviceToken = form.deviceToken,
                                onDeviceTokenChange = { form = form.copy(deviceToken = it) },
                                isTesting = false,
                                isSyncing = syncLoading.value,
                                syncMessage = syncResult.value,
                                hasError = syncIsError.value,
                                onTestSync = {
                                    scope.launch {
                                        // deviceUid, apiBase and deviceToken are passed as new
                                        // MutableState holders filled with the form's values at
                                        // click time; they are not tied to form, so nothing
                                        // written to them reaches the form. The three shared
                                        // holders carry loading, message and error flag back to
                                        // the tab.
                                        runSyncTest(
                                            onTestSync = onTestSync,
                                            syncTestLoading = syncLoading,
                                            syncTestResult = syncResult,
                                            deviceUid = mutableStateOf(form.deviceUid),
                                            apiBase = mutableStateOf(form.apiBase),
                                            deviceToken = mutableStateOf(form.deviceToken),
                                            syncTestIsError = syncIsError,
                                        )
                                    }
                                },
                                onRefreshDevices = app?.catalogRepository?.let { repository ->
                                    {
                                        // Offered only when the app is a VendingApp; otherwise
                                        // onRefreshDevices is null. form.apiBase is read when the
                                        // coroutine runs, so the list comes from the base
                                        // currently typed, not the saved one.
                                        scope.launch {
                                            repository.fetchSetupDevices(form.apiBase)
                                                .onSuccess {
                                                    // Success replaces the list and clears the error; a
                                                    // failure keeps the previous list and shows the
                                                    // exception message, and a null message shows
                                                    // nothing.
                                                    setupDevices.value = it
                                                    setupDevicesError.value = null
                                                }
                                                .onFailure { setupDevicesError.value = it.message }
                                        }
                                    }
                                },
                            )
                            // Picking a listed device fills the device UID field.
                            setupDevicesError.value?.let {
                                Text(it, color = VendingColors.Danger, fontSize = 13.sp)
                            }
                            // One button per listed device; any null among the UID, merchant name
                            // and location is dropped before the rest are joined with " · ".
                            setupDevices.value.forEach { device ->
                                OutlinedButton(
                                    onClick = { form = form.copy(deviceUid = device.deviceUid) },
                                    modifier = Modifier.fillMaxWidth(),
                                ) {
                                    Text(
                                        listOfNotNull(device.deviceUid, device.merchantName, device.locationLabel)
                                            .joinToString(" · "),
                                    )
                                }
                            }
                        }
                        // The test callbacks run with SerialTestParams or SerialSendHexParams
                        // built by the tab, and this screen only passes them on; the baud rate is
                        // edited as text and parsed in save().
                        SettingsTab.Serial -> SettingsSerialTabContent(
                            strings = strings,
                            serialDevicePath = form.serialDevicePath,
                            onSerialDevicePathChange = { form = form.copy(serialDevicePath = it) },
                            serialBaud = serialBaudText,
                            onSerialBaudChange = { serialBaudText = it },
                            machineType = form.vmCardMachineType,
                            onMachineTypeChange = { form = form.copy(vmCardMachineType = it) },
                            channelY = form.vmCardChannelY,
                            onChannelYChange = { form = form.copy(vmCardChannelY = it) },
                            channelX = form.vmCardChannelX,
                            onChannelXChange = { form = form.copy(vmCardChannelX = it) },
                            turn = form.vmCardTurn,
                            onTurnChange = { form = form.copy(vmCardTurn = it) },
                            pedrailValue = form.vmCardPedrailValue,
                            onPedrailValueChange = { form = form.copy(vmCardPedrailValue = it) },
                            onSerialOpen = onSerialOpen,
                            onSerialClose = onSerialClose,
                            onSerialDispense = onSerialDispense,
                            onSerialSendHex = onSerialSendHex,
                            onSerialListenRx = onSerialListenRx,
                        )
                        // Reads the same device path, baud text and machine settings as the Serial
                        // tab but has no change handlers, so edits made on the Serial tab show
                        // here before Save.
                        SettingsTab.Rs232Cabinet -> SettingsRs232CabinetTabContent(
                            strings = strings,
                            serialDevicePath = form.serialDevicePath,
                            serialBaud = serialBaudText,
                            machineType = form.vmCardMachineType,
                            turn = form.vmCardTurn,
                            pedrailValue = form.vmCardPedrailValue,
                            onSerialSendHex = onSerialSendHex,
                        )
                        // Both values go into the form and reach onSave with the rest of it.
                        SettingsTab.VirtualMcu -> SettingsVirtualMcuTabContent(
                            strings = strings,
                            enabled = form.virtualMcuEnabled,
                            onEnabledChange = { form = form.copy(virtualMcuEnabled = it) },
                            scenario = form.virtualMcuScenario,
                            onScenarioChange = { form = form.copy(virtualMcuScenario = it) },
                        )
                        // Mirrors the Serial branch for the TTL board: the baud rate as text, the
                        // dispense fields backed by the form, and the test callbacks passed
                        // through.
                        SettingsTab.Ttl -> SettingsTtlTabContent(
                            strings = strings,
                            ttlDevicePath = form.ttlDevicePath,
                            onTtlDevicePathChange = { form = form.copy(ttlDevicePath = it) },
                            ttlBaud = ttlBaudText,
                            onTtlBaudChange = { ttlBaudText = it },
                            dispenseMode = form.ttlDispenseMode,
                            onDispenseModeChange = { form = form.copy(ttlDispenseMode = it) },
                            addressCode = form.ttlAddressCode,
                            onAddressCodeChange = { form = form.copy(ttlAddressCode = it) },
                            channel = form.ttlChannel,
                            onChannelChange = { form = form.copy(ttlChannel = it) },
                            triggerTimeSec = form.ttlTriggerTimeSec,
                            onTriggerTimeSecChange = { form = form.copy(ttlTriggerTimeSec = it) },
                            dropTimeSec = form.ttlDropTimeSec,
                            onDropTimeSecChange = { form = form.copy(ttlDropTimeSec = it) },
                            onTtlOpen = onTtlOpen,
                            onTtlClose = onTtlClose,
                            onTtlSendHex = onTtlSendHex,
                            onTtlListenRx = onTtlListenRx,
                        )
                        // Like the RS-232 cabinet tab, a read-only view of the TTL fields from the
                        // form and of the TTL baud text.
                        SettingsTab.TtlCabinet -> SettingsTtlCabinetTabContent(
                            strings = strings,
                            ttlDevicePath = form.ttlDevicePath,
                            ttlBaud = ttlBaudText,
                            dispenseMode = form.ttlDispenseMode,
                            addressCode = form.ttlAddressCode,
                            triggerTimeSec = form.ttlTriggerTimeSec,
                            dropTimeSec = form.ttlDropTimeSec,
                            onTtlSendHex = onTtlSendHex,
                        )
                    }
                }
            }
        }
    }
}
