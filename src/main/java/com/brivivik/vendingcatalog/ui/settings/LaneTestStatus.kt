package com.brivivik.vendingcatalog.ui.settings

/**
 * Internal, so the tabs in this package share it.
 */
internal enum class LaneTestStatus { Idle, Testing, Ok, Fail }
