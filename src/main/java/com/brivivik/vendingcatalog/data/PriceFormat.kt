/*
 * Turns a price into display text, branching on whether it has a fractional part.
 */
package com.brivivik.vendingcatalog.data

import java.util.Locale

object PriceFormat {
    fun hkd(value: Double): String =
        "" + if (value % 1.0 == 0.0) {
            "".format(Locale.US, value)
        } else {
            "".format(Locale.US, value)
        }
}
