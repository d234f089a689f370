/*
 * Calls the supplied suspend open action with the given SerialTestParams and returns its Result
 * unchanged.
 */
package com.brivivik.vendingcatalog.ui.settings

import com.brivivik.vendingcatalog.ui.CatalogViewModel

internal suspend fun runSerialOpen(
    onSerialOpen: suspend (CatalogViewModel.SerialTestParams) -> Result<String>,
    params: CatalogViewModel.SerialTestParams,
): Result<String> = onSerialOpen(params)
