/*
 * Renders a settings panel for testing the lanes of an RS232 vending cabinet: the user generates a
 * rows×cols grid of lanes, then tests one lane by tapping it or starts a loop that tests every
 * lane in turn at a fixed interval. Each test goes from dispenseCell to buildSendParams
 * (validation and command building), then through the injected onSerialSendHex callback, and
 * finally to interpretResult, which turns the reply into a lane status. The lane grid is held in
 * two parallel state lists, one for cells and one for statuses. The busy and autoRunning flags
 * lock the controls while a send or loop is active. autoJob holds the loop coroutine so that Stop,
 * Generate and leaving the screen can cancel it.
 */
package com.brivivik.vendingcatalog.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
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
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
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
import com.brivivik.vendingcatalog.hardware.vmcard.VmCardCommand
import com.brivivik.vendingcatalog.hardware.vmcard.VmCardHex
import com.brivivik.vendingcatalog.hardware.vmcard.VmCardMachineType
import com.brivivik.vendingcatalog.ui.CatalogViewModel
import com.brivivik.vendingcatalog.ui.i18n.AppStrings
import com.brivivik.vendingcatalog.ui.theme.VendingColors

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * RS232 货柜货道测试页：按行列生成格子，可单格点按测试，或按间隔依次循环出货。
 */
