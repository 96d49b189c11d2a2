package videoframe

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import bitmaputil.SizedBitmapLoader
import com.lanrovo.videobase.util.isImageSuffix
import java.io.File

/**
 * Turns a video layer's source into a picture the image edits can take: its first frame, at most
 * maxSize pixels on its longer side, saved beside the app's cache.
 */
object VideoFrameUtil {
    /** The path of an image of the source: the source itself for an image, else its first frame. */
    @JvmStatic
    fun resolveImagePath(context: Context, path: String, maxSize: Int): String {
        if (isImageSuffix(path)) return path
        val out = File(context.cacheDir, "frame_${path.hashCode()}_$maxSize.jpg")
        if (out.exists()) return out.absolutePath
        val retriever = MediaMetadataRetriever()
        val frame: Bitmap? = try {
            retriever.setDataSource(path)
            retriever.getFrameAtTime(0)
        } catch (e: Exception) {
            null
        } finally {
            retriever.release()
        }
        frame ?: return path
        val scale = minOf(1f, maxSize.toFloat() / maxOf(frame.width, frame.height))
        val scaled = SizedBitmapLoader.scaleBitmap(frame, maxOf(1, (frame.width * scale).toInt()), maxOf(1, (frame.height * scale).toInt()))
        return if (SizedBitmapLoader.saveBitmap(scaled, out.absolutePath)) out.absolutePath else path
    }

    @JvmStatic
    fun extractFramePath(context: Context, path: String, maxSize: Int): String = resolveImagePath(context, path, maxSize)
}
