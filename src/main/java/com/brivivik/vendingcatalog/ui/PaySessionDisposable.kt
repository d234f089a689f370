/*
 * Clears the view model's pay session once the effect returning it is disposed.
 */
package com.brivivik.vendingcatalog.ui

import androidx.compose.runtime.DisposableEffectResult

class PaySessionDisposable(
    private val viewModel: CatalogViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        viewModel.clearPaySession()
    }
}
