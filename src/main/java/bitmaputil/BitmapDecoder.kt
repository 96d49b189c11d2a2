package bitmaputil

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever

/**
 * Decodes a template layer's picture: an image file, or the frame of a video layer at a time.
 */
object BitmapDecoder {
    @JvmStatic
    fun loadBitmap(context: Context, path: String?): Bitmap? = SizedBitmapLoader.load(context, path, true)

    /** The frame at timeMs of a video file (an image file is decoded as it is). */
    @JvmStatic
    fun loadFrameBitmap(context: Context, path: String, timeMs: Long): Bitmap? {
        if (com.lanrovo.videobase.util.isImageSuffix(path)) return loadBitmap(context, path)
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(path)
            retriever.getFrameAtTime(timeMs * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
        } catch (e: Exception) {
            null
        } finally {
            retriever.release()
        }
    }
}
