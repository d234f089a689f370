/*
 * Runs a hands-on dispense test of a TTL-driven cabinet, one lane after another. The shared serial
 * and dispense settings arrive as raw strings. buildSendParams checks them and builds one hex
 * frame per lane. dispenseLane sends that frame through onTtlSendHex and turns the reply into a
 * LaneTestStatus with interpretResult. Lane results live in a remembered list indexed by lane
 * minus one, which the Generate button sizes. Single taps and the sequential auto run both go
 * through dispenseLane, and the busy and autoRunning flags keep the two from overlapping.
 */
package com.brivivik.vendingcatalog.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.brivivik.vendingcatalog.data.DevicePreferences
import com.brivivik.vendingcatalog.hardware.ttlboard.TtlVendingCommand
import com.brivivik.vendingcatalog.hardware.ttlboard.TtlVendingDispenseMode
import com.brivivik.vendingcatalog.ui.CatalogViewModel
import com.brivivik.vendingcatalog.ui.i18n.AppStrings
import com.brivivik.vendingcatalog.ui.theme.VendingColors

import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * TTL 實體測試：
 * 共用上方串口參數，依層數顯示出貨按鈕與 OK/FAIL 狀態。
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun SettingsTtlCabinetTabContent(
    strings: AppStrings,
    ttlDevicePath: String,
    ttlBaud: String,
    dispenseMode: TtlVendingDispenseMode,
    addressCode: String,
    triggerTimeSec: String,
    dropTimeSec: String,
    onTtlSendHex: suspend (CatalogViewModel.TtlSendHexParams) -> Result<String>,
) {
    // laneCountInput is only the field text; laneCount changes only when Generate accepts it, and
    // while it is 0 the run controls and lane grid stay hidden.
    var laneCountInput by remember { mutableStateOf("8") }
    var laneCount by remember { mutableStateOf(0) }
    // After Generate this list holds exactly laneCount entries, and lane n reads and writes entry
    // n-1.
    val laneStatuses = remember { mutableStateListOf<LaneTestStatus>() }
    // busy is set by a single tap and by the auto run, while autoRunning is set only by the auto
    // run; either one disables the count field, Generate and the lane buttons.
    var busy by remember { mutableStateOf(false) }
    var autoRunning by remember { mutableStateOf(false) }
    // A single status line shared by validation errors, send replies and run messages;
    // messageError only chooses between the danger and success colors.
    var message by remember { mutableStateOf<String?>(null) }
    var messageError by remember { mutableStateOf(false) }
    // Generate, Stop and dispose cancel the current auto run through this handle, and the run's
    // own finally block compares against it to tell whether it is still the current run.
    var autoJob by remember { mutableStateOf<Job?>(null) }
    val scope = rememberCoroutineScope()

    // Cancels a running auto test when the tab leaves composition, so no further lanes are sent.
    DisposableEffect(Unit) {
        onDispose {
            autoJob?.cancel()
        }
    }

    // The when is exhaustive over the three modes and feeds only the parameter summary text.
    fun modeLabel(mode: TtlVendingDispenseMode): String =
        when (mode) {
            TtlVendingDispenseMode.SPRING -> strings.settingsTtlModeSpring
            TtlVendingDispenseMode.PUSH_PLATE -> strings.settingsTtlModePushPlate
            TtlVendingDispenseMode.LOCK -> strings.settingsTtlModeLock
        }

    // Checks the settings in a fixed order and stops at the first bad one, writing its error to
    // message and returning null; baud must fall within the DevicePreferences bounds, address in
    // 0..7, trigger and drop in 0..255. For example, address "8" fails here even when the path and
    // baud are fine, and a blank numeric field fails because toIntOrNull gives null.
    fun buildSendParams(lane: Int): CatalogViewModel.TtlSendHexParams? {
        if (ttlDevicePath.isBlank()) {
            messageError = true
            message = strings.settingsSerialDevice
            return null
        }
        val baudValue = ttlBaud.toIntOrNull()
        if (baudValue == null || baudValue !in DevicePreferences.MIN_SERIAL_BAUD..DevicePreferences.MAX_SERIAL_BAUD) {
            messageError = true
            message = strings.settingsSerialBaudError
            return null
        }
        val address = addressCode.toIntOrNull()
        if (address == null || address !in 0..7) {
            messageError = true
            message = strings.settingsTtlAddressError
            return null
        }
        val trigger = triggerTimeSec.toIntOrNull()
        if (trigger == null || trigger !in 0..255) {
            messageError = true
            message = strings.settingsTtlTriggerError
            return null
        }
        val drop = dropTimeSec.toIntOrNull()
        if (drop == null || drop !in 0..255) {
            messageError = true
            message = strings.settingsTtlDropError
            return null
        }
        // The lane number is passed as the channel unchanged and is not range-checked here;
        // callers keep it within 1..laneCount.
        val hex = TtlVendingCommand.buildDispenseHexSpaced(
            mode = dispenseMode,
            addressCode = address,
            channel = lane,
            triggerTimeSec = trigger,
            dropTimeSec = drop,
        )
        // The path is checked with isBlank above and trimmed only here, so surrounding spaces
        // never reach the device.
        return CatalogViewModel.TtlSendHexParams(
            devicePath = ttlDevicePath.trim(),
            baudRate = baudValue,
            hex = hex,
        )
    }

    // If validation fails, the lane's entry is left unchanged, Fail is returned and the validation
    // error stays as the message. Otherwise the lane shows Testing while the send is suspended,
    // then takes the interpreted status. The index guards cover a list that Generate resized in
    // the meantime.
    suspend fun dispenseLane(lane: Int): LaneTestStatus {
        val params = buildSendParams(lane) ?: return LaneTestStatus.Fail
        val index = lane - 1
        if (index in laneStatuses.indices) {
            laneStatuses[index] = LaneTestStatus.Testing
        }
        val result = onTtlSendHex(params)
        val status = interpretResult(strings, result)
        if (index in laneStatuses.indices) {
            laneStatuses[index] = status
        }
        // On failure the message is the exception's text, or its toString when there is no text;
        // on success it is the reply's first line, trimmed, so "OK\nextra" shows just "OK".
        messageError = status == LaneTestStatus.Fail
        message = when {
            result.isFailure -> result.exceptionOrNull()?.message ?: result.exceptionOrNull().toString()
            else -> result.getOrNull()?.lineSequence()?.firstOrNull()?.trim()
                ?: result.getOrNull()
        }
        return status
    }

    // Taps are ignored during an auto run, during another send, or for lanes outside 1..laneCount.
    // busy is cleared in finally, so an exception or a cancellation still re-enables the buttons.
    fun tapLane(lane: Int) {
        if (autoRunning || busy || lane !in 1..laneCount) return
        busy = true
        messageError = false
        message = null
        scope.launch {
            try {
                dispenseLane(lane)
            } finally {
                busy = false
            }
        }
    }

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(VendingColors.CardBackground)
                .border(1.dp, VendingColors.CardBorder, RoundedCornerShape(16.dp))
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(
                strings.settingsTtlCabinetTitle,
                color = VendingColors.Title,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
            )
            Text(
                strings.settingsTtlCabinetHint,
                color = VendingColors.Muted,
                fontSize = 12.sp,
                lineHeight = 17.sp,
            )
            // The fallback values here are for display only; buildSendParams still rejects a blank
            // path or a blank number instead of using them.
            Text(
                strings.settingsTtlCabinetParams.format(
                    ttlDevicePath.ifBlank { "/dev/ttyS5" },
                    ttlBaud.ifBlank { "115200" },
                    modeLabel(dispenseMode),
                    addressCode.ifBlank { "0" },
                    triggerTimeSec.ifBlank { "8" },
                    dropTimeSec.ifBlank { "0" },
                ),
                color = VendingColors.Title,
                fontSize = 12.sp,
                lineHeight = 16.sp,
            )

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Input is limited to two digits (at most 99), and Generate then narrows it to
                // 1..64.
                OutlinedTextField(
                    value = laneCountInput,
                    onValueChange = { laneCountInput = it.filter(Char::isDigit).take(2) },
                    modifier = Modifier.weight(1f),
                    enabled = !autoRunning && !busy,
                    label = { Text(strings.settingsTtlCabinetCount) },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                )
                // For example, "70" or "0" only sets the count error and leaves the current grid
                // as it is. A valid count cancels any run, clears both flags and rebuilds the list
                // as all Idle, so earlier results are lost.
                Button(
                    onClick = {
                        val count = laneCountInput.toIntOrNull()
                        if (count == null || count !in 1..64) {
                            messageError = true
                            message = strings.settingsTtlCabinetCountError
                            return@Button
                        }
                        autoJob?.cancel()
                        autoRunning = false
                        busy = false
                        laneCount = count
                        laneStatuses.clear()
                        repeat(count) { laneStatuses.add(LaneTestStatus.Idle) }
                        message = null
                        messageError = false
                    },
                    enabled = !autoRunning && !busy,
                ) {
                    Text(strings.settingsTtlCabinetGenerate, fontSize = 13.sp)
                }
            }

            if (laneCount > 0) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Stop clears autoJob, so the cancelled run's finally block still sees null
                    // and resets the flags. A lane left at Testing goes back to Idle because its
                    // result is abandoned.
                    if (autoRunning) {
                        OutlinedButton(
                            onClick = {
                                autoJob?.cancel()
                                autoJob = null
                                autoRunning = false
                                busy = false
                                message = strings.settingsTtlCabinetStopped
                                messageError = false
                                for (i in laneStatuses.indices) {
                                    if (laneStatuses[i] == LaneTestStatus.Testing) {
                                        laneStatuses[i] = LaneTestStatus.Idle
                                    }
                                }
                            },
                            modifier = Modifier.weight(1f),
                        ) {
                            Text(strings.settingsTtlCabinetStop)
                        }
                    } else {
                        // Lane 1 stands in for every lane in this check: the channel is the only
                        // per-lane input, and buildSendParams does not validate it.
                        Button(
                            onClick = {
                                if (laneCount <= 0 || autoRunning || busy) return@Button
                                // A shared setting that fails validation stops the run before it
                                // starts, and its error stays shown.
                                if (buildSendParams(1) == null) return@Button
                                autoRunning = true
                                busy = true
                                message = null
                                messageError = false
                                for (i in laneStatuses.indices) {
                                    // Every lane is reset to Idle before the run, so the grid
                                    // shows only this run's results.
                                    laneStatuses[i] = LaneTestStatus.Idle
                                }
                                autoJob = scope.launch {
                                    // The try/finally clears the run flags whether the loop
                                    // finishes, fails or is cancelled.
                                    try {
                                        // Lanes are sent strictly in order, each waiting for its
                                        // reply. A Fail does not stop the run, and the isActive
                                        // check lets Stop end it between lanes.
                                        for (lane in 1..laneCount) {
                                            if (!isActive) break
                                            dispenseLane(lane)
                                        }
                                        // The done message appears only if the run was not
                                        // cancelled; after Stop, the stopped message stays.
                                        if (isActive) {
                                            messageError = false
                                            message = strings.settingsTtlCabinetDone
                                        }
                                    } finally {
                                        // A Start pressed after Stop has already launched the
                                        // next run, whose state stays as it is.
                                        if (autoJob == null || autoJob === coroutineContext[Job]) {
                                            autoRunning = false
                                            busy = false
                                            autoJob = null
                                        }
                                    }
                                }
                            },
                            modifier = Modifier.weight(1f),
                            enabled = !busy,
                        ) {
                            Text(strings.settingsTtlCabinetAutoTest)
                        }
                    }
                }
            }

            // The spinner covers both a single lane send and the auto run.
            if (busy || autoRunning) {
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(16.dp),
                        color = VendingColors.Primary,
                        strokeWidth = 2.dp,
                    )
                    Spacer(Modifier.width(8.dp))
                    Text(
                        strings.settingsTtlCabinetTesting,
                        color = VendingColors.Muted,
                        fontSize = 12.sp,
                    )
                }
            }

            // The message line is hidden while message is null; Generate, Start and a new tap
            // reset it that way.
            message?.let {
                Text(
                    it,
                    color = if (messageError) VendingColors.Danger else VendingColors.Success,
                    fontSize = 12.sp,
                    lineHeight = 16.sp,
                )
            }
        }

        if (laneCount > 0) {
            // FlowRow wraps the fixed-width lane buttons onto as many rows as the width needs.
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                for (lane in 1..laneCount) {
                    // getOrElse falls back to Idle if the list is ever shorter than laneCount.
                    val status = laneStatuses.getOrElse(lane - 1) { LaneTestStatus.Idle }
                    LaneButton(
                        laneTitle = strings.settingsTtlCabinetLane.format(lane),
                        statusLabel = when (status) {
                            LaneTestStatus.Idle -> strings.settingsTtlCabinetIdle
                            LaneTestStatus.Testing -> strings.settingsTtlCabinetTesting
                            LaneTestStatus.Ok -> strings.settingsTtlCabinetOk
                            LaneTestStatus.Fail -> strings.settingsTtlCabinetFail
                        },
                        status = status,
                        enabled = !autoRunning && !busy,
                        onClick = { tapLane(lane) },
                    )
                }
            }
            Spacer(Modifier.height(8.dp))
        }
    }
}

