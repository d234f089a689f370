/*
 * Key function that returns null for any item it is given.
 */
package com.brivivik.vendingcatalog.ui

object CatalogProductGridNullKey : Function1<Any?, Any?> {
    override fun invoke(item: Any?): Nothing? = null
}
