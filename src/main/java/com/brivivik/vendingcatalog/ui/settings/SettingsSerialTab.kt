/*
 * Binds the RS232 VM-card settings to the shared port test form. The tab owns a PortCallState and
 * two local builders. buildHex turns the machine type and four coordinate fields into a dispense
 * frame. testParams checks the baud and bundles the fields for the open and dispense calls. Open
 * and dispense go through testParams before launchCall, while close, listen and send hex are
 * handed to PortTestCard, which launches them itself.
 */
package com.brivivik.vendingcatalog.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Modifier

import com.brivivik.vendingcatalog.hardware.vmcard.VmCardCommand
import com.brivivik.vendingcatalog.hardware.vmcard.VmCardHex
import com.brivivik.vendingcatalog.hardware.vmcard.VmCardMachineType
import com.brivivik.vendingcatalog.ui.CatalogViewModel
import com.brivivik.vendingcatalog.ui.i18n.AppStrings

/**
 * RS232 VM-card port: the port and dispense fields of the form, and open, close, dispense test,
 * send hex and listen. One call runs at a time; its report shows below the buttons.
 */
@Composable
fun SettingsSerialTabContent(
    strings: AppStrings,
    serialDevicePath: String,
    onSerialDevicePathChange: (String) -> Unit,
    serialBaud: String,
    onSerialBaudChange: (String) -> Unit,
    machineType: VmCardMachineType,
    onMachineTypeChange: (VmCardMachineType) -> Unit,
    channelY: String,
    onChannelYChange: (String) -> Unit,
    channelX: String,
    onChannelXChange: (String) -> Unit,
    turn: String,
    onTurnChange: (String) -> Unit,
    pedrailValue: String,
    onPedrailValueChange: (String) -> Unit,
    onSerialOpen: suspend (CatalogViewModel.SerialTestParams) -> Result<String>,
    onSerialClose: suspend () -> Result<String>,
    onSerialDispense: suspend (CatalogViewModel.SerialTestParams) -> Result<String>,
    onSerialSendHex: suspend (CatalogViewModel.SerialSendHexParams) -> Result<String>,
    onSerialListenRx: suspend () -> Result<String>,
) {
    // The state is remembered per tab, so this tab's busy flag and report are separate from the
    // TTL tab's.
    val calls = rememberPortCallState()

    // Builds the dispense frame from the fields; decimal inputs become hex bytes as in the
    // cabinet test.
    fun buildHex(): Result<String> = runCatching {
        // Any exception from the coordinate normalizing or the frame builder becomes a failed
        // Result. PortTestCard reports that failure, or on first composition turns it into an
        // empty hex field.
        VmCardCommand.buildDispenseCommand(
            machineType,
            VmCardHex.normalizeCoord(channelY),
            VmCardHex.normalizeCoord(channelX),
            VmCardHex.normalizeCoord(turn),
            VmCardHex.normalizeCoord(pedrailValue),
        )
    }

    // Cancels a running call when the tab leaves composition.
    DisposableEffect(Unit) { AutoJobDisposable(calls.job) }

    // Returns null after baudOrNull has shown its error. The coordinate strings pass through as
    // typed; only the device path is trimmed.
    fun testParams(): CatalogViewModel.SerialTestParams? {
        val baud = calls.baudOrNull(serialBaud, strings) ?: return null
        return CatalogViewModel.SerialTestParams(
            serialDevicePath.trim(),
            baud,
            machineType,
            channelY,
            channelX,
            turn,
            pedrailValue,
        )
    }

    // Every enum entry appears as a chip, in declaration order. onOpen and onDispense run
    // testParams during the click, so an invalid baud shows its error and launches nothing.
    PortTestCard(
        strings = strings,
        calls = calls,
        devicePath = serialDevicePath,
        onDevicePathChange = onSerialDevicePathChange,
        baud = serialBaud,
        onBaudChange = onSerialBaudChange,
        modeTitle = strings.settingsSerialMachineType,
        modes = VmCardMachineType.entries,
        mode = machineType,
        onModeChange = onMachineTypeChange,
        modeLabel = { type ->
            when (type) {
                // The when must cover every VmCardMachineType entry, so a new entry needs a label
                // here before the code compiles.
                VmCardMachineType.SPRINGS -> strings.settingsSerialMachineSprings
                VmCardMachineType.LATTICES -> strings.settingsSerialMachineLattices
                VmCardMachineType.PEDRAIL -> strings.settingsSerialMachinePedrail
            }
        },
        numberFields = {
            PortNumberField(strings.settingsSerialChannelY, channelY, onChannelYChange, Modifier.weight(1f))
            PortNumberField(strings.settingsSerialChannelX, channelX, onChannelXChange, Modifier.weight(1f))
            PortNumberField(strings.settingsSerialTurn, turn, onTurnChange, Modifier.weight(1f))
            PortNumberField(strings.settingsSerialPedrailValue, pedrailValue, onPedrailValueChange, Modifier.weight(1f))
        },
        buildHex = { buildHex() },
        onOpen = { testParams()?.let { p -> calls.launchCall { runSerialOpen(onSerialOpen, p) } } },
        onClose = { runSerialClose(onSerialClose) },
        onDispense = { testParams()?.let { p -> calls.launchCall { onSerialDispense(p) } } },
        onListen = { runSerialListenRx(onSerialListenRx) },
        onSendHex = { baud, hex ->
            runSerialSendHex(onSerialSendHex, CatalogViewModel.SerialSendHexParams(serialDevicePath.trim(), baud, hex))
        },
    )
}
