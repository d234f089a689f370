/*
 * Shows a modal password gate that takes digits only from an on-screen keypad. A dimmed
 * full-screen backdrop absorbs taps, and a centered, scrollable card holds the title, a password
 * field, an error line, the keypad and Cancel/Confirm buttons. The typed digits and the error
 * message live in local Compose state, and every keypad action updates both. Confirm passes the
 * text to the caller's verifyPassword. On success it clears the text and calls onVerified; on
 * failure it shows the wrong-password message.
 */
package com.brivivik.vendingcatalog.ui

import androidx.activity.ComponentActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brivivik.vendingcatalog.VendingApp
import com.brivivik.vendingcatalog.ui.components.NumericKeypad
import com.brivivik.vendingcatalog.ui.components.NumericPasswordField
import com.brivivik.vendingcatalog.ui.i18n.LocalAppStrings
import com.brivivik.vendingcatalog.ui.theme.VendingColors

/**
 * onDismiss is wired only to the Cancel button, because tapping the backdrop runs an empty handler
 * and does not dismiss.
 */
@Composable
fun PasswordGateDialog(
    onDismiss: () -> Unit,
    onVerified: () -> Unit,
    verifyPassword: (String) -> Boolean,
) {
    val strings = LocalAppStrings.current
    val context = LocalContext.current
    // If the context is not a ComponentActivity, this is null and the immersive reapply below is
    // skipped.
    val activity = context as? ComponentActivity
    // If the application is not a VendingApp, this is null, and the check below then treats the
    // navigation bar as hidden.
    val devicePreferences = (context.applicationContext as? VendingApp)?.devicePreferences
    val keyboardController = LocalSoftwareKeyboardController.current
    // Both values survive recomposition but start over as empty and null each time the dialog
    // enters composition.
    var password by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    val backdropInteraction = remember { MutableInteractionSource() }

    // Keyed on Unit, so this runs once per entry into composition. The `!= true` test means that
    // both a false preference and missing preferences lead to the immersive reapply.
    LaunchedEffect(Unit) {
        keyboardController?.hide()
        if (devicePreferences?.showSystemNavigationBar != true) {
            activity?.let { KioskSystemUi.reapplyImmersiveIfNeeded(it, false) }
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(VendingColors.Title.copy(alpha = 0.45f))
            // Swallow taps on the backdrop so they don't reach the content behind it.
            .clickable(
                interactionSource = backdropInteraction,
                indication = null,
            ) { },
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier
                .padding(20.dp)
                .widthIn(max = 420.dp)
                .fillMaxWidth()
                .background(VendingColors.PageBackground, RoundedCornerShape(20.dp))
                .padding(20.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(
                text = strings.passwordGateTitle,
                color = VendingColors.Title,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
            )
            // The field's click handler does nothing, so text reaches it only through the keypad
            // callbacks below.
            NumericPasswordField(
                password = password,
                label = strings.passwordLabel,
                focusOnLaunch = true,
                onClick = { },
                modifier = Modifier.fillMaxWidth(),
            )
            // The message shows only while error is non-null, and every keypad action resets it,
            // so it disappears on the next edit.
            error?.let { message ->
                Text(
                    text = message,
                    color = VendingColors.Danger,
                    fontSize = 13.sp,
                )
            }
            Spacer(Modifier.height(2.dp))
            // For example, digit 3 turns "12" into "123" and backspace turns it into "1".
            // Backspace on "" leaves "" because dropLast(1) on an empty string returns an empty
            // string.
            NumericKeypad(
                onDigit = { digit ->
                    password += digit
                    error = null
                    keyboardController?.hide()
                },
                onBackspace = {
                    password = password.dropLast(1)
                    error = null
                },
                onClear = {
                    password = ""
                    error = null
                },
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                OutlinedButton(
                    onClick = onDismiss,
                    modifier = Modifier.weight(1f),
                ) {
                    Text(strings.cancel)
                }
                // verifyPassword may receive an empty string if nothing was typed. The text is
                // cleared before onVerified runs, while a wrong entry is kept so it can be
                // corrected with backspace.
                Button(
                    onClick = {
                        if (verifyPassword(password)) {
                            password = ""
                            onVerified()
                        } else {
                            error = strings.passwordWrong
                        }
                    },
                    modifier = Modifier.weight(1f),
                ) {
                    Text(strings.confirm)
                }
            }
        }
    }
}
