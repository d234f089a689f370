/*
 * Provides a PIN-style entry pair: a read-only text field that masks its value, and a grid of keys
 * that reports digits, clear and backspace to callbacks. The two composables share no state. The
 * caller keeps the password string, appends digits from onDigit, trims it on onBackspace, empties
 * it on onClear, and passes it back into the field. A system keyboard cannot change the field,
 * because onValueChange ignores all input.
 */
package com.brivivik.vendingcatalog.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** A read-only password field filled from [NumericKeypad]; the digits show as dots. */
@Composable
fun NumericPasswordField(
    password: String,
    label: String,
    focusOnLaunch: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val focusRequester = remember { FocusRequester() }
    // The effect is keyed on focusOnLaunch, so focus is requested when the flag turns true.
    // runCatching stops a failed focus request, such as one made before the requester is attached,
    // from throwing out of the effect.
    LaunchedEffect(focusOnLaunch) {
        if (focusOnLaunch) runCatching { focusRequester.requestFocus() }
    }
    OutlinedTextField(
        value = password,
        onValueChange = { },
        readOnly = true,
        singleLine = true,
        label = { Text(label) },
        visualTransformation = PasswordVisualTransformation(),
        modifier = modifier.focusRequester(focusRequester).clickable(onClick = onClick),
    )
}

/** Digits 1-9 and 0 with clear (C) and backspace (⌫) keys. */
@Composable
fun NumericKeypad(
    onDigit: (String) -> Unit,
    onBackspace: () -> Unit,
    onClear: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // There are four rows of three keys, and the bottom row puts the two command keys around 0.
    // The when below sends every label other than C and ⌫ to onDigit as a one-character string.
    val rows = listOf(listOf("1", "2", "3"), listOf("4", "5", "6"), listOf("7", "8", "9"), listOf("C", "0", "⌫"))
    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        rows.forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each key has weight 1 in its row, so the three keys share the row width equally.
                row.forEach { key ->
                    OutlinedButton(
                        onClick = {
                            when (key) {
                                "C" -> onClear()
                                "⌫" -> onBackspace()
                                else -> onDigit(key)
                            }
                        },
                        modifier = Modifier.weight(1f).height(52.dp),
                    ) {
                        Text(key, fontSize = 20.sp)
                    }
                }
            }
        }
    }
}
