package com.cydelor.editor.util

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Point
import android.graphics.RectF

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

    /** The part of the bitmap inside rect (bitmap pixels, clipped to it); null when nothing is left. */
    @JvmStatic
    fun cropBitmap(bitmap: Bitmap?, rect: RectF?): Bitmap? {
        if (bitmap == null || rect == null || bitmap.isRecycled) return null
        val left = rect.left.toInt().coerceIn(0, bitmap.width)
        val top = rect.top.toInt().coerceIn(0, bitmap.height)
        val right = rect.right.toInt().coerceIn(left, bitmap.width)
        val bottom = rect.bottom.toInt().coerceIn(top, bitmap.height)
        if (right - left <= 0 || bottom - top <= 0) return null
        return Bitmap.createBitmap(bitmap, left, top, right - left, bottom - top)
    }
}
