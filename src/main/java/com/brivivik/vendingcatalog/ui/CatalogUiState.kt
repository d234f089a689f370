/*
 * Holds catalog screen state as one immutable value; defaults mean idle, no snapshot or error, no
 * pay session, MQTT disconnected and network available.
 */
package com.brivivik.vendingcatalog.ui

import com.brivivik.vendingcatalog.data.CatalogSnapshot

data class CatalogUiState(
    val loading: Boolean = false,
    val refreshing: Boolean = false,
    val snapshot: CatalogSnapshot? = null,
    val errorMessage: String? = null,
    val mqttConnected: Boolean = false,
    val mqttDetail: String = "",
    val networkAvailable: Boolean = true,
    val paySession: PaySessionState? = null,
    val settingsSyncTick: Int = 0,
)