@Composable
fun SettingsRs232CabinetTabContent(
    strings: AppStrings,
    serialDevicePath: String,
    serialBaud: String,
    machineType: VmCardMachineType,
    turn: String,
    pedrailValue: String,
    onSerialSendHex: suspend (CatalogViewModel.SerialSendHexParams) -> Result<String>,
) {
    // Raw text of the inputs; they only take effect when Generate or Start parses them, so typing
    // never reshapes the grid directly.
    var rowsText by remember { mutableStateOf("6") }
    var colsText by remember { mutableStateOf("6") }
    var intervalText by remember { mutableStateOf("3") }
    // The applied grid size, kept apart from the text fields so the grid only changes on a
    // successful Generate; 0 means no grid yet.
    var rows by remember { mutableStateOf(0) }
    var cols by remember { mutableStateOf(0) }
    // Parallel lists in row-major order: cells[i] and laneStatuses[i] describe the same lane, and
    // both are always rebuilt together by Generate.
    val cells = remember { mutableStateListOf<Rs232LaneCell>() }
    val laneStatuses = remember { mutableStateListOf<Rs232LaneTestStatus>() }
    // busy is true while any send may be in flight (single tap or loop); autoRunning is true only
    // for the loop; the controls are disabled while either is set.
    var busy by remember { mutableStateOf(false) }
    var autoRunning by remember { mutableStateOf(false) }
    var statusMessage by remember { mutableStateOf<String?>(null) }
    var statusIsError by remember { mutableStateOf(false) }
    // Held as a MutableState object rather than a delegated var, so the loop's finally block can
    // compare the stored Job by identity with its own Job.
    val autoJob = remember { mutableStateOf<Job?>(null) }
    val scope = rememberCoroutineScope()

    // Keyed on Unit, so this effect is set up once; onDispose stops a running loop when the panel
    // leaves composition, so no sends continue off-screen.
    DisposableEffect(Unit) {
        onDispose {
            autoJob.value?.cancel()
            autoJob.value = null
        }
    }
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(16.dp))
                    .background(VendingColors.CardBackground)
                    .border(1.dp, VendingColors.CardBorder, RoundedCornerShape(16.dp))
                    .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(
                text = strings.settingsRs232CabinetTitle,
                color = VendingColors.Title,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
            )
            Text(
                text = strings.settingsRs232CabinetHint,
                color = VendingColors.Muted,
                fontSize = 12.sp,
                lineHeight = 17.sp,
            )
            // The fallback values here only affect the displayed summary; buildSendParams still
            // receives the raw strings, so a blank device path is rejected when a send is
            // attempted.
            Text(
                text =
                    strings.settingsRs232CabinetParams.format(
                        serialDevicePath.ifBlank { "/dev/ttyS1" },
                        serialBaud.ifBlank { "9600" },
                        machineLabel(machineType, strings),
                        turn.ifBlank { "1" },
                        pedrailValue.ifBlank { "1" },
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
                // The input is filtered to digits and capped at two characters, e.g. "1a23"
                // becomes "12"; the 1..12 range check happens later, in Generate.
                OutlinedTextField(
                    value = rowsText,
                    onValueChange = { rowsText = it.filter(Char::isDigit).take(2) },
                    modifier = Modifier.weight(1f),
                    enabled = !busy && !autoRunning,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                    label = { Text(strings.settingsRs232CabinetRows) },
                )
                Text("×", color = VendingColors.Title, fontWeight = FontWeight.Bold)
                OutlinedTextField(
                    value = colsText,
                    onValueChange = { colsText = it.filter(Char::isDigit).take(2) },
                    modifier = Modifier.weight(1f),
                    enabled = !busy && !autoRunning,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                    label = { Text(strings.settingsRs232CabinetCols) },
                )
                // Generate validates both counts, stops any running loop, then rebuilds both lists
                // with every lane set to Idle.
                Button(
                    onClick = {
                        val r = rowsText.toIntOrNull()
                        val c = colsText.toIntOrNull()
                        if (r == null || c == null || r !in 1..12 || c !in 1..12) {
                            statusIsError = true
                            statusMessage = strings.settingsRs232CabinetCountError
                            return@Button
                        }
                        autoJob.value?.cancel()
                        busy = false
                        autoRunning = false
                        rows = r
                        cols = c
                        cells.clear()
                        laneStatuses.clear()
                        for (row in 1..r) {
                            // Nested loops add cells row by row, so the lane at (row, col) lands
                            // at index (row-1)*c + (col-1), matching the lookup used by the grid
                            // below.
                            for (col in 1..c) {
                                cells.add(Rs232LaneCell(row, col))
                                laneStatuses.add(Rs232LaneTestStatus.Idle)
                            }
                        }
                        statusIsError = false
                        statusMessage = strings.settingsRs232CabinetGenerated.format(r, c)
                    },
                    enabled = !busy && !autoRunning,
                ) {
                    Text(strings.settingsRs232CabinetGenerate, fontSize = 13.sp)
                }
            }
            // The interval field and the Start/Stop controls appear only after a grid exists.
            if (cells.isNotEmpty()) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Digits only, at most three characters; the value is parsed on Start and must
                    // be within 1..120 seconds, so "150" is rejected there.
                    OutlinedTextField(
                        value = intervalText,
                        onValueChange = { intervalText = it.filter(Char::isDigit).take(3) },
                        modifier = Modifier.weight(1f),
                        enabled = !autoRunning,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        singleLine = true,
                        label = { Text(strings.settingsRs232CabinetInterval) },
                    )
                    // While the loop runs, the Start button is replaced by Stop; the interval
                    // field is disabled, so the running loop keeps the interval it was started
                    // with.
                    if (autoRunning) {
                        // Clearing autoJob before the cancelled coroutine reaches its finally
                        // block makes that block's null check pass, so the flags end up cleared
                        // either way.
                        OutlinedButton(
                            onClick = {
                                autoJob.value?.cancel()
                                autoJob.value = null
                                busy = false
                                autoRunning = false
                                statusIsError = false
                                statusMessage = strings.settingsRs232CabinetStopped
                                for (i in laneStatuses.indices) {
                                    // A lane caught mid-send never receives its result after
                                    // cancellation, so it is reset from Testing to Idle instead of
                                    // staying orange.
                                    if (laneStatuses[i] == Rs232LaneTestStatus.Testing) laneStatuses[i] = Rs232LaneTestStatus.Idle
                                }
                            },
                            modifier = Modifier.weight(1f),
                        ) {
                            Text(strings.settingsRs232CabinetStop)
                        }
                    } else {
                        Button(
                            onClick = {
                                if (cells.isEmpty() || busy || autoRunning) return@Button
                                val sec = intervalText.toIntOrNull()
                                if (sec == null || sec !in 1..120) {
                                    statusIsError = true
                                    statusMessage = strings.settingsRs232CabinetIntervalError
                                    return@Button
                                }
                                val intervalMs = sec * 1000L
                                busy = true
                                autoRunning = true
                                statusIsError = false
                                statusMessage = strings.settingsRs232CabinetLooping
                                for (i in laneStatuses.indices) laneStatuses[i] = Rs232LaneTestStatus.Idle
                                autoJob.value =
                                    scope.launch {
                                        try {
                                            // Cycles through all lanes until cancelled, waiting
                                            // the interval after every lane, including the last.
                                            // For example, 36 lanes at 3 s each come round roughly
                                            // every 108 s, plus the time each send takes.
                                            while (isActive) {
                                                for (idx in cells.indices) {
                                                    // Stops the pass promptly once cancelled rather than
                                                    // sending to the next lane.
                                                    if (!isActive) break
                                                    // The lambdas write back into this composable's
                                                    // state, so each send updates the shared status
                                                    // line; a lane that fails validation keeps its
                                                    // previous status, and the loop moves on after the
                                                    // delay.
                                                    dispenseCell(
                                                        cells = cells,
                                                        laneStatuses = laneStatuses,
                                                        onSerialSendHex = onSerialSendHex,
                                                        serialDevicePath = serialDevicePath,
                                                        strings = strings,
                                                        serialBaud = serialBaud,
                                                        machineType = machineType,
                                                        statusIsError = { statusIsError = it },
                                                        statusMessage = { statusMessage = it },
                                                        turn = turn,
                                                        pedrailValue = pedrailValue,
                                                        index = idx,
                                                    )
                                                    // delay is cancellable, so Stop, Generate or
                                                    // disposal usually ends the loop here by throwing
                                                    // cancellation, which runs the finally block.
                                                    delay(intervalMs)
                                                }
                                            }
                                        } finally {
                                            // Runs on normal exit and on cancellation, whether
                                            // from Stop, Generate or disposal, so the controls are
                                            // unlocked again; unless Start has already launched
                                            // the next loop, whose controls stay as they are.
                                            if (autoJob.value == null || autoJob.value === coroutineContext[Job]) {
                                                autoRunning = false
                                                busy = false
                                                autoJob.value = null
                                            }
                                        }
                                    }
                            },
                            modifier = Modifier.weight(1f),
                            enabled = !busy,
                        ) {
                            Text(strings.settingsRs232CabinetStart)
                        }
                    }
                }
            }
            // The spinner and label follow the flags: the looping text while autoRunning,
            // otherwise the single-lane testing text.
            if (busy || autoRunning) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(16.dp),
                        color = VendingColors.Primary,
                        strokeWidth = 2.dp,
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    Text(
                        text = if (autoRunning) strings.settingsRs232CabinetLooping else strings.settingsRs232CabinetTesting,
                        color = VendingColors.Muted,
                        fontSize = 12.sp,
                    )
                }
            }
            // The value is copied to a local so the null check can smart-cast it for Text.
            val sm = statusMessage
            if (sm != null) {
                Text(
                    text = sm,
                    color = if (statusIsError) VendingColors.Danger else VendingColors.Success,
                    fontSize = 12.sp,
                    lineHeight = 16.sp,
                )
            }
        }
        // Draws the grid from the applied rows and cols, not from the text fields, so unsaved
        // edits to the counts do not change the layout.
        if (rows > 0 && cols > 0 && cells.isNotEmpty()) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                for (row in 1..rows) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        for (col in 1..cols) {
                            // Turns (row, col) back into a list index, e.g. row 2, col 3 with 6
                            // columns gives 1*6 + 2 = 8.
                            val flatIndex = (row - 1) * cols + (col - 1)
                            // getOrElse falls back to Idle if the status list is shorter than
                            // rows*cols at this moment.
                            val st = laneStatuses.getOrElse(flatIndex) { Rs232LaneTestStatus.Idle }
                            Rs232LaneButton(
                                label = strings.settingsRs232CabinetLane.format(row, col),
                                statusText =
                                    when (st) {
                                        Rs232LaneTestStatus.Idle -> strings.settingsRs232CabinetIdle
                                        Rs232LaneTestStatus.Testing -> strings.settingsRs232CabinetTesting
                                        Rs232LaneTestStatus.Ok -> strings.settingsRs232CabinetOk
                                        Rs232LaneTestStatus.Fail -> strings.settingsRs232CabinetFail
                                    },
                                status = st,
                                enabled = !busy && !autoRunning,
                                onClick = {
                                    if (!busy && !autoRunning && flatIndex in cells.indices) {
                                        busy = true
                                        statusIsError = false
                                        // Clears the previous message so only this lane's outcome
                                        // is shown.
                                        statusMessage = null
                                        scope.launch {
                                            try {
                                                dispenseCell(
                                                    cells = cells,
                                                    laneStatuses = laneStatuses,
                                                    onSerialSendHex = onSerialSendHex,
                                                    serialDevicePath = serialDevicePath,
                                                    strings = strings,
                                                    serialBaud = serialBaud,
                                                    machineType = machineType,
                                                    statusIsError = { statusIsError = it },
                                                    statusMessage = { statusMessage = it },
                                                    turn = turn,
                                                    pedrailValue = pedrailValue,
                                                    index = flatIndex,
                                                )
                                            } finally {
                                                // In finally, so the controls unlock even if the
                                                // send throws or the scope is cancelled.
                                                busy = false
                                            }
                                        }
                                    }
                                },
                                modifier = Modifier.weight(1f),
                            )
                        }
                    }
                }
            }
            Spacer(modifier = Modifier.height(8.dp))
        }
    }
}

