// Stand-in for the native image tool's bitmap converter (com.cydelor.imagetool.BitmapTool): turns a
// bitmap into I420 bytes (Y, then U, then V) and I420 bytes back into a bitmap's pixels, on the CPU.
package com.cydelor.imagetool

import android.graphics.Bitmap

object BitmapTool {
    /** The I420 bytes of the bitmap, cut to even sizes (odd last row and column dropped). */
    @JvmStatic
    fun bitmapToBytes(bitmap: Bitmap): ByteArray {
        val width = bitmap.width / 2 * 2
        val height = bitmap.height / 2 * 2
        val pixels = IntArray(width * height)
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
        val out = ByteArray(width * height * 3 / 2)
        val uOff = width * height
        val vOff = uOff + width * height / 4
        for (y in 0 until height) for (x in 0 until width) {
            val c = pixels[y * width + x]
            val r = c shr 16 and 0xff
            val g = c shr 8 and 0xff
            val b = c and 0xff
            out[y * width + x] = (((66 * r + 129 * g + 25 * b + 128) shr 8) + 16).coerceIn(0, 255).toByte()
            if (y % 2 == 0 && x % 2 == 0) {
                val i = (y / 2) * (width / 2) + x / 2
                out[uOff + i] = (((-38 * r - 74 * g + 112 * b + 128) shr 8) + 128).coerceIn(0, 255).toByte()
                out[vOff + i] = (((112 * r - 94 * g - 18 * b + 128) shr 8) + 128).coerceIn(0, 255).toByte()
            }
        }
        return out
    }

    /** Writes the I420 bytes of a picture of the bitmap's size into its pixels. */
    @JvmStatic
    fun copyToBitmap(bitmap: Bitmap, yuv: ByteArray) {
        val width = bitmap.width
        val height = bitmap.height
        val pixels = IntArray(width * height)
        val uOff = width * height
        val vOff = uOff + width * height / 4
        for (y in 0 until height) for (x in 0 until width) {
            val i = (y / 2) * (width / 2) + x / 2
            val c = (yuv[y * width + x].toInt() and 0xff) - 16
            val d = (yuv[uOff + i].toInt() and 0xff) - 128
            val e = (yuv[vOff + i].toInt() and 0xff) - 128
            val r = ((298 * c + 409 * e + 128) shr 8).coerceIn(0, 255)
            val g = ((298 * c - 100 * d - 208 * e + 128) shr 8).coerceIn(0, 255)
            val b = ((298 * c + 516 * d + 128) shr 8).coerceIn(0, 255)
            pixels[y * width + x] = (0xff shl 24) or (r shl 16) or (g shl 8) or b
        }
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height)
    }

    @JvmStatic
    fun fillFromBytes(bitmap: Bitmap, yuv: ByteArray) = copyToBitmap(bitmap, yuv)
}
