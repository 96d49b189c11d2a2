package com.cydelor.editor.util

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Point

/**
 * Image conversions for the editors.
 */
object ImageUtil {
    /**
     * The bitmap as NV21 bytes, at 1/sampleSize of its size (even sides); outSize gets that size.
     */
    @JvmStatic
    fun bitmapToNV21(bitmap: Bitmap, outSize: Point, sampleSize: Int): ByteArray {
        val step = sampleSize.coerceAtLeast(1)
        val w = (bitmap.width / step) and 1.inv()
        val h = (bitmap.height / step) and 1.inv()
        outSize.set(w, h)
        val out = ByteArray(w * h * 3 / 2)
        var uv = w * h
        for (y in 0 until h) {
            for (x in 0 until w) {
                val c = bitmap.getPixel(x * step, y * step)
                val r = Color.red(c)
                val g = Color.green(c)
                val b = Color.blue(c)
                out[y * w + x] = (((66 * r + 129 * g + 25 * b + 128) shr 8) + 16).coerceIn(0, 255).toByte()
                if (y % 2 == 0 && x % 2 == 0) {
                    out[uv++] = (((112 * r - 94 * g - 18 * b + 128) shr 8) + 128).coerceIn(0, 255).toByte()
                    out[uv++] = (((-38 * r - 74 * g + 112 * b + 128) shr 8) + 128).coerceIn(0, 255).toByte()
                }
            }
        }
        return out
    }
}
