/*
 * Lays out the basic settings form as two cards. The first card holds the display name and
 * idle-timeout fields and two switches, all controlled by values and callbacks from the caller.
 * The second card holds the identity reset button and its confirmation line. The only local state
 * is resetDone. Every other value round-trips through the parent, which must pass back the new
 * text or checked state before the control changes.
 */
package com.brivivik.vendingcatalog.ui.settings

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.sp

import com.brivivik.vendingcatalog.ui.i18n.AppStrings
import com.brivivik.vendingcatalog.ui.theme.VendingColors

/**
 * Display name, idle timeout, navigation bar, mock data and the device identity reset. The idle
 * timeout is typed text; the parent parses it on Save.
 */
@Composable
fun SettingsBasicTabContent(
    strings: AppStrings,
    deviceDisplayName: String,
    onDeviceDisplayNameChange: (String) -> Unit,
    idleTimeoutSeconds: String,
    onIdleTimeoutSecondsChange: (String) -> Unit,
    showSystemNavigationBar: Boolean,
    onShowSystemNavigationBarChange: (Boolean) -> Unit,
    useMock: Boolean,
    onUseMockChange: (Boolean) -> Unit,
    deviceUid: String,
    onResetDeviceIdentity: () -> Unit,
) {
    // Set after a reset, so the new UID shows under the button.
    var resetDone by remember { mutableStateOf(false) }

    SettingsFormCard {
        OutlinedTextField(
            value = deviceDisplayName,
            onValueChange = onDeviceDisplayNameChange,
            modifier = Modifier.fillMaxWidth(),
            label = { Text(strings.settingsDisplayName) },
            singleLine = true,
        )
        // Input is reduced to digits and cut to five characters before it reaches the parent, so
        // pasting "12a34567" passes "12345". The value may still be empty.
        OutlinedTextField(
            value = idleTimeoutSeconds,
            onValueChange = { onIdleTimeoutSecondsChange(it.filter(Char::isDigit).take(5)) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(strings.settingsIdleTimeout) },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            singleLine = true,
        )
        SwitchRow(
            label = strings.settingsShowNavBar,
            checked = showSystemNavigationBar,
            onCheckedChange = onShowSystemNavigationBarChange,
        )
        SwitchRow(
            label = strings.settingsUseMock,
            checked = useMock,
            onCheckedChange = onUseMockChange,
        )
    }

    SettingsFormCard {
        // The reset callback runs before the flag is set. The confirmation line formats whatever
        // deviceUid the parent passes on later recompositions, so the new UID appears only once
        // the parent updates that parameter.
        OutlinedButton(
            onClick = {
                onResetDeviceIdentity()
                resetDone = true
            },
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(strings.settingsResetIdentity)
        }
        // Nothing here clears resetDone, so the line stays until this composable leaves
        // composition and its remembered state is dropped.
        if (resetDone) {
            Text(
                text = strings.settingsResetIdentityDone.format(deviceUid),
                color = VendingColors.Success,
                fontSize = 13.sp,
            )
        }
    }
}

@Composable
private fun SwitchRow(
    label: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The label takes all the width the switch leaves, which puts the switch at the row's end.
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            color = VendingColors.Title,
            fontSize = 15.sp,
        )
        Switch(checked = checked, onCheckedChange = onCheckedChange)
    }
}
