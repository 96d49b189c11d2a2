package bitmaputil

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.view.View
import java.io.File
import java.io.FileOutputStream

/**
 * Loading, sizing, masking, saving and recycling of the bitmaps the edit components work on.
 */
object SizedBitmapLoader {

    @JvmStatic
    fun isValid(bitmap: Bitmap?): Boolean = bitmap != null && !bitmap.isRecycled && bitmap.width > 0 && bitmap.height > 0

    @JvmStatic
    fun isAvailable(bitmap: Bitmap?): Boolean = isValid(bitmap)

    @JvmStatic
    fun recycle(vararg bitmaps: Bitmap?) {
        bitmaps.forEach { if (it != null && !it.isRecycled) it.recycle() }
    }

    @JvmStatic
    fun recycleBitmap(bitmap: Bitmap?) = recycle(bitmap)

    @JvmStatic
    fun recycleBitmaps(vararg bitmaps: Bitmap?) = recycle(*bitmaps)

    @JvmStatic
    fun releaseBitmap(bitmap: Bitmap?) = recycle(bitmap)

    /**
     * Decodes a file (or an asset path), at most maxSize pixels on its longer side when maxSize > 0.
     */
    @JvmStatic
    fun load(context: Context, path: String?, maxSize: Int): Bitmap? {
        if (path.isNullOrEmpty()) return null
        val bitmap = decode(context, path) ?: return null
        if (maxSize <= 0 || maxOf(bitmap.width, bitmap.height) <= maxSize) return bitmap
        val scale = maxSize.toFloat() / maxOf(bitmap.width, bitmap.height)
        return scaleBitmap(bitmap, (bitmap.width * scale).toInt().coerceAtLeast(1), (bitmap.height * scale).toInt().coerceAtLeast(1))
    }

    /**
     * Decodes a file (or an asset path); mutable gives a mutable ARGB_8888 copy.
     */
    @JvmStatic
    fun load(context: Context, path: String?, mutable: Boolean): Bitmap? {
        if (path.isNullOrEmpty()) return null
        val bitmap = decode(context, path) ?: return null
        return if (mutable && !bitmap.isMutable) bitmap.copy(Bitmap.Config.ARGB_8888, true) else bitmap
    }

    /**
     * A small copy of an image file, for thumbnails.
     */
    @JvmStatic
    fun decodeBitmapThumbnail(context: Context, path: String?, small: Boolean): Bitmap? =
        load(context, path, if (small) 256 else 1024)

    @JvmStatic
    fun scaleBitmap(bitmap: Bitmap, width: Int, height: Int): Bitmap =
        if (bitmap.width == width && bitmap.height == height) bitmap else Bitmap.createScaledBitmap(bitmap, width, height, true)

    /**
     * The part of bitmap inside the mask (DST_IN): transparent where the mask is.
     */
    @JvmStatic
    fun getDstInBitmap(bitmap: Bitmap, mask: Bitmap): Bitmap {
        val out = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        canvas.drawBitmap(bitmap, 0f, 0f, paint)
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)
        canvas.drawBitmap(scaleBitmap(mask, bitmap.width, bitmap.height), 0f, 0f, paint)
        return out
    }

    @JvmStatic
    fun maskBitmap(bitmap: Bitmap, mask: Bitmap): Bitmap = getDstInBitmap(bitmap, mask)

    /**
     * Draws second over first into result (all of result's size).
     */
    @JvmStatic
    fun processBitmaps(first: Bitmap?, second: Bitmap?, result: Bitmap) {
        val canvas = Canvas(result)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        first?.takeIf { isValid(it) }?.let { canvas.drawBitmap(scaleBitmap(it, result.width, result.height), 0f, 0f, paint) }
        second?.takeIf { isValid(it) }?.let { canvas.drawBitmap(scaleBitmap(it, result.width, result.height), 0f, 0f, paint) }
    }

    @JvmStatic
    fun saveBitmap(bitmap: Bitmap?, path: String): Boolean {
        if (!isValid(bitmap)) return false
        val file = File(path)
        file.parentFile?.mkdirs()
        FileOutputStream(file).use {
            val format = if (path.endsWith(".jpg", true) || path.endsWith(".jpeg", true)) Bitmap.CompressFormat.JPEG else Bitmap.CompressFormat.PNG
            return bitmap!!.compress(format, 95, it)
        }
    }

    @JvmStatic
    fun createBitmapFromView(view: View): Bitmap? {
        if (view.width <= 0 || view.height <= 0) return null
        val out = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(out))
        return out
    }

    @JvmStatic
    fun captureView(view: View): Bitmap? = createBitmapFromView(view)

    private fun decode(context: Context, path: String): Bitmap? {
        val file = File(path)
        if (file.exists()) return file.inputStream().buffered().use { BitmapFactory.decodeStream(it) }
        return try {
            context.assets.open(path.removePrefix("file:///android_asset/")).use { BitmapFactory.decodeStream(it) }
        } catch (e: Exception) {
            null
        }
    }
}
