/*
 * Shrinks large images on disk so that neither side is above a maximum length, writes the result
 * as a new file and returns that file's path. compressImage reads the bounds and MIME subtype
 * through bounds-only decodes. It then gets a sample factor and target size from computeScale,
 * decodes and rotates by the EXIF angle, rescales, and writes to a file from createOutputFile.
 * Output paths are kept in pathCache under the source path and maxSize, so a repeat call reuses
 * the file while it still exists. getMaxSize picks maxSize from the screen width and an image
 * count.
 */
package com.cydelor.base.other

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.Rect
import android.text.TextUtils
import androidx.collection.LruCache
import androidx.exifinterface.media.ExifInterface
import category.CategoryUtils
import com.cydelor.common.utils.Logger2
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger

object BitmapCompressTool {

    /**
     * The width is read once from the system display metrics; the JvmName keeps this getter from
     * clashing on the JVM with the getScreenWidth method.
     */
    @get:JvmName("screenWidthValue")
    private val screenWidth by lazy { Resources.getSystem().displayMetrics.widthPixels }
    /**
     * Maps "path_maxSize" keys to output paths and holds at most 1000 entries, dropping the least
     * recently used.
     */
    private val pathCache = LruCache<String, String>(1000)
    /**
     * Appended to file names so that two outputs created in the same millisecond get different
     * names.
     */
    private val fileSeq = AtomicInteger()

    /**
     * Scales the longer side down to maxSize and the other side in proportion, with the sample
     * size as the whole-number ratio. Example: 4000 wide by 3000 high with maxSize 1200 gives
     * sample size 3, width 1200 and height 900. If the longer side is under maxSize, the sample
     * size stays 1.
     */
    private fun computeScale(srcHeight: Float, srcWidth: Float, maxSize: Int): Triple<Int, Int, Int> {
        var inSampleSize = 1
        var outWidth = srcHeight.toInt()
        var outHeight = srcWidth.toInt()
        var maxSizeFloat = maxSize.toFloat()
        if (srcHeight >= srcWidth) {
            if (srcHeight >= maxSizeFloat) {
                inSampleSize = (srcHeight / maxSizeFloat).toInt()
                outHeight = maxSize
                outWidth = (maxSizeFloat / srcHeight * srcWidth).toInt()
            }
        } else {
            if (srcWidth >= maxSizeFloat) {
                inSampleSize = (srcWidth / maxSizeFloat).toInt()
                outWidth = maxSize
                outHeight = (maxSizeFloat / srcWidth * srcHeight).toInt()
            }
        }
        return Triple(inSampleSize, outWidth, outHeight)
    }

    /**
     * Creates the output directory when it is missing; the name is the current millisecond time,
     * an underscore, the sequence number and the suffix.
     */
    private fun createOutputFile(suffix: String = ".jpg"): File {
        val dir = File(CategoryUtils.OutputDir.path)
        if (!dir.exists()) {
            dir.mkdirs()
        }
        val fname = System.currentTimeMillis().toString() + "_" + fileSeq.incrementAndGet() + suffix
        return File(dir, fname)
    }

    private fun getScreenWidth(): Int {
        return screenWidth
    }

