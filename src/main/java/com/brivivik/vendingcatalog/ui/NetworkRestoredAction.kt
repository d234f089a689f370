/*
 * When run, restarts the view model's MQTT connection.
 */
package com.brivivik.vendingcatalog.ui

internal class NetworkRestoredAction(
    private val model: CatalogViewModel,
) {
    fun run() {
        model.restartMqtt()
    }
}
