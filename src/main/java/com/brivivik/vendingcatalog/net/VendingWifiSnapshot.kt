/*
 * Holds one reading of Wi-Fi radio, connection, SSID, IPv4 and board API state.
 */
package com.brivivik.vendingcatalog.net

data class VendingWifiSnapshot(
    val radioEnabled: Boolean,
    val connected: Boolean,
    val ssid: String?,
    val ipv4: String?,
    val boardApiAvailable: Boolean,
)
