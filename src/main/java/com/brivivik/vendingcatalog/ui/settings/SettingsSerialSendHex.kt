/*
 * Passes the SerialSendHexParams to the supplied suspend send action and returns its Result
 * unchanged, without catching errors.
 */
package com.brivivik.vendingcatalog.ui.settings

import com.brivivik.vendingcatalog.ui.CatalogViewModel

internal suspend fun runSerialSendHex(
    onSerialSendHex: suspend (CatalogViewModel.SerialSendHexParams) -> Result<String>,
    params: CatalogViewModel.SerialSendHexParams,
): Result<String> = onSerialSendHex(params)
