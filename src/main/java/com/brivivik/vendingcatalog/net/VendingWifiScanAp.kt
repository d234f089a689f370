/*
 * Holds one scanned access point: SSID, signal level, security flag and frequency.
 */
package com.brivivik.vendingcatalog.net

data class VendingWifiScanAp(
    val ssid: String,
    val level: Int,
    val secured: Boolean,
    val frequencyMhz: Int,
)
