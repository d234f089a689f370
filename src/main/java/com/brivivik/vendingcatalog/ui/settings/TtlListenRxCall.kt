/*
 * Wraps the listen callback as a callable object returning its Result.
 */
package com.brivivik.vendingcatalog.ui.settings

internal class TtlListenRxCall(
    private val onTtlListenRx: suspend () -> Result<String>,
) {
    suspend operator fun invoke(): Result<String> = onTtlListenRx()
}
