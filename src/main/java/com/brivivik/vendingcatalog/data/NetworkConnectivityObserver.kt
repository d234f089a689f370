/*
 * Publishes online or offline as a StateFlow. The value is seeded from the active network at
 * construction and refreshed by start(); a default-network callback then updates it until stop().
 * A second start() while registered does nothing, and start() can register again after stop().
 */
package com.brivivik.vendingcatalog.data

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Follows the default network through ConnectivityManager; [isOnline] is true while one is
 * connected.
 */
class NetworkConnectivityObserver(context: Context) {
    private val connectivityManager =
        context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * Seeded here so collectors see a value even before start() is called.
     */
    private val _isOnline = MutableStateFlow(currentlyOnline())
    val isOnline: StateFlow<Boolean> = _isOnline.asStateFlow()

    private var callback: ConnectivityManager.NetworkCallback? = null

    fun start() {
        if (callback != null) return
        _isOnline.value = currentlyOnline()
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                _isOnline.value = true
            }

            override fun onLost(network: Network) {
                // Losing a network does not by itself mean offline: the active network is queried
                // again, so the flag stays true if another connected network is active.
                _isOnline.value = currentlyOnline()
            }
        }
        connectivityManager.registerDefaultNetworkCallback(cb)
        callback = cb
    }

    fun stop() {
        // runCatching absorbs a failed unregister; the field is cleared either way, so a later
        // start() registers anew.
        callback?.let { runCatching { connectivityManager.unregisterNetworkCallback(it) } }
        callback = null
    }

    @Suppress("DEPRECATION")
    private fun currentlyOnline(): Boolean = connectivityManager.activeNetworkInfo?.isConnected == true
}
