/*
 * Invokes the supplied suspend action once and returns its Result unchanged.
 */
package com.brivivik.vendingcatalog.ui.settings

internal suspend fun runSerialListenRx(
    onSerialListenRx: suspend () -> Result<String>,
): Result<String> = onSerialListenRx()
