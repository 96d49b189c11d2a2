package bitmaputil

import android.graphics.Bitmap

/**
 * A key for a bitmap's content (its size and a sample of its pixels), so a file made from the same
 * picture is found again.
 */
object BitmapHashes {
    @JvmStatic
    fun hash(bitmap: Bitmap?): String? {
        if (bitmap == null || bitmap.isRecycled) return null
        var h = bitmap.width * 31 + bitmap.height
        val stepX = maxOf(1, bitmap.width / 8)
        val stepY = maxOf(1, bitmap.height / 8)
        for (y in 0 until bitmap.height step stepY) for (x in 0 until bitmap.width step stepX) {
            h = h * 31 + bitmap.getPixel(x, y)
        }
        return Integer.toHexString(h)
    }
}
