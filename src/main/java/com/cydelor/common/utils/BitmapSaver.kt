package com.cydelor.common.utils

import android.graphics.Bitmap
import java.io.File
import java.io.FileOutputStream

/**
 * Writes bitmaps to files.
 */
object BitmapSaver {
    /**
     * Saves [bitmap] as [folder]/[name]; the path, or null when it could not be written.
     * [callback] hears the same result.
     */
    @JvmStatic
    fun save(
        bitmap: Bitmap,
        folder: String,
        name: String,
        callback: ((String?) -> Unit)?,
        quality: Int,
        format: Bitmap.CompressFormat
    ): String? {
        val file = File(folder, name)
        val path = try {
            file.parentFile?.mkdirs()
            FileOutputStream(file).use { if (bitmap.compress(format, quality, it)) file.absolutePath else null }
        } catch (e: Exception) {
            null
        }
        callback?.invoke(path)
        return path
    }

    /** True when [path] is no image that can be decoded (missing, empty or broken). */
    @JvmStatic
    fun isDamaged(path: String?): Boolean {
        if (path == null) return true
        val options = android.graphics.BitmapFactory.Options().apply { inJustDecodeBounds = true }
        android.graphics.BitmapFactory.decodeFile(path, options)
        return options.outWidth <= 0 || options.outHeight <= 0
    }

    /**
     * The image at [path] fitted inside maxWidth x maxHeight, keeping its ratio (a smaller image
     * keeps its size); null when it can't be read.
     */
    @JvmStatic
    fun decodeBitmap(path: String?, maxWidth: Int, maxHeight: Int): Bitmap? {
        val decoded = imaging.BitmapUtils.decodeBitmap(path, maxWidth, maxHeight) ?: return null
        if (decoded.width <= maxWidth && decoded.height <= maxHeight) return decoded
        val fitted = imaging.BitmapUtils.scaleBitmap(decoded, maxWidth, maxHeight)
        if (fitted !== decoded) decoded.recycle()
        return fitted
    }

    /** [decodeBitmap] under the name the stitching uses. */
    @JvmStatic
    fun loadBitmap(path: String?, maxWidth: Int, maxHeight: Int): Bitmap? = decodeBitmap(path, maxWidth, maxHeight)

    /** Saves [bitmap] as a JPEG at [path]; the path, or null when it could not be written. */
    @JvmStatic
    fun saveBitmap(bitmap: Bitmap, path: String, quality: Int): String? {
        val file = File(path)
        return save(bitmap, file.parent ?: ".", file.name, null, quality, Bitmap.CompressFormat.JPEG)
    }
}
