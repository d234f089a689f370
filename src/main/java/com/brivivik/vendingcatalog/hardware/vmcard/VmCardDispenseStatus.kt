/*
 * Lists the possible outcomes of a single card dispense attempt.
 */
package com.brivivik.vendingcatalog.hardware.vmcard

enum class VmCardDispenseStatus {
    Success,
    Failed,
    Unknown,
    NoResponse,
}
