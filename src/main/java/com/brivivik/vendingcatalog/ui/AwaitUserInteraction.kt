/*
 * Reports every pointer event to a callback in an endless loop.
 */
package com.brivivik.vendingcatalog.ui

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

private suspend fun AwaitPointerEventScope.awaitUserInteraction(onUserInteraction: () -> Unit) {
    while (true) {
        // The Initial pass sees events before child composables consume them.
        awaitPointerEvent(PointerEventPass.Initial)
        onUserInteraction()
    }
}
