/*
 * Copies each network availability value into the UI state and calls onNetworkRestored only when
 * the value goes from false to true.
 */
package com.brivivik.vendingcatalog.ui

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class NetworkAvailabilityCollector(
    private val model: CatalogViewModel,
) : FlowCollector<Boolean> {

    override suspend fun emit(value: Boolean) {
        // This value is read before the update, so two true values in a row trigger the restore
        // only once.
        val previous = model._uiState.value.networkAvailable
        model._uiState.update { state ->
            state.copy(networkAvailable = value)
        }
        if (value && !previous) {
            model.onNetworkRestored()
        }
    }
}
