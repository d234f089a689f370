/*
 * Exposes the access-point scan as a suspend call returning either the scanned list or a failure.
 */
package com.brivivik.vendingcatalog.ui.settings

import android.content.Context
import com.brivivik.vendingcatalog.net.VendingWifiScanAp
import com.brivivik.vendingcatalog.net.VendingWifiStatus

internal suspend fun scanWifiResult(context: Context): Result<List<VendingWifiScanAp>> =
    VendingWifiStatus.scanAccessPoints(context)
