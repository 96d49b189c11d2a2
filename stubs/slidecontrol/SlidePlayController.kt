// Stand-in for the slide player SDK's preview controller (slidecontrol.SlidePlayController): a
// main-thread clock that advances the slide, asks its view to draw each frame and reports progress.
package slidecontrol

import android.graphics.Bitmap
import android.graphics.Point
import android.graphics.RectF
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.cydelor.slideplayersdk.bean.SPFontInfo
import com.cydelor.slideplayersdk.bean.SlideInfo
import com.cydelor.slideplayersdk.param.SPResParam
import slidelayer.LayerIdRequest
import slideparam.WatermarkParam
import slideview.SlidePreviewView
import kotlin.concurrent.thread

class SlidePlayController internal constructor(private val view: SlidePreviewView) {
    internal val timeline = SlideTimeline()
    private val config = SlideConfig()
    private val handler = Handler(Looper.getMainLooper())
    private var status = STATUS_IDLE
    private var position = 0L
    private var lastTick = 0L
    private var seeking = false
    private val fonts = ArrayList<SPFontInfo>()
    private var viewSize = Point()
    private var preparing = false

    private val tick = object : Runnable {
        override fun run() {
            if (status != STATUS_PLAYING) return
            val now = SystemClock.uptimeMillis()
            if (!seeking) position += now - lastTick
            lastTick = now
            val duration = timeline.duration()
            if (position >= duration) {
                if (config.loop) position %= duration else {
                    position = duration
                    drawAt(position)
                    status = STATUS_STOPPED
                    view.listener?.onSlideStop(view)
                    return
                }
            }
            drawAt(position)
            view.listener?.onSlidePlayProgress(view, position)
            handler.postDelayed(this, FRAME_MS)
        }
    }

    fun getConfig(): SlideConfig = config
    fun getStatus(): Int = status
    fun getSlideInfo(): SlideInfo? = if (timeline.loaded) timeline.info() else null
    fun isSeeking(): Boolean = seeking

    internal fun load(resPath: String, fileName: String, audio: Boolean) {
        config.audioEnabled = audio
        timeline.load(resPath, fileName, audio)
        // a play asked for while the slide loads (off the main thread, with video slots) goes on
        if (status != STATUS_PLAYING) status = STATUS_READY
        view.listener?.onSlideLoadResReady(view)
        view.listener?.onSlideReady(view)
        drawAt(0)
        if (config.autoPlay) play()
    }

    private fun drawAt(time: Long) {
        preparing = true
        try { view.listener?.glOnSlidePrepareRender(view, time) } finally { preparing = false }
        val size = config.getTargetResolution()
        view.showFrame(timeline.render(time, size.x, size.y))
    }

    fun setViewSize(width: Int, height: Int) { viewSize = Point(width, height) }
    fun setWatermark(param: WatermarkParam) { timeline.watermark = param }
    fun setLayerDrawArea(engineType: Int, rect: RectF) = timeline.setDrawArea(engineType, rect)
    fun setLayerVisible(engineType: Int, visible: Boolean) = timeline.setVisible(engineType, visible)
    /** A resource replaced while a frame is prepared goes into that frame; else a paused preview shows it at once. */
    fun replaceRes(param: SPResParam) {
        timeline.replace(param)
        if (status != STATUS_PLAYING && timeline.loaded && !preparing) drawAt(position)
    }
    fun registerLayerId(request: LayerIdRequest): Int = timeline.register(request.engineType)
    fun registerFont(font: SPFontInfo) { fonts.add(font) }
    fun registerFonts(list: List<SPFontInfo>) { fonts.addAll(list) }

    fun prepare(time: Long) {
        position = time
        if (timeline.loaded) drawAt(position)
    }

    fun play() {
        position = 0
        start()
        view.listener?.onSlidePlay(view)
    }

    fun resume() {
        if (!timeline.loaded || status == STATUS_PLAYING) return
        start()
        view.listener?.onSlideResume(view)
    }

    private fun start() {
        status = STATUS_PLAYING
        lastTick = SystemClock.uptimeMillis()
        handler.removeCallbacks(tick)
        handler.post(tick)
    }

    fun pause() {
        if (status != STATUS_PLAYING) return
        handler.removeCallbacks(tick)
        status = STATUS_PAUSED
        view.listener?.onSlidePause(view)
    }

    fun stop() {
        handler.removeCallbacks(tick)
        status = STATUS_STOPPED
        view.listener?.onSlideStop(view)
    }

    fun holdSeek(holding: Boolean) { seeking = holding }

    /** Seeks to a time in ms, as the app's callers give it (a layer's start, the seek bar's share of the duration). */
    fun seekTo(time: Float) = seekToPosition(time.toLong())

    fun seekToPosition(ms: Long) {
        position = ms.coerceIn(0, timeline.duration())
        if (timeline.loaded) drawAt(position)
    }

    fun getFrameImageAsync(time: Long, callback: (Long, Bitmap?) -> Unit) {
        thread { callback(time, if (timeline.loaded) timeline.render(time) else null) }
    }

    fun destroy() {
        handler.removeCallbacks(tick)
        status = STATUS_IDLE
    }

    companion object {
        const val STATUS_IDLE = -1
        const val STATUS_READY = 0
        const val STATUS_PLAYING = 100
        const val STATUS_PAUSED = 200
        const val STATUS_STOPPED = 300
        private const val FRAME_MS = 40L
    }
}
