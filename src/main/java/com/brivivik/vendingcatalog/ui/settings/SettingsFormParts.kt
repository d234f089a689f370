/*
 * Supplies the shared pieces of the settings tabs: a styled card container, a per-tab call state,
 * and the generic port test form used by the RS232 and TTL tabs. A tab creates PortCallState
 * through rememberPortCallState, passes it into PortTestCard, and routes its suspend calls through
 * launchCall. The busy flag disables the action buttons until the call ends, and then the call's
 * report shows. fail and baudOrNull write their errors into the same report, so input errors and
 * call results share one message line.
 */
package com.brivivik.vendingcatalog.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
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

import com.brivivik.vendingcatalog.data.DevicePreferences
import com.brivivik.vendingcatalog.ui.i18n.AppStrings
import com.brivivik.vendingcatalog.ui.theme.VendingColors

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** The rounded card the settings tabs put their fields in. */
@Composable
internal fun SettingsFormCard(content: @Composable ColumnScope.() -> Unit) {
    // Clip and border use the same 16 dp shape, so the background and the outline match at the
    // corners. Padding comes last, so it sits inside the border.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(VendingColors.CardBackground)
            .border(1.dp, VendingColors.CardBorder, RoundedCornerShape(16.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        content = content,
    )
}

/**
 * Busy flag, report and running job of a port tab. [launchCall] runs one call at a time and shows
 * its Result as the report.
 */
internal class PortCallState(private val scope: CoroutineScope) {
    /**
     * The job is held as state so the tab can read the running Job, for example to cancel it when
     * the tab leaves composition. launchCall replaces it on each run.
     */
    val job = mutableStateOf<Job?>(null)
    var busy by mutableStateOf(false)
    var message by mutableStateOf<String?>(null)
    var messageError by mutableStateOf(false)

    /**
     * Sets an error report and always returns null, so callers can write "?: return
     * calls.fail(...)" to stop on the first bad input.
     */
    fun fail(text: String): Nothing? {
        messageError = true
        message = text
        return null
    }

    /** Null after showing the baud error. */
    fun baudOrNull(baud: String, strings: AppStrings): Int? =
        baud.toIntOrNull()?.takeIf { it in DevicePreferences.MIN_SERIAL_BAUD..DevicePreferences.MAX_SERIAL_BAUD } ?: fail(strings.settingsSerialBaudError)

    /**
     * A new call is ignored while one is running, so a second tap cannot start overlapping port
     * calls. The report is cleared first, and busy stays true until the coroutine ends.
     */
    fun launchCall(call: suspend () -> Result<String>) {
        if (busy) return
        busy = true
        message = null
        job.value = scope.launch {
            try {
                val result = call()
                // A success shows its string in the success color. A failure shows the exception
                // message, or its toString when the message is null.
                messageError = result.isFailure
                message = result.exceptionOrNull()?.let { it.message ?: it.toString() } ?: result.getOrNull()
            } finally {
                busy = false
            }
        }
    }
}

@Composable
internal fun rememberPortCallState(): PortCallState {
    // The scope is tied to this composition, so a call still running when the tab is left is
    // cancelled with it. remember keeps one PortCallState across recompositions.
    val scope = rememberCoroutineScope()
    return remember { PortCallState(scope) }
}

/**
 * The port form of the RS232 and TTL tabs: port and baud, the mode chips, the number fields, open,
 * close, the optional dispense test and listen, the hex field with rebuild and send, and the report.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun <T> PortTestCard(
    strings: AppStrings,
    calls: PortCallState,
    devicePath: String,
    onDevicePathChange: (String) -> Unit,
    baud: String,
    onBaudChange: (String) -> Unit,
    modeTitle: String,
    modes: List<T>,
    mode: T,
    onModeChange: (T) -> Unit,
    modeLabel: (T) -> String,
    numberFields: @Composable RowScope.() -> Unit,
    buildHex: () -> Result<String>,
    onOpen: () -> Unit,
    onClose: suspend () -> Result<String>,
    onDispense: (() -> Unit)?,
    onListen: suspend () -> Result<String>,
    onSendHex: suspend (baud: Int, hex: String) -> Result<String>,
) {
    // The hex text is built once, on first composition. Later changes to the mode or number fields
    // leave it alone until Rebuild is pressed. If the first build fails, the field starts empty.
    var hex by remember { mutableStateOf(buildHex().getOrDefault("")) }

    SettingsFormCard {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(
                value = devicePath,
                onValueChange = onDevicePathChange,
                modifier = Modifier.weight(2f),
                label = { Text(strings.settingsSerialDevice) },
                singleLine = true,
            )
            // Baud input keeps digits only, at most six. The range is checked only on send, or
            // when a tab validates through baudOrNull.
            OutlinedTextField(
                value = baud,
                onValueChange = { onBaudChange(it.filter(Char::isDigit).take(6)) },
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
            Text(modeTitle, color = VendingColors.Title, fontSize = 14.sp)
            modes.forEach { m ->
                FilterChip(
                    selected = m == mode,
                    onClick = { onModeChange(m) },
                    label = { Text(modeLabel(m)) },
                )
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), content = numberFields)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Unlike Close and Listen, Open is a plain callback. The tab validates its inputs and
            // starts launchCall itself, so a failed check reports its error without starting a
            // call.
            Button(
                onClick = onOpen,
                enabled = !calls.busy,
            ) { Text(strings.settingsSerialOpen) }
            OutlinedButton(
                onClick = { calls.launchCall(onClose) },
                enabled = !calls.busy,
            ) { Text(strings.settingsSerialClose) }
            // A null onDispense hides the dispense test button, as the TTL tab does.
            if (onDispense != null) {
                Button(
                    onClick = onDispense,
                    enabled = !calls.busy,
                ) { Text(strings.settingsSerialDispenseTest) }
            }
            OutlinedButton(
                onClick = { calls.launchCall(onListen) },
                enabled = !calls.busy,
            ) { Text(strings.settingsSerialListen) }
        }
        OutlinedTextField(
            value = hex,
            onValueChange = { hex = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(strings.settingsSerialHex) },
        )
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Rebuild replaces the hex text on success. On failure it leaves the current text and
            // reports the error.
            OutlinedButton(
                onClick = {
                    buildHex()
                        .onSuccess { hex = it }
                        .onFailure { calls.fail(it.message ?: it.toString()) }
                },
                enabled = !calls.busy,
            ) { Text(strings.settingsSerialRebuildHex) }
            // An invalid baud stops here with its error shown. The hex text is trimmed and
            // captured before the coroutine starts.
            Button(
                onClick = {
                    val baudRate = calls.baudOrNull(baud, strings) ?: return@Button
                    val text = hex.trim()
                    calls.launchCall { onSendHex(baudRate, text) }
                },
                enabled = !calls.busy,
            ) { Text(strings.settingsSerialSendHex) }
        }
        // messageError picks the color for whichever report is current, whether a validation error
        // or a call result.
        calls.message?.let {
            Text(
                text = it,
                color = if (calls.messageError) VendingColors.Danger else VendingColors.Success,
                fontSize = 12.sp,
                lineHeight = 16.sp,
            )
        }
    }
}

/** Up to three digits. */
@Composable
internal fun PortNumberField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier,
) {
    // Non-digits are dropped and the value is cut to three characters, so "1a234" becomes "123".
    // Range checks are left to the tabs.
    OutlinedTextField(
        value = value,
        onValueChange = { onValueChange(it.filter(Char::isDigit).take(3)) },
        modifier = modifier,
        label = { Text(label) },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        singleLine = true,
    )
}
