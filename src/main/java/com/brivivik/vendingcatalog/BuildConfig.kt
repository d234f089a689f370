package com.brivivik.vendingcatalog

/** The app's version, as the manifest gives it. */
object BuildConfig {
    const val VERSION_CODE = 80
    const val VERSION_NAME = "1.0.80"
}
