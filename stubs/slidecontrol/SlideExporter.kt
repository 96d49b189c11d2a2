// Stand-in for the slide player SDK's exporter (slidecontrol.SlideExporter): renders the slide's
// frames on a worker thread and writes them, JPEG-coded, into an MP4 file (video only).
package slidecontrol

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Point
import android.graphics.RectF
import android.os.Handler
import android.os.Looper
import com.cydelor.slideplayersdk.bean.SPFontInfo
import com.cydelor.slideplayersdk.bean.SlideInfo
import com.cydelor.slideplayersdk.param.SPResParam
import slidelayer.LayerIdRequest
import slidelistener.SlideExportListener
import slideparam.WatermarkParam
import java.io.ByteArrayOutputStream
import java.io.File

class SlideExporter private constructor(private val context: Context) {
    private val timeline = SlideTimeline()
    private val config = SlideConfig()
    private val main = Handler(Looper.getMainLooper())
    private var listener: SlideExportListener? = null
    private val lock = Object()
    @Volatile private var paused = false
    @Volatile private var cancelled = false
    private var worker: Thread? = null

    fun getConfig(): SlideConfig = config
    fun getSlideInfo(): SlideInfo = timeline.info()
    fun setExportListener(l: SlideExportListener?) { listener = l }
    fun setLogLevel(level: Int) = config.setLogLevel(level)
    fun setWatermark(param: WatermarkParam) { timeline.watermark = param }
    fun setLayerDrawArea(engineType: Int, rect: RectF) = timeline.setDrawArea(engineType, rect)
    fun setLayerVisible(engineType: Int, visible: Boolean) = timeline.setVisible(engineType, visible)
    fun replaceRes(param: SPResParam) = timeline.replace(param)
    fun registerLayerId(request: LayerIdRequest): Int = timeline.register(request.engineType)
    fun registerFont(font: SPFontInfo) {}
    fun registerFonts(list: List<SPFontInfo>) {}

    fun loadRes(resPath: String, fileName: String, audio: Boolean) {
        config.audioEnabled = audio
        listener?.onSlideExportInit(this)
        timeline.load(resPath, fileName, audio)
        listener?.onSlideExportResReady(this)
    }

    fun pause() { paused = true }

    fun resume() {
        synchronized(lock) { paused = false; lock.notifyAll() }
    }

    fun cancel() {
        cancelled = true
        resume()
    }

    fun destroy() {
        cancel()
        worker = null
    }

    /** Starts the export to [path]; the listener hears start, progress and finish (or failure/cancel) on the main thread. */
    fun export(path: String) {
        cancelled = false
        worker = Thread({ run(path) }, "SlideExporter").apply { start() }
    }

    private fun post(block: (SlideExportListener) -> Unit) {
        main.post { listener?.let(block) }
    }

    private fun run(path: String) {
        post { it.onSlideExportStart(this) }
        val size: Point = config.getTargetResolution().takeIf { it.x > 0 && it.y > 0 } ?: Point(timeline.width, timeline.height)
        // the encoder works on even sizes
        val w = size.x and 1.inv()
        val h = size.y and 1.inv()
        val duration = timeline.duration()
        val count = maxOf(1, (duration * FPS / 1000).toInt())
        val out = File(path)
        try {
            out.parentFile?.mkdirs()
            val tmpDir = config.tempDir.takeIf { it.isNotEmpty() }?.let { File(it).apply { mkdirs() } } ?: context.cacheDir
            val writer = Mp4JpegWriter(File(tmpDir, "frames_${System.nanoTime()}.tmp"), w, h, FPS)
            val jpeg = ByteArrayOutputStream()
            for (i in 0 until count) {
                synchronized(lock) { while (paused && !cancelled) lock.wait(50) }
                if (cancelled) {
                    writer.abort()
                    post { it.onSlideExportCancel(this) }
                    return
                }
                val time = i * 1000L / FPS
                listener?.glOnSlideExportPrepareRender(this, time)
                val frame: Bitmap = timeline.render(time, w, h)
                jpeg.reset()
                frame.compress(Bitmap.CompressFormat.JPEG, 90, jpeg)
                frame.recycle()
                writer.addFrame(jpeg.toByteArray())
                val progress = (i + 1).toFloat() / count
                post { it.onSlideExportProgress(this, progress) }
            }
            writer.finish(out)
            post { it.onSlideExportFinish(this, path) }
        } catch (e: Exception) {
            out.delete()
            post {
                it.onSlideExportErrorInfo(this, ERROR_WRITE, e.message)
                it.onSlideExportFailure(this, ERROR_WRITE)
            }
        }
    }

    companion object {
        const val FPS = 25
        const val ERROR_WRITE = -2

        @JvmStatic
        fun create(context: Context): SlideExporter = SlideExporter(context.applicationContext)
    }
}
