/*
 * Hands a remote settings command to the view model's handler and suspends until it returns.
 */
package com.brivivik.vendingcatalog.ui

import com.brivivik.vendingcatalog.mqtt.AppSettingsCmd

internal class MqttSettingsHandler(
    private val model: CatalogViewModel,
    private val cmd: AppSettingsCmd,
) {
    suspend fun run() {
        model.handleRemoteAppSettings(cmd)
    }
}