/**
 * Exhaustive when over the three machine types, giving the localized name shown in the parameter
 * summary.
 */
private fun machineLabel(type: VmCardMachineType, strings: AppStrings): String =
    when (type) {
        VmCardMachineType.SPRINGS -> strings.settingsSerialMachineSprings
        VmCardMachineType.LATTICES -> strings.settingsSerialMachineLattices
        VmCardMachineType.PEDRAIL -> strings.settingsSerialMachinePedrail
    }

/**
 * 从当前参数构建指定格子的发送参数；任一步校验失败都写错误并返回 null。
 * y/x、turn、pedrailValue 均经 [VmCardHex.normalizeCoord] 规范化后拼成出货指令。
 */
private fun buildSendParams(
    serialDevicePath: String,
    strings: AppStrings,
    serialBaud: String,
    machineType: VmCardMachineType,
    statusIsError: (Boolean) -> Unit,
    statusMessage: (String?) -> Unit,
    turn: String,
    pedrailValue: String,
    y: Int,
    x: Int,
): CatalogViewModel.SerialSendHexParams? {
    // Each check reports its own error through the callbacks and returns null, which dispenseCell
    // treats as a Fail without sending.
    if (serialDevicePath.isBlank()) {
        statusIsError(true)
        statusMessage(strings.settingsSerialDevice)
        return null
    }
    val baud = serialBaud.toIntOrNull()
    // The baud rate must parse as an Int and fall within the DevicePreferences bounds; a blank or
    // non-numeric value fails here.
    if (baud == null || baud !in DevicePreferences.MIN_SERIAL_BAUD..DevicePreferences.MAX_SERIAL_BAUD) {
        statusIsError(true)
        statusMessage(strings.settingsSerialBaudError)
        return null
    }
    // The row and column are passed to normalizeCoord as decimal strings; if it throws, its
    // message is shown, or the field label if the exception has no message.
    val yHex = runCatching { VmCardHex.normalizeCoord(y.toString()) }.getOrElse {
        statusIsError(true)
        statusMessage(it.message ?: strings.settingsSerialChannelY)
        return null
    }
    val xHex = runCatching { VmCardHex.normalizeCoord(x.toString()) }.getOrElse {
        statusIsError(true)
        statusMessage(it.message ?: strings.settingsSerialChannelX)
        return null
    }
    // turn is only normalized for SPRINGS and pedrailValue only for PEDRAIL; otherwise the command
    // gets the literal "00" for that field.
    val turnHex =
        if (machineType == VmCardMachineType.SPRINGS) {
            runCatching { VmCardHex.normalizeCoord(turn) }.getOrElse {
                statusIsError(true)
                statusMessage(it.message ?: strings.settingsSerialTurn)
                return null
            }
        } else {
            "00"
        }
    val pedrailHex =
        if (machineType == VmCardMachineType.PEDRAIL) {
            runCatching { VmCardHex.normalizeCoord(pedrailValue) }.getOrElse {
                statusIsError(true)
                statusMessage(it.message ?: strings.settingsSerialPedrailValue)
                return null
            }
        } else {
            "00"
        }
    val hex = VmCardCommand.buildDispenseCommand(machineType, yHex, xHex, turnHex, pedrailHex)
    // The device path is trimmed only here, so surrounding spaces are accepted, but a path made
    // only of spaces was already rejected above.
    return CatalogViewModel.SerialSendHexParams(serialDevicePath.trim(), baud, hex, false)
}

