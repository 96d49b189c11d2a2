package stream

import com.bumptech.glide.Glide
import com.bumptech.glide.load.Options
import com.bumptech.glide.load.ResourceDecoder
import com.bumptech.glide.load.engine.Resource
import com.cydelor.common.utils.AppContextHolder
import video.VideoData
import video.decode.VideoFileDecoder
import java.io.File
import java.io.InputStream
import java.security.MessageDigest

/**
 * Decodes a downloaded short video (an MP4 stream) to its playing drawable: the stream is kept in
 * the cache folder and decoded from there by the file decoder.
 */
class InputStreamVideoDecoder : ResourceDecoder<InputStream, VideoData> {
    override fun handles(source: InputStream, options: Options): Boolean {
        // An MP4 file starts with its "ftyp" box: 4 bytes of size, then the type.
        val head = ByteArray(8)
        var read = 0
        while (read < head.size) {
            val n = source.read(head, read, head.size - read)
            if (n < 0) break
            read += n
        }
        return read == head.size && String(head, 4, 4, Charsets.US_ASCII) == "ftyp"
    }

    @Suppress("UNCHECKED_CAST")
    override fun decode(source: InputStream, width: Int, height: Int, options: Options): Resource<VideoData>? {
        // The app's context; none (an app that did not start) decodes nothing.
        val context = runCatching { AppContextHolder.getContext() }.getOrNull() ?: return null
        val bytes = source.readBytes()
        val name = MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02x".format(it) }
        val file = File(File(context.cacheDir, "short_video").apply { mkdirs() }, "$name.mp4")
        if (!file.exists()) {
            val tmp = File.createTempFile(name, ".tmp", file.parentFile)
            tmp.writeBytes(bytes)
            if (!tmp.renameTo(file)) tmp.delete()
        }
        return VideoFileDecoder(context, Glide.get(context)).decode(file.path, width, height, options) as Resource<VideoData>?
    }
}
