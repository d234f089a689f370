/*
 * Passes a remote RS-232 dispense command to the view model's handler and suspends until it
 * returns.
 */
package com.brivivik.vendingcatalog.ui

import com.brivivik.vendingcatalog.mqtt.AppDispenseCmd

internal class MqttRs232DispenseHandler(
    private val model: CatalogViewModel,
    private val cmd: AppDispenseCmd,
) {
    suspend fun run() {
        model.handleRemoteAppRs232Dispense(cmd)
    }
}
