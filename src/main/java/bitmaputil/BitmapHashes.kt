package bitmaputil

import android.graphics.Bitmap
import java.math.BigInteger
import java.nio.ByteBuffer
import java.security.MessageDigest

/**
 * A key for a bitmap's content (its size and all its pixels), so a file made from the same
 * picture is found again and pictures that differ get different keys.
 */
object BitmapHashes {
    @JvmStatic
    fun hash(bitmap: Bitmap?): String? {
        if (bitmap == null || bitmap.isRecycled) return null
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val bytes = ByteBuffer.allocate(pixels.size * 4).apply { asIntBuffer().put(pixels) }.array()
        return "${bitmap.width}x${bitmap.height}_" + BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)).toString(16)
    }
}
