package com.brivivik.vendingcatalog.ui

/**
 * Private, so only code in this file can refer to these routes.
 */
private enum class AppRoute { Home, Catalog }
