/*
 * Runs KioskSystemUi.apply from a keyed LaunchedEffect, once on entry and again whenever either
 * key changes; when the context is not a ComponentActivity, nothing is applied.
 */
package com.brivivik.vendingcatalog.ui

import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext

/** Applies [KioskSystemUi] to the hosting activity, again whenever [showSystemBars] changes. */
@Composable
fun KioskUiGuard(showSystemBars: Boolean) {
    val activity = LocalContext.current as? ComponentActivity ?: return
    LaunchedEffect(activity, showSystemBars) {
        KioskSystemUi.apply(activity, showSystemBars)
    }
}
