package com.brivivik.vendingcatalog.ui.settings

/**
 * File-private data class; equality and hashing compare both y and x.
 */
private data class Rs232LaneCell(val y: Int, val x: Int)
