/*
 * Holds the hex that was sent, any response hex, the outcome and a message.
 */
package com.brivivik.vendingcatalog.hardware.ttlboard

data class TtlVendingDispenseResult(
    val sentHex: String,
    val responseHex: String?,
    val status: TtlVendingDispenseStatus,
    val message: String,
)