/**
 * Draws one lane as a fixed-width tile whose background, border and text colors come from a
 * per-status triple. The tile is clickable only when enabled, so a disabled lane keeps its colors
 * and simply ignores taps.
 */
@Composable
private fun LaneButton(
    laneTitle: String,
    statusLabel: String,
    status: LaneTestStatus,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // Each triple is background, border, then text color, in that order.
    val (bg, border, fg) = when (status) {
        LaneTestStatus.Idle -> Triple(
            Color(0xFFF1F5F9),
            Color(0xFFCBD5E1),
            Color(0xFF475569),
        )
        LaneTestStatus.Testing -> Triple(
            Color(0xFFFFEDD5),
            Color(0xFFF97316),
            Color(0xFFC2410C),
        )
        LaneTestStatus.Ok -> Triple(
            Color(0xFFDCFCE7),
            Color(0xFF22C55E),
            Color(0xFF15803D),
        )
        LaneTestStatus.Fail -> Triple(
            Color(0xFFFEE2E2),
            Color(0xFFEF4444),
            Color(0xFFB91C1C),
        )
    }
    val shape = RoundedCornerShape(12.dp)
    Box(
        modifier = Modifier
            .width(88.dp)
            .heightIn(min = 64.dp)
            .clip(shape)
            .background(bg)
            .border(2.dp, border, shape)
            .then(
                if (enabled) {
                    Modifier.clickable(onClick = onClick)
                } else {
                    Modifier
                },
            )
            .padding(8.dp),
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(laneTitle, color = fg, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            // The status line reuses the text color at 0.85 alpha so it reads below the lane
            // title.
            Text(statusLabel, color = fg.copy(alpha = 0.85f), fontSize = 11.sp)
        }
    }
}

/** 依串口回應判斷該層出貨結果。 */
private fun interpretResult(strings: AppStrings, result: Result<String>): LaneTestStatus {
    // A failed send result is always Fail, with no look at any text.
    if (result.isFailure) return LaneTestStatus.Fail
    val responseText = result.getOrNull().orEmpty()
    // The fixed failure texts are matched only against the first line, but the no-response string
    // is searched in the whole reply. So "OK" followed by a failure text on line two counts as Ok,
    // and any other reply, even an empty one, also counts as Ok.
    val first = responseText.lineSequence().firstOrNull().orEmpty()
    return if (
        first.startsWith("出貨失敗") ||
        first.startsWith("逾時無回應") ||
        first.contains("出貨失敗") ||
        responseText.contains(strings.settingsTtlNoResponse)
    ) {
        LaneTestStatus.Fail
    } else {
        LaneTestStatus.Ok
    }
}
