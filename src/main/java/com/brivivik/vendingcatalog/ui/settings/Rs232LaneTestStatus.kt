package com.brivivik.vendingcatalog.ui.settings

/**
 * Internal, so the tabs in this package share it.
 */
internal enum class Rs232LaneTestStatus { Idle, Testing, Ok, Fail }
