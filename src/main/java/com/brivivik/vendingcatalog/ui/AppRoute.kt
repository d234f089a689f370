package com.brivivik.vendingcatalog.ui

/** The two screens VendingRootScreen switches between. */
enum class AppRoute { Home, Catalog }
