/*
 * Turns a per-item key function into an index-based lookup over a list.
 */
package com.brivivik.vendingcatalog.ui

class CatalogProductGridKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}
