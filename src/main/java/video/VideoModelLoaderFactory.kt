/*
 * Decodes through VideoBitmapDecoder.frameOf, so the frame comes back paired with the model that
 * asked for it.
 */
package video

import com.bumptech.glide.load.Options
import com.bumptech.glide.load.ResourceDecoder
import com.bumptech.glide.load.engine.Resource
import com.bumptech.glide.load.resource.SimpleResource
import java.io.File

/** Decodes the frame a [VideoModel] names to a [VideoFrame]. */
class VideoModelLoaderFactory : ResourceDecoder<VideoModel, VideoFrame> {
    override fun handles(source: VideoModel, options: Options): Boolean = File(source.path).isFile

    /**
     * When the file gives no frame, this returns null rather than an empty resource.
     */
    override fun decode(source: VideoModel, width: Int, height: Int, options: Options): Resource<VideoFrame>? =
        VideoBitmapDecoder.frameOf(source)?.let { SimpleResource(VideoFrame(source, it)) }
}