    /**
     * Maps the EXIF orientation to clockwise degrees; mirrored or normal orientations and read
     * failures give 0.
     */
    private fun getExifRotation(path: String): Int {
        var ret = 0
        try {
            val orientation = ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
            ret = when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_180 -> 180
                ExifInterface.ORIENTATION_ROTATE_90 -> 90
                ExifInterface.ORIENTATION_ROTATE_270 -> 270
                else -> 0
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return ret
    }

    /**
     * Filtering is on; callers compare identity with src before recycling, so src is freed only
     * when a new bitmap came back.
     */
    private fun rotateBitmap(src: Bitmap, degree: Int): Bitmap {
        val matrix = Matrix().apply {
            postRotate(degree.toFloat())
        }
        val result = Bitmap.createBitmap(src, 0, 0, src.width, src.height, matrix, true)
        return result
    }

    /**
     * 同步压缩接口，请开发者在新的线程中进行调用
     */
    fun compressImage(imagePath: String?, compressFormat: Bitmap.CompressFormat, quality: Int, maxSize: Int, skipGif: Boolean): String? {
        val TAG = "BitmapCompress"
        // Null input gives null. Skipped GIFs, images already within maxSize, decode failures and
        // write failures give back imagePath unchanged; otherwise the path of a new file is
        // returned.
        if (imagePath == null) {
            return null
        }

        val mimeType = getMimeSubtype(imagePath!!)
        if (skipGif && isGif(mimeType)) {
            return imagePath
        }

        val cacheKey = "${imagePath}_$maxSize"
        val cachedResult = pathCache.get(cacheKey)
        if (!TextUtils.isEmpty(cachedResult)) {
            Logger2.debug(TAG, "$imagePath --> get cache result: " + pathCache.get(cacheKey))
            // A cached path is used only while its file still exists; otherwise the image is
            // processed again and the entry is replaced below.
            if (!TextUtils.isEmpty(pathCache.get(cacheKey)) && File(pathCache.get(cacheKey)).exists()) {
                return pathCache.get(cacheKey)
            }
        }

        var outBitmap: Bitmap? = null
        val originalBounds = getImageBounds(imagePath!!)
        val originalWidth = originalBounds.width().toFloat()
        val originalHeight = originalBounds.height().toFloat()

        // Only images with a side above maxSize are re-encoded, so 1000 by 800 with maxSize 1200
        // comes back as the original path.
        if (originalWidth > maxSize || originalHeight > maxSize) {
            val (inSampleSize, outWidth, outHeight) = computeScale(originalHeight, originalWidth, maxSize)

            val options = BitmapFactory.Options().apply {
                // inSampleSize gives only a coarse reduction while decoding; the exact target size
                // comes from createScaledBitmap below.
                this.inSampleSize = inSampleSize
                inJustDecodeBounds = false
                inPreferredConfig = Bitmap.Config.ARGB_8888
            }

            outBitmap = BitmapFactory.decodeFile(imagePath, options)
            Logger2.debug(TAG, "$imagePath :: originalWidth = $originalWidth, originalHeight = $originalHeight, mimeType = $mimeType")

            // Rotation happens before scaling, so after a 90 or 270 degree turn the bitmap's sides
            // are already swapped.
            val degree = getExifRotation(imagePath!!)
            if (degree != 0 && outBitmap != null) {
                val rotated = rotateBitmap(outBitmap, degree)
                if (rotated !== outBitmap) {
                    outBitmap.recycle()
                }
                outBitmap = rotated
            }

            if (outBitmap == null) {
                return imagePath
            } else {
                // degree / 90 % 2 is 1 for 90 and 270, so the target sides are swapped: the 4000
                // by 3000 example rotated by 90 is scaled to 900 wide by 1200 high.
                if (degree / 90 % 2 == 1) {
                    // 90、270 度需要交换宽高
                    val newBitmap = Bitmap.createScaledBitmap(outBitmap, outHeight, outWidth, true)
                    if (newBitmap !== outBitmap) {
                        outBitmap.recycle()
                        outBitmap = newBitmap
                    }
                } else {
                    val newBitmap = Bitmap.createScaledBitmap(outBitmap, outWidth, outHeight, true)
                    if (newBitmap !== outBitmap) {
                        outBitmap.recycle()
                        outBitmap = newBitmap
                    }
                }
            }
        } else {
            return imagePath
        }

        val outputFile = createOutputFile()
        try {
            // The stream is closed before the result is checked, and a false from compress becomes
            // an IOException, so both failures share the fallback to imagePath.
            val outputStream = BufferedOutputStream(FileOutputStream(outputFile), 4096)
            val written = outBitmap?.compress(compressFormat, quality, outputStream) == true
            outputStream.close()
            if (!written) {
                throw IOException("compress returned false")
            }
        } catch (e: IOException) {
            e.printStackTrace()
            Logger2.debug(TAG, "$imagePath :: error, return origin path: " + e.message)
            outBitmap?.recycle()
            return imagePath
        }

        // Only successful writes are cached; the bitmap is recycled only after its size has been
        // logged.
        pathCache.put(cacheKey, outputFile.absolutePath)
        Logger2.debug(TAG, "$imagePath :: get new result = ${pathCache.get(cacheKey)}, width = ${outBitmap?.width}, height = ${outBitmap?.height} , mimeType = jpg")
        outBitmap?.recycle()
        return outputFile.absolutePath
    }

    fun getImageBounds(imagePath: String): Rect {
        var options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        options.inSampleSize = 1
        BitmapFactory.decodeFile(imagePath, options)
        return Rect(0, 0, options.outWidth, options.outHeight)
    }

    /**
     * Example: width 1080 gives 1200 and 720 gives 900. Width 600 gives 600 for 8 or more images,
     * 640 for 4 to 7 and 900 otherwise. Below 540, 4 or more images give the larger of 480 and the
     * width, and fewer give 480.
     */
    fun getMaxSize(count: Int = 1): Int {
        Logger2.debug("getMaxSize", "count:$count")
        if (getScreenWidth() > 720) {
            return 1200
        } else if (getScreenWidth() == 720) {
            return 900
        } else if (getScreenWidth() in 540 until 720) {
            if (count >= 8) {
                return 480.coerceAtLeast(getScreenWidth())
            } else if (count >= 4) {
                return 640
            }
            return 900
        } else {
            return if (count >= 4) 480.coerceAtLeast(getScreenWidth()) else 480
        }
    }

    /**
     * Returns the part after the last slash of the decoder's MIME type, such as "jpeg" for
     * image/jpeg, or an empty string for empty input or a file it cannot decode.
     */
    fun getMimeSubtype(filePath: String?): String {
        if (TextUtils.isEmpty(filePath)) {
            return ""
        }
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        BitmapFactory.decodeFile(filePath, options)
        val outMimeType = options.outMimeType
        var ret = ""
        if (!TextUtils.isEmpty(outMimeType)) {
            ret = outMimeType.substringAfterLast("/")
        }
        return ret
    }

    /**
     * Matches any subtype that contains gif, ignoring case.
     */
    fun isGif(mimeType: String): Boolean {
        return !TextUtils.isEmpty(mimeType)
                && mimeType.lowercase(Locale.US).contains("gif")
    }
}
