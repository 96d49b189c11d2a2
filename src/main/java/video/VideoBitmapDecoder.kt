package video

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import com.bumptech.glide.load.Options
import com.bumptech.glide.load.ResourceDecoder
import com.bumptech.glide.load.engine.Resource
import com.bumptech.glide.load.resource.SimpleResource
import java.io.File

/** Decodes the frame a [VideoModel] names, at its time, to a bitmap. */
class VideoBitmapDecoder : ResourceDecoder<VideoModel, Bitmap> {
    override fun handles(source: VideoModel, options: Options): Boolean = File(source.path).isFile

    override fun decode(source: VideoModel, width: Int, height: Int, options: Options): Resource<Bitmap>? =
        frameOf(source)?.let { SimpleResource(it) }

    companion object {
        /** The frame nearest to the model's time, or null when the file gives none. */
        fun frameOf(model: VideoModel): Bitmap? {
            val retriever = MediaMetadataRetriever()
            return try {
                retriever.setDataSource(model.path)
                retriever.getFrameAtTime(model.timeMs * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
            } catch (e: Exception) {
                null
            } finally {
                runCatching { retriever.release() }
            }
        }
    }
}
