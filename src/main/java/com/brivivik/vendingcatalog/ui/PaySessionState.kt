package com.brivivik.vendingcatalog.ui

/**
 * The open pay dialog's item; stockAtOpen is the baseline later catalogs are compared against.
 */
data class PaySessionState(
    val cabinetNo: String,
    val channel: Int,
    val stockAtOpen: Int,
    val stockUnlimited: Boolean,
    val phase: PayFeedbackPhase = PayFeedbackPhase.WaitingScan,
)
