package imaging

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Rect
import java.io.File
import java.io.FileOutputStream

/** Reading, measuring and writing image files. */
object BitmapUtils {
    /** The image's size as a rect at 0,0, read without decoding the pixels. */
    @JvmStatic
    /** [getImageBounds] under the name the makeup task calls it by. */
    fun getImageRect(path: String): Rect = getImageBounds(path)

    fun getImageBounds(path: String): Rect {
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, options)
        return Rect(0, 0, options.outWidth.coerceAtLeast(0), options.outHeight.coerceAtLeast(0))
    }

    @JvmStatic
    fun loadBitmap(path: String): Bitmap = BitmapFactory.decodeFile(path)

    /** The image in the app's assets at [path]; null when there is none. */
    @JvmStatic
    fun loadAssetBitmap(context: android.content.Context, path: String?): Bitmap? = if (path.isNullOrEmpty()) null else try {
        context.assets.open(path).use { BitmapFactory.decodeStream(it) }
    } catch (e: java.io.IOException) {
        null
    }

    /**
     * The image at [path] decoded at the smallest power-of-two sample that keeps it at least
     * maxWidth x maxHeight (when it is that big); null when it can't be read.
     */
    @JvmStatic
    fun decodeBitmap(path: String?, maxWidth: Int, maxHeight: Int): Bitmap? {
        if (path.isNullOrEmpty()) return null
        val bounds = getImageBounds(path)
        if (bounds.isEmpty) return null
        var sample = 1
        while (bounds.width() / (sample * 2) >= maxWidth && bounds.height() / (sample * 2) >= maxHeight) sample *= 2
        return BitmapFactory.decodeFile(path, BitmapFactory.Options().apply { inSampleSize = sample })
    }

    /** [decodeBitmap] for a photo the user picked; a photo that can't be read gives a blank pixel. */
    @JvmStatic
    fun decodeSampled(path: String?, maxWidth: Int, maxHeight: Int): Bitmap =
        decodeBitmap(path, maxWidth, maxHeight) ?: Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)

    /** The bitmap scaled to fit inside width x height, keeping its aspect ratio. */
    @JvmStatic
    fun scaleBitmap(source: Bitmap?, width: Int, height: Int): Bitmap? {
        if (source == null || width <= 0 || height <= 0) return source
        val scale = minOf(width / source.width.toFloat(), height / source.height.toFloat())
        return Bitmap.createScaledBitmap(source, maxOf(1, Math.round(source.width * scale)),
            maxOf(1, Math.round(source.height * scale)), true)
    }

    /** Writes PNG for a .png path and JPEG otherwise; false when the file can't be written. */
    @JvmStatic
    fun saveBitmap(bitmap: Bitmap, path: String): Boolean = try {
        File(path).parentFile?.mkdirs()
        val format = if (path.endsWith(".png", true)) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG
        FileOutputStream(path).use { bitmap.compress(format, 95, it) }
    } catch (e: java.io.IOException) {
        false
    }

    @JvmStatic
    fun recycleBitmap(bitmap: Bitmap?) {
        if (bitmap != null && !bitmap.isRecycled) bitmap.recycle()
    }
}
