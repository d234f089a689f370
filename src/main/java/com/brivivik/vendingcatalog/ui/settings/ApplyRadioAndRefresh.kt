/*
 * Switches the Wi‑Fi radio on an IO thread, waits 400 ms, then stores a fresh status snapshot in
 * the Compose state so the settings screen shows the new radio state.
 */
package com.brivivik.vendingcatalog.ui.settings

import android.content.Context
import androidx.compose.runtime.MutableState
import com.brivivik.vendingcatalog.net.VendingWifiSnapshot
import com.brivivik.vendingcatalog.net.VendingWifiStatus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun applyRadioAndRefresh(
    context: Context,
    on: Boolean,
    snapshot: MutableState<VendingWifiSnapshot>,
) {
    withContext(Dispatchers.IO) { VendingWifiStatus.setRadioEnabled(context, on) }
    delay(400)
    snapshot.value = VendingWifiStatus.snapshot(context)
}
