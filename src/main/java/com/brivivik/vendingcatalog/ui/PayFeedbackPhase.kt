package com.brivivik.vendingcatalog.ui

/** Pay dialog feedback, in the order a session moves through it. */
enum class PayFeedbackPhase { WaitingScan, PaymentReceived, ReadyPickup }
