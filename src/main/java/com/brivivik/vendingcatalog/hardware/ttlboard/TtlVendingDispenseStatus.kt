/*
 * Lists the outcomes that a dispense attempt can report.
 */
package com.brivivik.vendingcatalog.hardware.ttlboard

enum class TtlVendingDispenseStatus {
    Success,
    Failed,
    Acknowledged,
    Unknown,
    NoResponse,
}
