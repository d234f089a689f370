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

import com.brivivik.vendingcatalog.hardware.ttlboard.TtlVendingCommand
import com.brivivik.vendingcatalog.hardware.ttlboard.TtlVendingDispenseMode
import com.brivivik.vendingcatalog.ui.CatalogViewModel
import com.brivivik.vendingcatalog.ui.i18n.AppStrings
import com.brivivik.vendingcatalog.ui.theme.VendingColors

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * TTL board port: the port and dispense fields of the form, and open, close, send hex and listen.
 * The hex field starts as the dispense frame for the fields; one call runs at a time.
 */
@OptIn(ExperimentalLayoutApi::class)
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
    val scope = rememberCoroutineScope()
    val job = remember { mutableStateOf<Job?>(null) }
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    var messageError by remember { mutableStateOf(false) }

    // Range errors come from TtlVendingCommand's own checks.
    fun buildHex(): Result<String> = runCatching {
        TtlVendingCommand.buildDispenseHexSpaced(
            mode = dispenseMode,
            addressCode = addressCode.trim().toInt(),
            channel = channel.trim().toInt(),
            triggerTimeSec = triggerTimeSec.trim().toInt(),
            dropTimeSec = dropTimeSec.trim().toInt(),
        )
    }
    var hex by remember { mutableStateOf(buildHex().getOrDefault("")) }

    // Cancels a running call when the tab leaves composition.
    DisposableEffect(Unit) { AutoJobDisposer(job) }

    fun fail(text: String): Nothing? {
        messageError = true
        message = text
        return null
    }

    fun baudOrNull(): Int? =
        ttlBaud.toIntOrNull()?.takeIf { it in 1_200..115_200 } ?: fail(strings.settingsSerialBaudError)

    // Checks the fields in the order the cabinet test does; the first bad one shows its error.
    fun testParams(): CatalogViewModel.TtlTestParams? {
        val baud = baudOrNull() ?: return null
        val address = addressCode.toIntOrNull()?.takeIf { it in 0..7 }
            ?: return fail(strings.settingsTtlAddressError)
        val lane = channel.toIntOrNull()?.takeIf { it in 1..255 }
            ?: return fail(strings.settingsTtlChannel)
        val trigger = triggerTimeSec.toIntOrNull()?.takeIf { it in 0..255 }
            ?: return fail(strings.settingsTtlTriggerError)
        val drop = dropTimeSec.toIntOrNull()?.takeIf { it in 0..255 }
            ?: return fail(strings.settingsTtlDropError)
        return CatalogViewModel.TtlTestParams(ttlDevicePath.trim(), baud, dispenseMode, address, lane, trigger, drop)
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
                value = ttlDevicePath,
                onValueChange = onTtlDevicePathChange,
                modifier = Modifier.weight(2f),
                label = { Text(strings.settingsSerialDevice) },
                singleLine = true,
            )
            OutlinedTextField(
                value = ttlBaud,
                onValueChange = { onTtlBaudChange(it.filter(Char::isDigit).take(6)) },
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
            Text(strings.settingsTtlMode, color = VendingColors.Title, fontSize = 14.sp)
            TtlVendingDispenseMode.entries.forEach { mode ->
                FilterChip(
                    selected = mode == dispenseMode,
                    onClick = { onDispenseModeChange(mode) },
                    label = {
                        Text(
                            when (mode) {
                                TtlVendingDispenseMode.SPRING -> strings.settingsTtlModeSpring
                                TtlVendingDispenseMode.PUSH_PLATE -> strings.settingsTtlModePushPlate
                                TtlVendingDispenseMode.LOCK -> strings.settingsTtlModeLock
                            },
                        )
                    },
                )
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TtlNumberField(strings.settingsTtlAddress, addressCode, onAddressCodeChange, Modifier.weight(1f))
            TtlNumberField(strings.settingsTtlChannel, channel, onChannelChange, Modifier.weight(1f))
            TtlNumberField(strings.settingsTtlTrigger, triggerTimeSec, onTriggerTimeSecChange, Modifier.weight(1f))
            TtlNumberField(strings.settingsTtlDrop, dropTimeSec, onDropTimeSecChange, Modifier.weight(1f))
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(
                onClick = { testParams()?.let { p -> launchCall { TtlOpenCall(onTtlOpen, p)() } } },
                enabled = !busy,
            ) { Text(strings.settingsSerialOpen) }
            OutlinedButton(
                onClick = { launchCall { TtlCloseCall(onTtlClose)() } },
                enabled = !busy,
            ) { Text(strings.settingsSerialClose) }
            OutlinedButton(
                onClick = { launchCall { TtlListenRxCall(onTtlListenRx)() } },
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
                        .onFailure { fail(it.message ?: it.toString()) }
                },
                enabled = !busy,
            ) { Text(strings.settingsSerialRebuildHex) }
            Button(
                onClick = {
                    val baud = baudOrNull() ?: return@Button
                    val params = CatalogViewModel.TtlSendHexParams(ttlDevicePath.trim(), baud, hex.trim())
                    launchCall { TtlSendHexCall(onTtlSendHex, params)() }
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
private fun TtlNumberField(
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
