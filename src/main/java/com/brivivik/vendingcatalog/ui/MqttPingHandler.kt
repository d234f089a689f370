/*
 * Forwards a remote app ping command to the view model's handler and suspends until it finishes.
 */
package com.brivivik.vendingcatalog.ui

import com.brivivik.vendingcatalog.mqtt.AppPingCmd

internal class MqttPingHandler(
    private val model: CatalogViewModel,
    private val cmd: AppPingCmd,
) {
    suspend fun run() {
        model.handleRemoteAppPing(cmd)
    }
}
