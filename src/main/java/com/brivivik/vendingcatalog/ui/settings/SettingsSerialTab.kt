package com.brivivik.vendingcatalog.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.brivivik.vendingcatalog.hardware.vmcard.VmCardCommand
import com.brivivik.vendingcatalog.hardware.vmcard.VmCardHex
import com.brivivik.vendingcatalog.hardware.vmcard.VmCardMachineType
import com.brivivik.vendingcatalog.ui.CatalogViewModel
import com.brivivik.vendingcatalog.ui.i18n.AppStrings
import com.brivivik.vendingcatalog.ui.theme.VendingColors

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * RS232 VM-card port: the port and dispense fields of the form, and open, close, dispense test,
 * send hex and listen. One call runs at a time; its report shows below the buttons.
 */
@OptIn(ExperimentalLayoutApi::class)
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
    val scope = rememberCoroutineScope()
    val job = remember { mutableStateOf<Job?>(null) }
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    var messageError by remember { mutableStateOf(false) }

    // Builds the dispense frame from the fields; decimal inputs become hex bytes as in the
    // cabinet test.
    fun buildHex(): Result<String> = runCatching {
        VmCardCommand.buildDispenseCommand(
            machineType,
            VmCardHex.normalizeCoord(channelY),
            VmCardHex.normalizeCoord(channelX),
            VmCardHex.normalizeCoord(turn),
            VmCardHex.normalizeCoord(pedrailValue),
        )
    }
    var hex by remember { mutableStateOf(buildHex().getOrDefault("")) }

    // Cancels a running call when the tab leaves composition.
    DisposableEffect(Unit) { AutoJobDisposable(job) }

    // Null after showing the baud error.
    fun baudOrNull(): Int? = serialBaud.toIntOrNull()?.takeIf { it in 1_200..115_200 } ?: run {
        messageError = true
        message = strings.settingsSerialBaudError
        null
    }

    fun testParams(): CatalogViewModel.SerialTestParams? {
        val baud = baudOrNull() ?: return null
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

    fun launchCall(call: suspend () -> Result<String>) {
        if (busy) return
        busy = true
        message = null
        job.value = scope.launch {
            try {
                val result = call()
                messageError = result.isFailure
                message = result.exceptionOrNull()?.let { it.message ?: it.toString() } ?: result.getOrNull()
            } finally {
                busy = false
            }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(VendingColors.CardBackground)
            .border(1.dp, VendingColors.CardBorder, RoundedCornerShape(16.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(
                value = serialDevicePath,
                onValueChange = onSerialDevicePathChange,
                modifier = Modifier.weight(2f),
                label = { Text(strings.settingsSerialDevice) },
                singleLine = true,
            )
            OutlinedTextField(
                value = serialBaud,
                onValueChange = { onSerialBaudChange(it.filter(Char::isDigit).take(6)) },
                modifier = Modifier.weight(1f),
                label = { Text(strings.settingsSerialBaud) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true,
            )
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(strings.settingsSerialMachineType, color = VendingColors.Title, fontSize = 14.sp)
            VmCardMachineType.entries.forEach { type ->
                FilterChip(
                    selected = type == machineType,
                    onClick = { onMachineTypeChange(type) },
                    label = {
                        Text(
                            when (type) {
                                VmCardMachineType.SPRINGS -> strings.settingsSerialMachineSprings
                                VmCardMachineType.LATTICES -> strings.settingsSerialMachineLattices
                                VmCardMachineType.PEDRAIL -> strings.settingsSerialMachinePedrail
                            },
                        )
                    },
                )
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            NumberField(strings.settingsSerialChannelY, channelY, onChannelYChange, Modifier.weight(1f))
            NumberField(strings.settingsSerialChannelX, channelX, onChannelXChange, Modifier.weight(1f))
            NumberField(strings.settingsSerialTurn, turn, onTurnChange, Modifier.weight(1f))
            NumberField(strings.settingsSerialPedrailValue, pedrailValue, onPedrailValueChange, Modifier.weight(1f))
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(
                onClick = { testParams()?.let { p -> launchCall { runSerialOpen(onSerialOpen, p) } } },
                enabled = !busy,
            ) { Text(strings.settingsSerialOpen) }
            OutlinedButton(
                onClick = { launchCall { runSerialClose(onSerialClose) } },
                enabled = !busy,
            ) { Text(strings.settingsSerialClose) }
            Button(
                onClick = { testParams()?.let { p -> launchCall { onSerialDispense(p) } } },
                enabled = !busy,
            ) { Text(strings.settingsSerialDispenseTest) }
            OutlinedButton(
                onClick = { launchCall { runSerialListenRx(onSerialListenRx) } },
                enabled = !busy,
            ) { Text(strings.settingsSerialListen) }
        }
        OutlinedTextField(
            value = hex,
            onValueChange = { hex = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(strings.settingsSerialHex) },
        )
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(
                onClick = {
                    buildHex()
                        .onSuccess { hex = it }
                        .onFailure {
                            messageError = true
                            message = it.message
                        }
                },
                enabled = !busy,
            ) { Text(strings.settingsSerialRebuildHex) }
            Button(
                onClick = {
                    val baud = baudOrNull() ?: return@Button
                    val params = CatalogViewModel.SerialSendHexParams(serialDevicePath.trim(), baud, hex.trim())
                    launchCall { runSerialSendHex(onSerialSendHex, params) }
                },
                enabled = !busy,
            ) { Text(strings.settingsSerialSendHex) }
        }
        message?.let {
            Text(
                text = it,
                color = if (messageError) VendingColors.Danger else VendingColors.Success,
                fontSize = 12.sp,
                lineHeight = 16.sp,
            )
        }
    }
}

@Composable
private fun NumberField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier,
) {
    OutlinedTextField(
        value = value,
        onValueChange = { onValueChange(it.filter(Char::isDigit).take(3)) },
        modifier = modifier,
        label = { Text(label) },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        singleLine = true,
    )
}
