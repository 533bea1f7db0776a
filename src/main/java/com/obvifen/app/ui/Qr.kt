/*
 * Encodes text as a QR code with a one-module margin and copies the module matrix into an opaque
 * black-and-white ARGB bitmap of size by size pixels.
 */
package com.obvifen.app.ui

import android.graphics.Bitmap
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter

/** QR monocromático en bitmap. */
fun qrBitmap(content: String, size: Int = 640): Bitmap {
    val hints = mapOf(EncodeHintType.MARGIN to 1)
    val matrix = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size, hints)
    val pixels = IntArray(size * size)
    for (i in pixels.indices) {
        // Index i maps to column i % size and row i / size, the row-major order createBitmap
        // reads.
        pixels[i] = if (matrix[i % size, i / size]) 0xFF000000.toInt() else 0xFFFFFFFF.toInt()
    }
    return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888)
}
