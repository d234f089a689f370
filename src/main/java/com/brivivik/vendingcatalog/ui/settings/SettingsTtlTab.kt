/*
 * Binds the TTL board settings to the shared port test form, with no dispense test button.
 * buildHex parses the four number fields and asks TtlVendingCommand for a spaced hex frame, which
 * seeds and rebuilds the hex field. testParams checks baud, address, channel, trigger and drop in
 * that order and bundles them for the open call. Close, listen and send hex are passed to
 * PortTestCard, which runs them one at a time through this tab's PortCallState.
 */
package com.brivivik.vendingcatalog.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Modifier

import com.brivivik.vendingcatalog.hardware.ttlboard.TtlVendingCommand
import com.brivivik.vendingcatalog.hardware.ttlboard.TtlVendingDispenseMode
import com.brivivik.vendingcatalog.ui.CatalogViewModel
import com.brivivik.vendingcatalog.ui.i18n.AppStrings

/**
 * TTL board port: the port and dispense fields of the form, and open, close, send hex and listen.
 * The hex field starts as the dispense frame for the fields; one call runs at a time.
 */
@Composable
fun SettingsTtlTabContent(
    strings: AppStrings,
    ttlDevicePath: String,
    onTtlDevicePathChange: (String) -> Unit,
    ttlBaud: String,
    onTtlBaudChange: (String) -> Unit,
    dispenseMode: TtlVendingDispenseMode,
    onDispenseModeChange: (TtlVendingDispenseMode) -> Unit,
    addressCode: String,
    onAddressCodeChange: (String) -> Unit,
    channel: String,
    onChannelChange: (String) -> Unit,
    triggerTimeSec: String,
    onTriggerTimeSecChange: (String) -> Unit,
    dropTimeSec: String,
    onDropTimeSecChange: (String) -> Unit,
    onTtlOpen: suspend (CatalogViewModel.TtlTestParams) -> Result<String>,
    onTtlClose: suspend () -> Result<String>,
    onTtlSendHex: suspend (CatalogViewModel.TtlSendHexParams) -> Result<String>,
    onTtlListenRx: suspend () -> Result<String>,
) {
    val calls = rememberPortCallState()

    // Range errors come from TtlVendingCommand's own checks.
    fun buildHex(): Result<String> = runCatching {
        // toInt throws on an empty field, so a blank address or channel gives a failed Result and
        // the hex field starts empty.
        TtlVendingCommand.buildDispenseHexSpaced(
            mode = dispenseMode,
            addressCode = addressCode.trim().toInt(),
            channel = channel.trim().toInt(),
            triggerTimeSec = triggerTimeSec.trim().toInt(),
            dropTimeSec = dropTimeSec.trim().toInt(),
        )
    }

    // Cancels a running call when the tab leaves composition.
    DisposableEffect(Unit) { AutoJobDisposer(calls.job) }

    // Checks the fields in the order the cabinet test does; the first bad one shows its error.
    fun testParams(): CatalogViewModel.TtlTestParams? {
        val baud = calls.baudOrNull(ttlBaud, strings) ?: return null
        // Each check returns on the first value out of range. For example, address "9" parses but
        // lies outside 0..7, so the address error shows and no call is made.
        val address = addressCode.toIntOrNull()?.takeIf { it in 0..7 }
            ?: return calls.fail(strings.settingsTtlAddressError)
        // Channel allows 1..255, while trigger and drop also allow 0. The fields hold at most
        // three digits, so these ranges are what reject 256 through 999.
        val lane = channel.toIntOrNull()?.takeIf { it in 1..255 }
            ?: return calls.fail(strings.settingsTtlChannel)
        val trigger = triggerTimeSec.toIntOrNull()?.takeIf { it in 0..255 }
            ?: return calls.fail(strings.settingsTtlTriggerError)
        val drop = dropTimeSec.toIntOrNull()?.takeIf { it in 0..255 }
            ?: return calls.fail(strings.settingsTtlDropError)
        return CatalogViewModel.TtlTestParams(ttlDevicePath.trim(), baud, dispenseMode, address, lane, trigger, drop)
    }

    // onOpen validates and launches during the click. Each call builds TtlOpenCall, TtlCloseCall,
    // TtlListenRxCall or TtlSendHexCall with its arguments and invokes the result at once inside
    // the launched coroutine.
    PortTestCard(
        strings = strings,
        calls = calls,
        devicePath = ttlDevicePath,
        onDevicePathChange = onTtlDevicePathChange,
        baud = ttlBaud,
        onBaudChange = onTtlBaudChange,
        modeTitle = strings.settingsTtlMode,
        modes = TtlVendingDispenseMode.entries,
        mode = dispenseMode,
        onModeChange = onDispenseModeChange,
        modeLabel = { mode ->
            when (mode) {
                // The when covers each TtlVendingDispenseMode entry and has no else branch, so a
                // new mode needs a label here before the code compiles.
                TtlVendingDispenseMode.SPRING -> strings.settingsTtlModeSpring
                TtlVendingDispenseMode.PUSH_PLATE -> strings.settingsTtlModePushPlate
                TtlVendingDispenseMode.LOCK -> strings.settingsTtlModeLock
            }
        },
        numberFields = {
            PortNumberField(strings.settingsTtlAddress, addressCode, onAddressCodeChange, Modifier.weight(1f))
            PortNumberField(strings.settingsTtlChannel, channel, onChannelChange, Modifier.weight(1f))
            PortNumberField(strings.settingsTtlTrigger, triggerTimeSec, onTriggerTimeSecChange, Modifier.weight(1f))
            PortNumberField(strings.settingsTtlDrop, dropTimeSec, onDropTimeSecChange, Modifier.weight(1f))
        },
        buildHex = { buildHex() },
        onOpen = { testParams()?.let { p -> calls.launchCall { TtlOpenCall(onTtlOpen, p)() } } },
        onClose = { TtlCloseCall(onTtlClose)() },
        onDispense = null,
        onListen = { TtlListenRxCall(onTtlListenRx)() },
        onSendHex = { baud, hex ->
            TtlSendHexCall(onTtlSendHex, CatalogViewModel.TtlSendHexParams(ttlDevicePath.trim(), baud, hex))()
        },
    )
}
