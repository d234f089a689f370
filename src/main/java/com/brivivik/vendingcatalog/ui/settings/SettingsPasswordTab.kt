/*
 * Shows the settings-password form: a status line chosen by secretSaved, then the new and
 * confirmation fields. Both fields are masked and ask for a numeric password keyboard. The parent
 * owns both values, and the tab only works out whether to flag a mismatch.
 */
package com.brivivik.vendingcatalog.ui.settings

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.sp

import com.brivivik.vendingcatalog.ui.i18n.AppStrings
import com.brivivik.vendingcatalog.ui.theme.VendingColors

/**
 * New settings password and its confirmation. Blank keeps the current password; the parent
 * refuses Save while the two differ, and this tab shows the mismatch as soon as both are typed.
 */
@Composable
fun SettingsPasswordTabContent(
    strings: AppStrings,
    secretSaved: Boolean,
    newPassword: String,
    onNewPasswordChange: (String) -> Unit,
    confirmPassword: String,
    onConfirmPasswordChange: (String) -> Unit,
) {
    // A mismatch counts only once the confirmation has text. With new "1234" and confirmation "",
    // nothing shows. With confirmation "12", the mismatch is flagged while typing until it reads
    // "1234".
    val mismatch = confirmPassword.isNotEmpty() && newPassword != confirmPassword
    SettingsFormCard {
        Text(
            text = if (secretSaved) strings.settingsPasswordSaved else strings.settingsPasswordKeep,
            color = VendingColors.Muted,
            fontSize = 12.sp,
        )
        OutlinedTextField(
            value = newPassword,
            onValueChange = onNewPasswordChange,
            modifier = Modifier.fillMaxWidth(),
            label = { Text(strings.settingsNewPassword) },
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
            singleLine = true,
        )
        // isError and the message below both follow mismatch, so they appear and clear together.
        OutlinedTextField(
            value = confirmPassword,
            onValueChange = onConfirmPasswordChange,
            modifier = Modifier.fillMaxWidth(),
            label = { Text(strings.settingsConfirmPassword) },
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
            singleLine = true,
            isError = mismatch,
        )
        if (mismatch) {
            Text(
                text = strings.settingsPasswordMismatch,
                color = VendingColors.Danger,
                fontSize = 13.sp,
            )
        }
    }
}
