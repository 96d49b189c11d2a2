// Stand-in for the codec SDK's transcoder (com.cydelor.codecsdk.GxMediaTranscoder). It does not
// re-encode: an audio-only source is cut to the first clip range by byte position (MP3 and ADTS
// frames resync, so the cut plays), anything else is copied whole. The work runs on a worker
// thread; the listener hears its events on the main thread.
package com.cydelor.codecsdk

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Range
import com.cydelor.codecsdk.bean.GxMediaTrack
import com.cydelor.codecsdk.bean.GxWatermark
import com.cydelor.codecsdk.util.GxMediaUtil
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
        /** The part of the frame to keep (0..1); the stand-in copies whole frames. */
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
