package com.brivivik.vendingcatalog.ui

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Shared metrics for the catalog product grid.
 */
object CatalogLayout {
    const val GRID_COLUMNS = 2
    val GRID_ROW_SPACING: Dp = 10.dp
    val GRID_HORIZONTAL_PADDING: Dp = 12.dp
    val GRID_VERTICAL_PADDING: Dp = 6.dp
    /**
     * A row count, not dp: 2.35 means two full rows plus 35% of a third.
     */
    const val VISIBLE_ROW_FRACTION: Float = 2.35f
    val SCROLL_FADE_HEIGHT: Dp = 52.dp
    /** Minimum item count for showing the scroll hint. */
    const val SCROLL_HINT_MIN_ITEMS = 5
}
