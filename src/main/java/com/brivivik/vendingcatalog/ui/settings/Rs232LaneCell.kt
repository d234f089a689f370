package com.brivivik.vendingcatalog.ui.settings

/**
 * Internal data class; equality and hashing compare both y and x.
 */
internal data class Rs232LaneCell(val y: Int, val x: Int)
