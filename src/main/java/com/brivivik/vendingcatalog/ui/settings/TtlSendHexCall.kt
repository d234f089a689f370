/*
 * Binds send parameters to the callback; each invocation passes the same captured parameters and
 * returns its Result.
 */
package com.brivivik.vendingcatalog.ui.settings

import com.brivivik.vendingcatalog.ui.CatalogViewModel

internal class TtlSendHexCall(
    private val onTtlSendHex: suspend (CatalogViewModel.TtlSendHexParams) -> Result<String>,
    private val params: CatalogViewModel.TtlSendHexParams,
) {
    suspend operator fun invoke(): Result<String> = onTtlSendHex(params)
}
