/*
 * Runs the shutdown steps in order: it sends a heartbeat with both flags false, then closes the
 * two serial managers.
 */
package com.brivivik.vendingcatalog.ui

import com.brivivik.vendingcatalog.hardware.ttlboard.TtlVendingSerialManager
import com.brivivik.vendingcatalog.hardware.vmcard.VmCardSerialManager

internal class ViewModelShutdown(
    private val model: CatalogViewModel,
) {
    suspend fun run(): Result<Unit> {
        // Failures in the heartbeat and the VM card close are discarded, so each step still runs
        // and only the TTL close result is returned.
        runCatching {
            model.repository.sendHeartbeat(false, false)
        }
        runCatching { VmCardSerialManager.close() }
        return runCatching { TtlVendingSerialManager.close() }
    }
}