/**
 * A failed Result is always Fail; otherwise only the first line of the reply text is classified.
 */
private fun interpretResult(result: Result<String>): Rs232LaneTestStatus {
    if (result.isFailure) return Rs232LaneTestStatus.Fail
    // A null success value is treated as empty text, which matches no rule below and so yields
    // Fail.
    val line = (result.getOrNull() ?: "").lineSequence().firstOrNull().orEmpty()
    // A line starting with one of the four fixed success prefixes counts as Ok straight away,
    // whatever follows it.
    if (line.startsWith("出貨／指令成功") || line.startsWith("出货／指令成功") || line.startsWith("Dispense OK") || line.startsWith("Command OK")) {
        return Rs232LaneTestStatus.Ok
    }
    // Fallback rule: the line must contain "成功" and none of the listed failure, unknown or timeout
    // words; a line that has both "成功" and "失败" counts as Fail.
    return if (line.contains("成功") && !line.contains("失敗") && !line.contains("失败") && !line.contains("未知") && !line.contains("逾時") && !line.contains("超时")) {
        Rs232LaneTestStatus.Ok
    } else {
        Rs232LaneTestStatus.Fail
    }
}

/** 发送指定格子并等待回复，更新状态；返回该格的测试结果状态。 */
private suspend fun dispenseCell(
    cells: List<Rs232LaneCell>,
    laneStatuses: MutableList<Rs232LaneTestStatus>,
    onSerialSendHex: suspend (CatalogViewModel.SerialSendHexParams) -> Result<String>,
    serialDevicePath: String,
    strings: AppStrings,
    serialBaud: String,
    machineType: VmCardMachineType,
    statusIsError: (Boolean) -> Unit,
    statusMessage: (String?) -> Unit,
    turn: String,
    pedrailValue: String,
    index: Int,
): Rs232LaneTestStatus {
    // An index outside the cells list returns Fail without touching statuses or the message.
    val cell = cells.getOrNull(index) ?: return Rs232LaneTestStatus.Fail
    val params =
        buildSendParams(
            serialDevicePath = serialDevicePath,
            strings = strings,
            serialBaud = serialBaud,
            machineType = machineType,
            statusIsError = statusIsError,
            statusMessage = statusMessage,
            turn = turn,
            pedrailValue = pedrailValue,
            y = cell.y,
            x = cell.x,
        ) ?: return Rs232LaneTestStatus.Fail
    // The lane is marked Testing before the suspending send, so the grid shows which lane is in
    // flight.
    if (index in laneStatuses.indices) laneStatuses[index] = Rs232LaneTestStatus.Testing
    val result = onSerialSendHex(params)
    val status = interpretResult(result)
    // The lists may change size while the send is suspended, so the index is checked again before
    // the result is written.
    if (index in laneStatuses.indices) laneStatuses[index] = status
    // The message colour follows the lane result: only Fail shows as an error.
    statusIsError(status == Rs232LaneTestStatus.Fail)
    // On success the trimmed first line of the reply is shown; if the text has no lines, the whole
    // text is used. On failure the exception message is shown, or its toString if it has no
    // message.
    result.onSuccess { statusMessage(it.lineSequence().firstOrNull()?.trim() ?: it) }
        .onFailure { statusMessage(it.message ?: it.toString()) }
    return status
}

