package media

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever

/**
 * Thumbnails of video files.
 */
object VideoThumbnails {
    /** The first frame of the video, or null when it can't be read. */
    @JvmStatic
    fun getVideoThumbnail(context: Context, path: String): Bitmap? {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(path)
            retriever.getFrameAtTime(0)
        } catch (e: Exception) {
            null
        } finally {
            runCatching { retriever.release() }
        }
    }

    /** The first frame, scaled down so that its longer side is at most the dimension [sizeRes]. */
    @JvmStatic
    fun getVideoThumbnail(context: Context, path: String, sizeRes: Int): Bitmap? {
        val frame = getVideoThumbnail(context, path) ?: return null
        val max = context.resources.getDimensionPixelSize(sizeRes)
        val longer = maxOf(frame.width, frame.height)
        if (max <= 0 || longer <= max) return frame
        val scale = max.toFloat() / longer
        return Bitmap.createScaledBitmap(frame, (frame.width * scale).toInt().coerceAtLeast(1),
            (frame.height * scale).toInt().coerceAtLeast(1), true)
    }
}
