/*
 * Applies an MQTT connection status to the view model by updating the UI state's connection flag
 * and detail text, then syncing presence to the backend when the flag changes.
 */
package com.brivivik.vendingcatalog.ui

import kotlinx.coroutines.flow.update

internal class MqttConnectionUpdater(
    private val model: CatalogViewModel,
    private val connected: Boolean,
    private val detail: String,
) {
    suspend fun run() {
        val current = model._uiState.value
        // An unchanged flag and detail skip the update, so observers get no redundant state.
        if (
            current.mqttConnected != connected ||
            current.mqttDetail != detail
        ) {
            model._uiState.update { state ->
                state.copy(
                    mqttConnected = connected,
                    mqttDetail = detail,
                )
            }
        }

        // The flag is recorded before syncing, so two true reports in a row make only one backend
        // call.
        if (model.lastPresenceSyncedConnected != connected) {
            model.lastPresenceSyncedConnected = connected
            model.syncMqttPresenceToBackend(connected)
        }
    }
}
