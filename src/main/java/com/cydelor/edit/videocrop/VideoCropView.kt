package com.cydelor.edit.videocrop

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.FrameLayout
import android.widget.VideoView

/**
 * The video under the crop frame. The video covers the frame; dragging moves it, so the part in
 * the frame changes. The clip area is that part, as fractions of the video (0..1); the clip
 * padding is the area's left/top. The clip (start, length in ms) loops in the preview.
 */
class VideoCropView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs), VideoOverlayCallback, VideoClipStateListener, VideoClipRangeListener,
    VideoClipPlayListener {

    private val video = VideoView(context)
    private val handler = Handler(Looper.getMainLooper())
    private var statusListener: VideoStatusListener? = null
    private var videoWidth = 0
    private var videoHeight = 0
    private var frame: Rect? = null
    private var clipStart = 0L
    private var clipDuration = 0L
    private val area = RectF(0f, 0f, 1f, 1f)
    private var initialStart = 0L
    private val initialArea = RectF(0f, 0f, 1f, 1f)
    private var lastX = 0f
    private var lastY = 0f
    private var paused = false

    private val tick = object : Runnable {
        override fun run() {
            val position = video.currentPosition.toLong()
            statusListener?.onVideoProgress(position)
            if (clipDuration > 0 && position >= clipStart + clipDuration) video.seekTo(clipStart.toInt())
            handler.postDelayed(this, 50)
        }
    }

    init {
        addView(video, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun setVideoSize(width: Int, height: Int) {
        videoWidth = width
        videoHeight = height
        layoutVideo()
    }

    fun setVideoSource(path: String?) {
        if (path.isNullOrEmpty()) return
        video.setVideoPath(path)
        video.setOnPreparedListener { play() }
    }

    fun setClipRange(start: Long, duration: Long) {
        clipStart = start
        initialStart = start
        clipDuration = duration
    }

    /** The area's left/top come from the padding the slot had. */
    fun setClipPadding(padding: PointF) {
        val w = area.width()
        val h = area.height()
        area.set(padding.x, padding.y, padding.x + w, padding.y + h)
        initialArea.set(area)
    }

    fun setClipArea(clip: RectF) {
        // kept for the slot's own area; the frame decides the area's size once it is known
        if (frame == null) {
            area.set(clip)
            initialArea.set(clip)
        }
    }

    fun setVideoStatusListener(listener: VideoStatusListener?) {
        statusListener = listener
    }

    fun hasChanged(): Boolean = clipStart != initialStart || area != initialArea

    fun getClipStart(): Long = clipStart
    fun getClipArea(): RectF = RectF(area)
    fun getThumbnailClipArea(): RectF = RectF(area)
    fun getClipPadding(): PointF = PointF(area.left, area.top)

    fun onSureClicked() {
        stopTicking()
        video.pause()
    }

    fun resetClip() {
        clipStart = initialStart
        area.set(initialArea)
        layoutVideo()
        play()
    }

    fun pause() {
        paused = true
        stopTicking()
        video.pause()
    }

    fun resume() {
        if (!paused) return
        paused = false
        play()
    }

    fun release() {
        stopTicking()
        video.stopPlayback()
    }

    private fun play() {
        video.seekTo(clipStart.toInt())
        video.start()
        stopTicking()
        handler.post(tick)
    }

    private fun stopTicking() = handler.removeCallbacks(tick)

    override fun onCropFrameChanged(frame: Rect) {
        this.frame = frame
        // the area is as large as the frame over the video scaled to cover it
        if (videoWidth > 0 && videoHeight > 0 && !frame.isEmpty) {
            val scale = maxOf(frame.width().toFloat() / videoWidth, frame.height().toFloat() / videoHeight)
            val w = frame.width() / (videoWidth * scale)
            val h = frame.height() / (videoHeight * scale)
            val left = area.left.coerceIn(0f, 1f - w)
            val top = area.top.coerceIn(0f, 1f - h)
            area.set(left, top, left + w, top + h)
            if (initialArea.width() != w || initialArea.height() != h) {
                initialArea.set(area)
            }
        }
        layoutVideo()
    }

    override fun onClipStateChanged(dragging: Boolean) {
        if (dragging) video.pause()
    }

    override fun onClipRangeChanged(startMs: Long) {
        clipStart = startMs
        video.seekTo(startMs.toInt())
    }

    override fun onClipPlay(startMs: Long) {
        clipStart = startMs
        play()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val f = frame ?: return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                lastX = event.x
                lastY = event.y
            }
            MotionEvent.ACTION_MOVE -> {
                // moving the video right shows more of its left: the area moves the other way
                val displayedW = f.width() / area.width()
                val displayedH = f.height() / area.height()
                moveArea(-(event.x - lastX) / displayedW, -(event.y - lastY) / displayedH)
                lastX = event.x
                lastY = event.y
            }
        }
        return true
    }

    /** Moves the area by the given fractions of the video, kept inside the video. */
    fun moveArea(dx: Float, dy: Float) {
        val left = (area.left + dx).coerceIn(0f, 1f - area.width())
        val top = (area.top + dy).coerceIn(0f, 1f - area.height())
        area.offsetTo(left, top)
        layoutVideo()
    }

    /** Places the video so that its area lies under the frame. */
    private fun layoutVideo() {
        val f = frame ?: return
        if (area.width() <= 0f || area.height() <= 0f) return
        val displayedW = (f.width() / area.width()).toInt()
        val displayedH = (f.height() / area.height()).toInt()
        val params = LayoutParams(displayedW, displayedH)
        params.leftMargin = (f.left - area.left * displayedW).toInt()
        params.topMargin = (f.top - area.top * displayedH).toInt()
        video.layoutParams = params
    }
}
