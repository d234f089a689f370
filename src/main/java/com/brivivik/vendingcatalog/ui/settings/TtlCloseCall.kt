/*
 * Wraps the close callback as a callable object returning its Result.
 */
package com.brivivik.vendingcatalog.ui.settings

internal class TtlCloseCall(
    private val onTtlClose: suspend () -> Result<String>,
) {
    suspend operator fun invoke(): Result<String> = onTtlClose()
}
