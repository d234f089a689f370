package com.brivivik.vendingcatalog.ui

import android.graphics.Bitmap
import android.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter

/** Encodes a pay URL as a black-on-white QR code image. */
object QrCodeGenerator {
    private const val SIZE_PX = 512

    /** Null for a blank URL or one that cannot be encoded. */
    fun encodePayUrl(url: String): ImageBitmap? {
        if (url.isBlank()) return null
        return try {
            val matrix = QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, SIZE_PX, SIZE_PX, mapOf(EncodeHintType.MARGIN to 1))
            val pixels = IntArray(matrix.width * matrix.height) { i ->
                if (matrix.get(i % matrix.width, i / matrix.width)) Color.BLACK else Color.WHITE
            }
            Bitmap.createBitmap(pixels, matrix.width, matrix.height, Bitmap.Config.ARGB_8888).asImageBitmap()
        } catch (_: Exception) {
            null
        }
    }
}
