/*
 * Compresses an image on the IO dispatcher into a new file under the cache dir's compressor
 * folder, set up through a Compression block. It first reads only the bounds to pick a
 * power-of-two sample size and decodes once at that size. It then writes the bitmap again and
 * again, lowering quality in steps of ten, until the size limit is met. If decoding fails, the
 * source file itself is returned.
 */
package com.cydelor.ai.compressor

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Shrinks an image file before upload: decodes it at most at [Compression.resolution], writes it
 * in [Compression.format] at [Compression.quality] into the cache dir, and lowers the quality
 * until the file fits [Compression.size] bytes. The source file is never changed.
 */
object Compressor {
    /**
     * Options set by the block, whose many setter names all forward to resolution, size or format.
     * A maxSize of 0 means no size limit, so there is a single write at the starting quality.
     */
    class Compression {
        var width = 1280
        var height = 1280
        @JvmField var format: Bitmap.CompressFormat = Bitmap.CompressFormat.JPEG
        var quality = 90
        @JvmField var maxSize = 0L

        fun resolution(width: Int, height: Int) {
            this.width = width
            this.height = height
        }

        fun format(format: Bitmap.CompressFormat) {
            this.format = format
        }

        fun quality(quality: Int) {
            this.quality = quality
        }

        fun size(maxFileSize: Long) {
            this.maxSize = maxFileSize
        }

        fun resize(width: Int, height: Int) = resolution(width, height)

        fun maxFileSize(maxFileSize: Long) = size(maxFileSize)

        fun maxSize(maxFileSize: Long) = size(maxFileSize)

        fun setSize(width: Int, height: Int) = resolution(width, height)

        fun size(width: Int, height: Int) = resolution(width, height)

        fun setResolution(width: Int, height: Int) = resolution(width, height)

        fun setSizeLimit(maxFileSize: Long) = size(maxFileSize)

        fun setMaxSize(width: Int, height: Int) = resolution(width, height)

        fun setMaxFileSize(maxFileSize: Long) = size(maxFileSize)

        fun setFormat(format: Bitmap.CompressFormat) = format(format)

        fun setMaxSize(maxFileSize: Long) = size(maxFileSize)

        fun limitSize(maxFileSize: Long) = size(maxFileSize)
    }

    suspend fun compress(context: Context, imageFile: File, block: Compression.() -> Unit = {}): File =
        withContext(Dispatchers.IO) {
            val c = Compression().apply(block)
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(imageFile.absolutePath, bounds)
            var sample = 1
            // Doubles the sample while halving again still keeps both sides at or above the
            // target. A 4000x3000 image at 1280x1280 stops at sample 2 and decodes to 2000x1500.
            // If the bounds read fails, the sizes are negative and sample stays 1.
            while (bounds.outWidth / (sample * 2) >= c.width && bounds.outHeight / (sample * 2) >= c.height) {
                sample *= 2
            }
            val bitmap = BitmapFactory.decodeFile(
                imageFile.absolutePath,
                BitmapFactory.Options().apply { inSampleSize = sample }
            ) ?: return@withContext imageFile
            val ext = when (c.format) {
                Bitmap.CompressFormat.PNG -> "png"
                Bitmap.CompressFormat.JPEG -> "jpg"
                else -> "webp"
            }
            val dir = File(context.cacheDir, "compressor").apply { mkdirs() }
            // The nano time suffix keeps repeated compressions of the same file from overwriting
            // each other.
            val out = File(dir, imageFile.nameWithoutExtension + "_" + System.nanoTime() + "." + ext)
            var quality = c.quality
            // From quality 90 it writes at 90, 80 and so on, down to 10 at most. Each pass
            // overwrites the same file, and the loop ends once the file fits or quality would drop
            // below 10.
            do {
                FileOutputStream(out).use { bitmap.compress(c.format, quality, it) }
                quality -= 10
            } while (c.maxSize > 0 && out.length() > c.maxSize && quality >= 10)
            bitmap.recycle()
            out
        }
}
