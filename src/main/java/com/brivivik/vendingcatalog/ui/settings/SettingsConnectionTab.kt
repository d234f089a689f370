/*
 * Builds the connection and sync sections of the settings screen as two rounded cards. The parent
 * owns the API base, pay base, device UID and token strings and gets every edit back through the
 * change callbacks; this code holds only which preset is chosen and the raw custom URL text. Each
 * base URL is shown through a shared preset dropdown, which can reveal a free-text field for a
 * custom address. The sync card triggers the parent's test sync and shows its result message.
 */
package com.brivivik.vendingcatalog.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.brivivik.vendingcatalog.data.ConnectionPresets
import com.brivivik.vendingcatalog.ui.i18n.AppStrings
import com.brivivik.vendingcatalog.ui.theme.VendingColors

@Composable
internal fun SettingsConnectionTabContent(
    strings: AppStrings,
    deviceUid: String,
    onDeviceUidChange: (String) -> Unit,
    apiBase: String,
    onApiBaseChange: (String) -> Unit,
    payBase: String,
    onPayBaseChange: (String) -> Unit,
    deviceToken: String,
    onDeviceTokenChange: (String) -> Unit,
    isTesting: Boolean,
    isSyncing: Boolean,
    syncMessage: String?,
    hasError: Boolean,
    onTestSync: () -> Unit,
    onRefreshDevices: (() -> Unit)? = null,
) {
    // A blank or all-space base is replaced by a fixed default before the preset is looked up, so
    // the dropdown always has an address to match against, including when the parent pushes back
    // an empty custom value.
    val effectiveApiBase = apiBase.trim().ifBlank { "https://admin.vendor.example/adminbackend" }
    val effectivePayBase = payBase.trim().ifBlank { "https://coin.vendor.example" }

    // Keyed on the effective base, so whenever the parent's value changes, the selected preset is
    // worked out again from the URL instead of keeping a stale choice.
    var apiPresetKey by remember(effectiveApiBase) {
        mutableStateOf(ConnectionPresets.apiPresetKey(effectiveApiBase))
    }
    // Resets whenever the preset key or base changes; it is seeded with the current base only in
    // the custom case and is empty otherwise, so choosing "custom" from a preset starts with a
    // blank field.
    var apiCustomUrl by remember(apiPresetKey, effectiveApiBase) {
        mutableStateOf(if (apiPresetKey == ConnectionPresets.CUSTOM) effectiveApiBase else "")
    }
    var payPresetKey by remember(effectivePayBase) {
        mutableStateOf(ConnectionPresets.payPresetKey(effectivePayBase))
    }
    var payCustomUrl by remember(payPresetKey, effectivePayBase) {
        mutableStateOf(if (payPresetKey == ConnectionPresets.CUSTOM) effectivePayBase else "")
    }

    SettingsCard(title = strings.settingsConnectionTitle) {
        PresetUrlDropdown(
            label = strings.settingsConnectionApiBase,
            selectedKey = apiPresetKey,
            presets = ConnectionPresets.API_PRESETS,
            customValue = apiCustomUrl,
            customLabel = strings.settingsConnectionCustomUrl,
            labelFor = { key, custom -> ConnectionPresets.apiLabelForKey(key, custom) },
            onSelect = { key, url ->
                apiPresetKey = key
                if (key == ConnectionPresets.CUSTOM) {
                    onApiBaseChange(apiCustomUrl.trim())
                } else {
                    // Presets send their URL as given, without trimming.
                    onApiBaseChange(url)
                }
            },
            onCustomChange = {
                apiCustomUrl = it
                onApiBaseChange(it.trim())
            },
        )
        // Same flow as the API dropdown, but for the pay base with its own preset list and labels.
        PresetUrlDropdown(
            label = strings.settingsConnectionPayBase,
            selectedKey = payPresetKey,
            presets = ConnectionPresets.PAY_PRESETS,
            customValue = payCustomUrl,
            customLabel = strings.settingsConnectionCustomUrl,
            labelFor = { key, custom -> ConnectionPresets.payLabelForKey(key, custom) },
            onSelect = { key, url ->
                payPresetKey = key
                if (key == ConnectionPresets.CUSTOM) {
                    onPayBaseChange(payCustomUrl.trim())
                } else {
                    onPayBaseChange(url)
                }
            },
            onCustomChange = {
                payCustomUrl = it
                onPayBaseChange(it.trim())
            },
        )
        Text(
            text = strings.settingsConnectionDeviceManual,
            color = VendingColors.Muted,
            fontSize = 12.sp,
        )
        // The parent owns the UID; an empty UID keeps the test sync button disabled.
        OutlinedTextField(
            value = deviceUid,
            onValueChange = { onDeviceUidChange(it) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Device UID") },
            singleLine = true,
        )
        OutlinedTextField(
            value = deviceToken,
            onValueChange = onDeviceTokenChange,
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Device Token") },
            placeholder = { Text("Optional") },
            singleLine = true,
        )
        // The refresh button only appears when the parent supplies a callback; null, the default,
        // hides it.
        if (onRefreshDevices != null) {
            OutlinedButton(
                onClick = onRefreshDevices,
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(strings.settingsConnectionRefreshDevices)
            }
        }
    }

    SettingsCard(title = strings.settingsSyncTitle) {
        // Disabled while a sync or a test is running, so it cannot be pressed twice, and also
        // while the UID is blank.
        Button(
            onClick = onTestSync,
            enabled = !isSyncing && !isTesting && deviceUid.isNotBlank(),
        ) {
            // The spinner follows isSyncing only, so during a test without a sync the button is
            // disabled but shows no spinner.
            if (isSyncing) {
                CircularProgressIndicator(
                    modifier = Modifier.size(16.dp),
                    color = Color.White,
                    strokeWidth = 2.dp,
                )
                Spacer(modifier = Modifier.width(8.dp))
            }
            Text(strings.settingsTestSync)
        }
        // A null message hides the line; hasError only picks the colour, danger or success.
        if (syncMessage != null) {
            Text(
                text = syncMessage,
                color = if (hasError) VendingColors.Danger else VendingColors.Success,
                fontSize = 13.sp,
            )
        }
    }
}

/**
 * Shows a read-only dropdown whose text is the label for the selected key, listing each preset
 * with its URL plus a trailing custom item. The caller decides what a selection means through
 * onSelect. When the custom key is selected, a text field for the custom URL is drawn below the
 * box.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun PresetUrlDropdown(
    label: String,
    selectedKey: String,
    presets: List<ConnectionPresets.UrlPreset>,
    customValue: String,
    customLabel: String,
    labelFor: (String, String) -> String,
    onSelect: (String, String) -> Unit,
    onCustomChange: (String) -> Unit,
) {
    // Open/closed state is local to this dropdown and is not keyed, so it survives recomposition
    // with new presets.
    var expanded by remember { mutableStateOf(false) }
    // The custom value is passed so the label function can show the typed URL when the selected
    // key is custom.
    val selectedLabel = labelFor(selectedKey, customValue)

    ExposedDropdownMenuBox(
        expanded = expanded,
        onExpandedChange = { expanded = !expanded },
        modifier = Modifier.fillMaxWidth(),
    ) {
        // Read-only with a no-op change handler, so the field acts only as the menu anchor and
        // label display; typing happens in the separate custom field.
        OutlinedTextField(
            value = selectedLabel,
            onValueChange = {},
            modifier = Modifier
                .menuAnchor()
                .fillMaxWidth(),
            readOnly = true,
            label = { Text(label) },
            trailingIcon = {
                ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded)
            },
            singleLine = true,
        )
        ExposedDropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
        ) {
            presets.forEach { preset ->
                DropdownMenuItem(
                    text = {
                        Column {
                            Text(preset.label, fontWeight = FontWeight.SemiBold)
                            Text(
                                preset.url,
                                color = VendingColors.Muted,
                                fontSize = 12.sp,
                            )
                        }
                    },
                    onClick = {
                        expanded = false
                        onSelect(preset.key, preset.url)
                    },
                )
            }
            // The custom item passes the current custom text as its URL, though the callers here
            // ignore it and read their own state.
            DropdownMenuItem(
                text = { Text(customLabel) },
                onClick = {
                    expanded = false
                    onSelect(ConnectionPresets.CUSTOM, customValue)
                },
            )
        }
    }

    // The custom field is laid out outside the menu box, under it in the parent column, and is
    // visible only while the custom key is selected.
    if (selectedKey == ConnectionPresets.CUSTOM) {
        OutlinedTextField(
            value = customValue,
            onValueChange = onCustomChange,
            modifier = Modifier.fillMaxWidth(),
            label = { Text("$label（$customLabel）") },
            singleLine = true,
        )
    }
}

/**
 * Wraps content in a full-width column with a title line, keeping a 10 dp gap between children.
 */
@Composable
private fun SettingsCard(
    title: String,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Clip and border use the same 16 dp corner shape, so the background does not show past the
    // rounded border; padding comes after them so it applies inside the card.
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
            fontWeight = FontWeight.SemiBold,
        )
        content()
    }
}
