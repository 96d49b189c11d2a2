// Stand-in for the codec SDK's transcoder (com.cydelor.codecsdk.GxMediaTranscoder). A video is
// re-encoded: its frames inside the first clip range, read through the platform's retriever, keep
// the crop's part of the frame at the output track's size and are written as JPEG frames of an MP4
// (slidecontrol.Mp4JpegWriter, as the slide export writes). Audio is not re-encoded: an audio-only
// source is cut to the range by byte position (MP3 and ADTS frames resync, so the cut plays),
// anything else is copied whole. The work runs on a worker thread; the listener hears its events on
// the main thread.
package com.cydelor.codecsdk

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.media.MediaMetadataRetriever
import android.os.Handler
import android.os.Looper
import android.util.Range
import com.cydelor.codecsdk.bean.GxMediaTrack
import com.cydelor.codecsdk.bean.GxWatermark
import com.cydelor.codecsdk.util.GxMediaUtil
import slidecontrol.Mp4JpegWriter
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.RandomAccessFile

class GxMediaTranscoder(private val context: Context, private val config: Config) {

    class Config {
        var useSrcTrack = false
        var clip: Array<Range<Long>>? = null
        var srcPath: String? = null
        var dstPath: String? = null
        var videoTrack: GxMediaTrack? = null
        var watermark: GxWatermark? = null
        /** The part of the frame to keep (0..1). */
        var crop: android.graphics.RectF? = null
    }

    interface TranscodeListener {
        fun onStart(transcoder: GxMediaTranscoder)
        fun onProgress(transcoder: GxMediaTranscoder, progress: Float)
        fun onFinish(transcoder: GxMediaTranscoder)
        fun onCancel(transcoder: GxMediaTranscoder)
        fun onError(transcoder: GxMediaTranscoder, error: Int, message: String)
    }

    private var listener: TranscodeListener? = null
    private val main = Handler(Looper.getMainLooper())

    private fun post(event: (TranscodeListener) -> Unit) {
        main.post { listener?.let(event) }
    }
    @Volatile private var cancelled = false
    private val pauseLock = Object()
    @Volatile private var paused = false

    fun setTranscodeListener(l: TranscodeListener?) { listener = l }
    fun setListener(l: TranscodeListener?) { listener = l }

    fun start() {
        Thread({ run() }, "GxMediaTranscoder").start()
    }

    private fun run() {
        post { it.onStart(this) }
        try {
            val src = File(config.srcPath ?: throw IllegalArgumentException("no source"))
            val dst = File(config.dstPath ?: throw IllegalArgumentException("no destination"))
            dst.parentFile?.mkdirs()
            val track = GxMediaUtil.getMediaTrack(src.path)
            val range = config.clip?.firstOrNull()
            if (track != null && track.getWidth() > 0) return video(src, dst, track, range)
            var from = 0L
            var to = src.length()
            if (range != null && track != null && track.getWidth() == 0 && track.duration > 0) {
                from = src.length() * range.lower.coerceIn(0, track.duration) / track.duration
                to = src.length() * range.upper.coerceIn(0, track.duration) / track.duration
            }
            RandomAccessFile(src, "r").use { input ->
                dst.outputStream().use { out ->
                    input.seek(from)
                    val buf = ByteArray(64 * 1024)
                    var left = to - from
                    while (left > 0) {
                        synchronized(pauseLock) { while (paused && !cancelled) pauseLock.wait() }
                        if (cancelled) break
                        val n = input.read(buf, 0, minOf(buf.size.toLong(), left).toInt())
                        if (n < 0) break
                        out.write(buf, 0, n)
                        left -= n
                        val progress = 1f - left.toFloat() / maxOf(1L, to - from)
                        post { it.onProgress(this, progress) }
                    }
                }
            }
            if (cancelled) {
                dst.delete()
                post { it.onCancel(this) }
            } else {
                post { it.onFinish(this) }
            }
        } catch (e: Exception) {
            post { it.onError(this, -1, e.message ?: "transcode failed") }
        }
    }

    /** The source's frames inside [range], of the crop's area, at the output track's size, as JPEG frames of an MP4 at [dst]. */
    private fun video(src: File, dst: File, track: GxMediaTrack, range: Range<Long>?) {
        val out = config.videoTrack
        // the encoder works on even sizes
        val w = maxOf(2, (out?.getWidth()?.takeIf { it > 0 } ?: track.getWidth()) and 1.inv())
        val h = maxOf(2, (out?.getHeight()?.takeIf { it > 0 } ?: track.getHeight()) and 1.inv())
        val fps = out?.getFrameRate()?.takeIf { it > 0 } ?: 25
        val from = range?.lower?.coerceIn(0, track.duration) ?: 0L
        val to = range?.upper?.coerceIn(from, track.duration) ?: track.duration
        val c = config.crop ?: RectF(0f, 0f, 1f, 1f)
        val writer = Mp4JpegWriter(File(dst.path + ".tmp"), w, h, fps)
        val retriever = MediaMetadataRetriever()
        val frame = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val jpeg = ByteArrayOutputStream()
        var written = 0
        try {
            retriever.setDataSource(src.path)
            for (time in from until to step 1000L / fps) {
                synchronized(pauseLock) { while (paused && !cancelled) pauseLock.wait() }
                if (cancelled) break
                val source = retriever.getFrameAtTime(time * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC) ?: continue
                val area = Rect((c.left * source.width).toInt(), (c.top * source.height).toInt(), (c.right * source.width).toInt(), (c.bottom * source.height).toInt())
                Canvas(frame).drawBitmap(source, area, Rect(0, 0, w, h), Paint(Paint.FILTER_BITMAP_FLAG))
                jpeg.reset()
                frame.compress(Bitmap.CompressFormat.JPEG, 90, jpeg)
                writer.addFrame(jpeg.toByteArray())
                written++
                val progress = minOf(1f, (time - from + 1000f / fps) / (to - from))
                post { it.onProgress(this, progress) }
            }
        } catch (e: Exception) {
            writer.abort()
            throw e
        } finally {
            runCatching { retriever.release() }
        }
        when {
            cancelled -> { writer.abort(); dst.delete(); post { it.onCancel(this) } }
            written == 0 -> { writer.abort(); throw IllegalStateException("no video frames in ${src.path}") }
            else -> { writer.finish(dst); post { it.onFinish(this) } }
        }
    }

    fun cancel() {
        cancelled = true
        resume()
    }

    fun pause() { paused = true }

    fun resume() {
        synchronized(pauseLock) {
            paused = false
            pauseLock.notifyAll()
        }
    }

    fun release() { listener = null }
}
