/*
 * Lets Glide decode a File source with the path-based file decoder, so a File and its path give
 * the same drawable.
 */
package video

import com.bumptech.glide.load.Options
import com.bumptech.glide.load.ResourceDecoder
import com.bumptech.glide.load.engine.Resource
import video.decode.VideoFileDecoder
import java.io.File

/** Decodes a local video file to its playing drawable through the file decoder. */
class FileVideoLoaderFactory(private val decoder: VideoFileDecoder) : ResourceDecoder<File, VideoData> {
    /**
     * A directory or a missing file is refused before the decoder is asked.
     */
    override fun handles(source: File, options: Options): Boolean =
        source.isFile && decoder.handles(source.path, options)

    @Suppress("UNCHECKED_CAST")
    override fun decode(source: File, width: Int, height: Int, options: Options): Resource<VideoData>? =
        decoder.decode(source.path, width, height, options) as Resource<VideoData>?
}
