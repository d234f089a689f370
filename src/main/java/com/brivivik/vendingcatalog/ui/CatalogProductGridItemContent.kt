package com.brivivik.vendingcatalog.ui

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import com.brivivik.vendingcatalog.data.CatalogItem
import com.brivivik.vendingcatalog.ui.components.ProductCard

/** Content of one grid cell: the [ProductCard] for the item at the given index, at a fixed height. */
fun catalogProductGridItemContent(
    items: List<CatalogItem>,
    onPayClick: (CatalogItem) -> Unit,
    cardHeight: Dp,
): @Composable LazyGridItemScope.(Int) -> Unit = { index ->
    ProductCard(
        item = items[index],
        onPayClick = onPayClick,
        modifier = Modifier.height(cardHeight),
    )
}
