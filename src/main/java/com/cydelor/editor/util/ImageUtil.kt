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

    /** The part of [bitmap] inside [rect] (clamped to the bitmap), or null when nothing is left. */
    @JvmStatic
    fun cropBitmap(bitmap: Bitmap?, rect: android.graphics.RectF?): Bitmap? {
        if (bitmap == null || bitmap.isRecycled || rect == null) return null
        val left = rect.left.toInt().coerceIn(0, bitmap.width)
        val top = rect.top.toInt().coerceIn(0, bitmap.height)
        val width = rect.width().toInt().coerceAtMost(bitmap.width - left)
        val height = rect.height().toInt().coerceAtMost(bitmap.height - top)
        if (width <= 0 || height <= 0) return null
        return Bitmap.createBitmap(bitmap, left, top, width, height)
    }

    /**
     * Saves [bitmap] in the app's cache (JPEG for a ".jpg" [extension], PNG otherwise) at
     * [quality]; returns the file's uri, or null when it could not be written.
     */
    @JvmStatic
    fun saveBitmap(context: android.content.Context, bitmap: Bitmap, extension: String, quality: Int): android.net.Uri? {
        val jpeg = extension.endsWith("jpg")
        val dir = java.io.File(context.cacheDir, "crop").apply { mkdirs() }
        val file = java.io.File(dir, "crop_" + System.nanoTime() + if (jpeg) ".jpg" else ".png")
        return try {
            java.io.FileOutputStream(file).use {
                bitmap.compress(if (jpeg) Bitmap.CompressFormat.JPEG else Bitmap.CompressFormat.PNG, quality, it)
            }
            android.net.Uri.fromFile(file)
        } catch (e: java.io.IOException) {
            null
        }
    }

    /** Writes [bitmap] to [path] (PNG for a ".png" path, JPEG otherwise); false when it could not. */
    @JvmStatic
    fun saveBitmap(bitmap: Bitmap, path: String): Boolean = com.cydelor.common.util.BitmapUtil.saveBitmap(bitmap, path)

    /** The file of a file uri, or null for any other uri. */
    @JvmStatic
    fun getFileFromUri(context: android.content.Context, uri: android.net.Uri?): java.io.File? =
        uri?.takeIf { it.scheme == "file" }?.path?.let { java.io.File(it) }

    @JvmStatic
    fun toFile(context: android.content.Context, uri: android.net.Uri?): java.io.File? = getFileFromUri(context, uri)

    @JvmStatic
    fun crop(bitmap: Bitmap?, rect: android.graphics.RectF?): Bitmap? = cropBitmap(bitmap, rect)

}
