package com.brivivik.vendingcatalog.ui.settings

/**
 * File-private, so other files in this package cannot reference it.
 */
private enum class LaneTestStatus { Idle, Testing, Ok, Fail }