/**
 * Draws one lane tile whose colours depend on its test status; the caller decides whether it is
 * enabled and what a tap does.
 */
@Composable
private fun Rs232LaneButton(
    label: String,
    statusText: String,
    status: Rs232LaneTestStatus,
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Each status maps to its own background, border and text colour; the status line reuses the
    // text colour at 85% alpha.
    val (bg, border, text) = when (status) {
        Rs232LaneTestStatus.Idle -> Triple(Color(0xFFF1F5F9), Color(0xFFCBD5E1), Color(0xFF475569))
        Rs232LaneTestStatus.Testing -> Triple(Color(0xFFFFEDD5), Color(0xFFF97316), Color(0xFFC2410C))
        Rs232LaneTestStatus.Ok -> Triple(Color(0xFFDCFCE7), Color(0xFF22C55E), Color(0xFF15803D))
        Rs232LaneTestStatus.Fail -> Triple(Color(0xFFFEE2E2), Color(0xFFEF4444), Color(0xFFB91C1C))
    }
    Box(
        modifier =
            modifier
                .heightIn(min = 56.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(bg)
                .border(2.dp, border, RoundedCornerShape(12.dp))
                .then(if (enabled) Modifier.clickable(onClick = onClick) else Modifier)
                .padding(6.dp),
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // Both texts are limited to one line, so long localized labels cannot grow the tile
            // beyond its 56 dp minimum height in a way that breaks the grid rows.
            Text(
                text = label,
                color = text,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
            )
            Text(
                text = statusText,
                color = text.copy(alpha = 0.85f),
                fontSize = 10.sp,
                maxLines = 1,
            )
        }
    }
}
