package com.brivivik.vendingcatalog.ui.settings

/**
 * File-private, so other files in this package cannot reference it.
 */
private enum class Rs232LaneTestStatus { Idle, Testing, Ok, Fail }
