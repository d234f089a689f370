/*
 * Builds a demo catalog snapshot for a device without contacting the server. Items are declared
 * with empty image URLs, then given bundled drawable images in rotation, counted by stock into a
 * summary, and wrapped in a snapshot marked fromMock with catalog version 1.
 */
package com.brivivik.vendingcatalog.data

object MockCatalog {
    private val MOCK_DRAWABLES = listOf(
        "product_placeholder",
        "product_sample_red",
        "product_sample_green",
    )

    fun snapshot(deviceUid: String, payBase: String): CatalogSnapshot {
        val items = listOf(
            item("01-01", 1, "", "", 220.0, 10, payBase),
            item("01-02", 2, "", "", 150.0, 10, payBase),
            item("01-04", 4, "", "", 135.0, 10, payBase),
            item("01-05", 5, "", "5. 日版151 補貨示範", 220.0, 8, payBase),
            item("01-06", 6, "", "", 150.0, 6, payBase),
            item("01-07", 7, "", "", 135.0, 5, payBase),
            item("01-08", 8, "", "", 220.0, 4, payBase),
            item("01-09", 9, "", "", 150.0, 3, payBase),
            item("01-10", 10, "", "", 135.0, 2, payBase),
        )
        // Drawables repeat by index modulo three: items 0, 3 and 6 get product_placeholder, items
        // 1, 4 and 7 get product_sample_red, and the rest get product_sample_green.
        val withMockImages = items.mapIndexed { index, item ->
            val drawableName = MOCK_DRAWABLES[index % MOCK_DRAWABLES.size]
            item.copy(
                imageUrl = localDrawableUrl(drawableName),
            )
        }
        // Every declared stock is positive, so this gives 9 in stock and 0 unavailable.
        val available = withMockImages.count { it.inStock }
        val summary = CatalogSummary(
            inStockCount = available,
            unavailableCount = withMockImages.size - available,
            totalCount = withMockImages.size,
        )
        // A blank device UID is replaced with DEMO-DEVICE.
        return CatalogSnapshot(
            deviceUid = deviceUid.ifBlank { "DEMO-DEVICE" },
            merchantName = "",
            online = true,
            catalogVersion = 1L,
            summary = summary,
            items = withMockImages,
            fromMock = true,
        )
    }

    private fun localDrawableUrl(drawableName: String): String =
        "android.resource://com.brivivik.vendingcatalog/drawable/$drawableName"

    /**
     * inStock is derived from stock > 0, and the pay URL falls back to the production coin host
     * when payBase is blank, with the cabinet number appended.
     */
    private fun item(
        cabinetNo: String,
        channel: Int,
        title: String,
        subtitle: String,
        price: Double,
        stock: Int,
        payBase: String,
    ): CatalogItem {
        val remoteUrl = ""
        return CatalogItem(
            cabinetNo = cabinetNo,
            channel = channel,
            title = title,
            subtitle = subtitle,
            locationLabel = cabinetNo,
            imageUrl = "",
            priceHkd = price,
            stock = stock,
            stockUnlimited = false,
            inStock = stock > 0,
            payUrl = payBase.ifBlank { "https://coin.production.example" } + "" + cabinetNo,
        )
    }
}
