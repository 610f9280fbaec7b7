/*
 * Encodes text into a ZXing bit matrix and turns each module bit into one black or white ARGB
 * pixel, or returns null when encoding throws.
 */
package com.draritro.copilot.core.utils

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter

/**
 * Draws text (the PIX copy-and-paste code) as a black-on-white QR code bitmap, with ZXing.
 */
object QrCodeGenerator {
    /**
     * sizePx is asked for as both width and height with a 1-module margin. The bitmap takes the
     * matrix's actual dimensions.
     */
    fun generateBitmap(content: String, sizePx: Int): Bitmap? {
        return try {
            val matrix = QRCodeWriter().encode(
                content, BarcodeFormat.QR_CODE, sizePx, sizePx, mapOf(EncodeHintType.MARGIN to 1)
            )
            // Row-major fill: index i is x = i % width, y = i / width, so with width 200, i 401 is
            // (1, 2).
            val pixels = IntArray(matrix.width * matrix.height) { i ->
                if (matrix.get(i % matrix.width, i / matrix.width)) Color.BLACK else Color.WHITE
            }
            Bitmap.createBitmap(pixels, matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
        } catch (e: Exception) {
            // Any exception from encoding, such as empty content, returns null instead of a
            // bitmap.
            null
        }
    }
}
