/*
 * Turns text into a square QR bitmap of the requested pixel size using ZXing with medium error
 * correction and a four-module quiet zone.
 */
package com.taltaro.support

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.WriterException
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

/** Erzeugt einen QR-Code als Bitmap. */
object QrBitmap {
    @Throws(WriterException::class)
    fun render(text: String, sizePx: Int): Bitmap {
        // ZXing may return a matrix larger than sizePx when the code needs more modules, so the
        // loops below use the matrix size.
        val matrix = QRCodeWriter().encode(
            text,
            BarcodeFormat.QR_CODE,
            sizePx,
            sizePx,
            mapOf(
                EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
                EncodeHintType.MARGIN to 4,
            )
        )
        // Row-major ARGB buffer: each set module becomes black and each unset module white.
        val pixels = IntArray(matrix.width * matrix.height)
        for (y in 0 until matrix.height) {
            val offset = y * matrix.width
            for (x in 0 until matrix.width) {
                pixels[offset + x] = if (matrix.get(x, y)) Color.BLACK else Color.WHITE
            }
        }
        // Throws WriterException from encode when the text cannot be encoded.
        return Bitmap.createBitmap(pixels, matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
    }
}
