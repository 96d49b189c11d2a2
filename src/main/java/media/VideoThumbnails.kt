package media

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Point
import android.media.MediaMetadataRetriever
import com.cydelor.common.utils.AppContextHolder
import com.melnetor.gallery.data.VideoInfo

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

    /** A video's frame size (as stored), rotation (degrees) and length (ms); all 0 when unreadable. */
    data class Info(val width: Int, val height: Int, val rotation: Int, val duration: Long)

    @JvmStatic
    fun getVideoInfo(context: Context, path: String?): Info {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(path)
            fun read(key: Int) = retriever.extractMetadata(key)?.toLongOrNull() ?: 0L
            Info(read(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH).toInt(),
                read(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT).toInt(),
                read(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION).toInt(),
                read(MediaMetadataRetriever.METADATA_KEY_DURATION))
        } catch (e: Exception) {
            Info(0, 0, 0, 0)
        } finally {
            runCatching { retriever.release() }
        }
    }

    /** The size the video shows at: width and height swapped for a quarter turn. */
    @JvmStatic
    fun getVideoSize(info: Info): Point =
        if (info.rotation % 180 != 0) Point(info.height, info.width) else Point(info.width, info.height)

    /** The size a gallery video shows at, read from its file. */
    @JvmStatic
    fun getVideoSize(info: VideoInfo): Point = getVideoSize(getVideoInfo(AppContextHolder.getContext(), info._data))

    /** A size whose longer side is at most 1280, in even pixels, with the same shape. */
    @JvmStatic
    fun compressSize(size: Point): Point {
        val longer = maxOf(size.x, size.y)
        if (longer <= 1280) return Point(size)
        val scale = 1280f / longer
        return Point((size.x * scale).toInt() / 2 * 2, (size.y * scale).toInt() / 2 * 2)
    }
}
