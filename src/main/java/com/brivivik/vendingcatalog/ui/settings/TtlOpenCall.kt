/*
 * Binds open parameters to the open callback, so invoking it later needs no arguments.
 */
package com.brivivik.vendingcatalog.ui.settings

import com.brivivik.vendingcatalog.ui.CatalogViewModel

internal class TtlOpenCall(
    private val onTtlOpen: suspend (CatalogViewModel.TtlTestParams) -> Result<String>,
    private val params: CatalogViewModel.TtlTestParams,
) {
    suspend operator fun invoke(): Result<String> = onTtlOpen(params)
}
