package com.brivivik.vendingcatalog.ui

import androidx.compose.ui.graphics.Color

/** The pay dialog's hint texts and accent colour for one feedback phase. */
data class PayHintUi(
    val message: String,
    val subMessage: String,
    val accent: Color,
)
