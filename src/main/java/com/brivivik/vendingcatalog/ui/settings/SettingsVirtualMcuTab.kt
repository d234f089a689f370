/*
 * Renders the settings section for the virtual MCU simulation: one card with an on/off switch and
 * a scenario picker, and, while enabled, a second card listing recent dispense feedback entries.
 * The switch and the menu write straight into VirtualMcu's enabled and scenario properties and
 * also call the caller's callbacks. The feedback list is read from VirtualMcu.feedback as Compose
 * state, so new or cleared entries recompose the list without any parent involvement. The shown
 * enabled and scenario values come from the parameters, so the caller must feed the callback
 * values back in for the controls to change. VirtualMcuCard gives both cards one frame, and
 * scenarioLabel maps each scenario to its localized text.
 */
package com.brivivik.vendingcatalog.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.brivivik.vendingcatalog.hardware.vmcard.VirtualMcu
import com.brivivik.vendingcatalog.ui.i18n.AppStrings
import com.brivivik.vendingcatalog.ui.theme.VendingColors

/**
 * 설정 탭의 "가짜 MCU (Virtual MCU)" 섹션. 출고 시뮬레이션을 ON/OFF + 시나리오 선택 +
 * 최근 출고 피드백 패널을 렌더링한다.
 *
 * 시나리오는 [VirtualMcu.Scenario] 항목을 드롭다운으로 선택한다.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsVirtualMcuTabContent(
    strings: AppStrings,
    enabled: Boolean,
    onEnabledChange: (Boolean) -> Unit,
    scenario: VirtualMcu.Scenario,
    onScenarioChange: (VirtualMcu.Scenario) -> Unit,
) {
    // Collected even while the switch is off, so the list already holds the current entries when
    // the panel appears. collectAsState without an initial value reads the flow's current value,
    // which means VirtualMcu.feedback must be a StateFlow.
    val feedback by VirtualMcu.feedback.collectAsState()

    // Its 10dp spacing separates the settings card, the feedback card and the disabled hint line.
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // This card is always rendered, whatever the enabled state, so the simulation can be
        // switched back on from here.
        VirtualMcuCard(title = strings.settingsVirtualMcuTitle) {
            Text(
                text = strings.settingsVirtualMcuHint,
                color = VendingColors.Muted,
                fontSize = 12.sp,
                lineHeight = 17.sp,
            )

            // ON/OFF 토글 행.
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                // The weight makes the label column take all width the switch leaves free, which
                // keeps the switch pinned to the right edge even with long translated labels.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = strings.settingsVirtualMcuToggle,
                        color = VendingColors.Title,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    // The status line follows the enabled parameter, not VirtualMcu.enabled, so it
                    // only changes once the caller passes the new value back.
                    Text(
                        text = if (enabled) strings.settingsVirtualMcuOn else strings.settingsVirtualMcuOff,
                        color = if (enabled) VendingColors.Success else VendingColors.Muted,
                        fontSize = 12.sp,
                    )
                }
                // The checked state is the parameter. If the caller ignores onEnabledChange, the
                // switch snaps back on the next recomposition even though the singleton was
                // already changed.
                Switch(
                    checked = enabled,
                    onCheckedChange = { checked ->
                        // 싱글톤과 상위 상태를 함께 갱신한다.
                        VirtualMcu.enabled = checked
                        onEnabledChange(checked)
                    },
                )
            }

            // 시나리오 드롭다운.
            var expanded by remember { mutableStateOf(false) }
            // Computed from the scenario parameter, so the field shows whatever the caller holds,
            // not necessarily VirtualMcu.scenario.
            val scenarioLabel = scenarioLabel(strings, scenario)
            // onExpandedChange flips the local flag instead of using the value it is given, so
            // each tap on the anchor toggles the menu open or closed.
            ExposedDropdownMenuBox(
                expanded = expanded,
                onExpandedChange = { expanded = !expanded },
                modifier = Modifier.fillMaxWidth(),
            ) {
                // The field is read-only with a no-op onValueChange, so the only way to change the
                // text is picking a menu item. It is shown disabled while the simulation is off.
                OutlinedTextField(
                    value = scenarioLabel,
                    onValueChange = {},
                    readOnly = true,
                    singleLine = true,
                    enabled = enabled,
                    label = { Text(strings.settingsVirtualMcuScenario) },
                    trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded) },
                    modifier = Modifier
                        .menuAnchor()
                        .fillMaxWidth(),
                )
                // Dismissing the menu only closes it; the scenario stays as it was.
                ExposedDropdownMenu(
                    expanded = expanded,
                    onDismissRequest = { expanded = false },
                ) {
                    // Items follow the declaration order of Scenario.entries, so a new constant
                    // appears here on its own. scenarioLabel's when has no else branch and must
                    // get a matching case, or the file will not compile.
                    VirtualMcu.Scenario.entries.forEach { option ->
                        DropdownMenuItem(
                            text = { Text(scenarioLabel(strings, option)) },
                            onClick = {
                                expanded = false
                                VirtualMcu.scenario = option
                                onScenarioChange(option)
                            },
                        )
                    }
                }
            }
        }

        // 활성 상태일 때만 최근 출고 피드백 패널을 노출한다.
        if (enabled) {
            // Built only when enabled is true, so turning the switch off removes the whole panel
            // along with its entries from the composition.
            VirtualMcuCard(title = strings.settingsVirtualMcuFeedbackTitle) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween,
                ) {
                    Text(
                        text = strings.settingsVirtualMcuFeedbackHint,
                        color = VendingColors.Muted,
                        fontSize = 12.sp,
                        modifier = Modifier.weight(1f),
                    )
                    // Clears the list held by VirtualMcu. The panel empties through the collected
                    // feedback state, not through a callback to the caller.
                    OutlinedButton(onClick = { VirtualMcu.clearFeedback() }) {
                        Text(strings.settingsVirtualMcuClear, fontSize = 12.sp)
                    }
                }

                // With no entries, a single placeholder line replaces the list.
                if (feedback.isEmpty()) {
                    Text(
                        text = strings.settingsVirtualMcuEmpty,
                        color = VendingColors.Muted,
                        fontSize = 13.sp,
                    )
                } else {
                    // One framed block per entry, in the order the feedback list holds them; the
                    // accepted flag picks the background, border, badge colour and badge text
                    // together.
                    feedback.forEach { entry ->
                        val accepted = entry.accepted
                        // The badge colour is a fixed literal picked by accepted, not a theme
                        // colour, so theme changes do not affect it.
                        val okColor = if (accepted) androidx.compose.ui.graphics.Color(0xFF15803D)
                        else androidx.compose.ui.graphics.Color(0xFFB91C1C)
                        val okText = if (accepted) strings.settingsVirtualMcuOk else strings.settingsVirtualMcuFail
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(10.dp))
                                .background(
                                    if (accepted) androidx.compose.ui.graphics.Color(0xFFDCFCE7)
                                    else androidx.compose.ui.graphics.Color(0xFFFEE2E2),
                                )
                                .border(
                                    width = 1.dp,
                                    color = if (accepted) androidx.compose.ui.graphics.Color(0xFF22C55E)
                                    else androidx.compose.ui.graphics.Color(0xFFEF4444),
                                    shape = RoundedCornerShape(10.dp),
                                )
                                .padding(10.dp),
                            verticalArrangement = Arrangement.spacedBy(4.dp),
                        ) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // The lane format string gets row then column in that order, so
                                // its placeholders must match two arguments positionally.
                                Text(
                                    text = String.format(
                                        strings.settingsVirtualMcuLane,
                                        entry.row, entry.col,
                                    ),
                                    color = VendingColors.Title,
                                    fontSize = 14.sp,
                                    fontWeight = FontWeight.Bold,
                                )
                                Spacer(modifier = Modifier.width(8.dp))
                                Text(
                                    text = entry.timeLabel,
                                    color = VendingColors.Muted,
                                    fontSize = 11.sp,
                                )
                                // The weighted spacer absorbs the leftover width and pushes the
                                // result badge to the right end of the row.
                                Spacer(modifier = Modifier.weight(1f))
                                Text(
                                    text = okText,
                                    color = okColor,
                                    fontSize = 12.sp,
                                    fontWeight = FontWeight.SemiBold,
                                )
                            }
                            // Four positional arguments: turns, the status byte as two uppercase
                            // hex digits (statusByte 10 gives "0x0A"), currentRaw divided by ten
                            // with one decimal (currentRaw 37 gives "3.7"), and the raw value
                            // again. The detail string's placeholders must follow this order.
                            Text(
                                text = String.format(
                                    strings.settingsVirtualMcuDetail,
                                    entry.turns,
                                    "0x%02X".format(entry.statusByte),
                                    "%.1f".format(entry.currentRaw / 10.0),
                                    entry.currentRaw,
                                ),
                                color = VendingColors.Title,
                                fontSize = 12.sp,
                            )
                            Text(
                                text = entry.message,
                                color = VendingColors.Muted,
                                fontSize = 11.sp,
                                lineHeight = 15.sp,
                            )
                            // The frame bytes are shown in a monospaced font so that hex pairs
                            // line up between the TX and RX lines.
                            Text(
                                text = "TX ${entry.txHex}",
                                color = VendingColors.Muted,
                                fontSize = 10.sp,
                                fontFamily = androidx.compose.ui.text.font.FontFamily.Monospace,
                            )
                            Text(
                                text = "RX ${entry.rxHex}",
                                color = VendingColors.Muted,
                                fontSize = 10.sp,
                                fontFamily = androidx.compose.ui.text.font.FontFamily.Monospace,
                            )
                        }
                        // This spacer is its own child of the card column, so the gap between
                        // entries is 10dp + 4dp + 10dp = 24dp, and a trailing gap also follows the
                        // last entry.
                        Spacer(modifier = Modifier.height(4.dp))
                    }
                }
            }
        } else {
            // 비활성 상태에서는 빈 카드 대신 안내 한 줄만 노출한다.
            Text(
                text = strings.settingsVirtualMcuEnableHint,
                color = VendingColors.Muted,
                fontSize = 12.sp,
            )
        }
    }
}

/**
 * Shared card frame: clipped to a 16dp rounded shape, filled, bordered and padded by 14dp. It
 * stacks a bold title above the caller's content, spaced 10dp apart. Content runs in ColumnScope,
 * so its children land directly in this column.
 */
@Composable
private fun VirtualMcuCard(
    title: String,
    content: @Composable ColumnScope.() -> Unit,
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
            text = title,
            color = VendingColors.Title,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
        )
        content()
    }
}

/**
 * The when has no else branch, so every Scenario constant needs its own string. Both the closed
 * field and each menu item call this so they always show the same text.
 */
private fun scenarioLabel(strings: AppStrings, scenario: VirtualMcu.Scenario): String = when (scenario) {
    VirtualMcu.Scenario.SuccessA1 -> strings.settingsVirtualMcuScenarioA1
    VirtualMcu.Scenario.SuccessA3WithCurrent -> strings.settingsVirtualMcuScenarioA3Ok
    VirtualMcu.Scenario.FailZeroAmp -> strings.settingsVirtualMcuScenarioZeroAmp
    VirtualMcu.Scenario.FailA2 -> strings.settingsVirtualMcuScenarioA2
    VirtualMcu.Scenario.Alternate -> strings.settingsVirtualMcuScenarioAlt
}
