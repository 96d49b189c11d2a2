package com.cydelor.base.rcycleply.video

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.bumptech.glide.load.Transformation
import com.bumptech.glide.request.transition.Transition
import router.TaskCacheManager
import video.decode.Clearable
import video.decode.FrameSource

/**
 * Plays a short video as a drawable: shows the first frame, and while started asks its frame
 * source for the next frame once the current one has shown for its frame time.
 */
open class ShortVideoDrawable(
    context: Context,
    private val source: FrameSource,
    private val transformation: Transformation<Bitmap>,
    private val width: Int,
    private val height: Int,
    firstFrame: Bitmap?,
) : Drawable(), Animatable {
    private val paint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val mainHandler = Handler(Looper.getMainLooper())
    private var frame: Bitmap? = firstFrame
    private var running = false
    private var requesting = false
    private var released = false
    private val nextFrame = Runnable { requestNextFrame() }

    /** Whether a frame is there to show. */
    fun isLoaded(): Boolean = frame != null && !released

    /** Whether a new load should take this drawable's place: once it has nothing to show. */
    fun shouldLoad(): Boolean = !isLoaded()

    /** The bytes its frames take. */
    fun getSize(): Int = width * height * 4

    override fun start() {
        if (running || released) return
        running = true
        if (!requesting) mainHandler.postDelayed(nextFrame, source.frameTime.toLong())
    }

    override fun stop() {
        running = false
        mainHandler.removeCallbacks(nextFrame)
    }

    override fun isRunning(): Boolean = running

    private fun requestNextFrame() {
        if (!running || released) return
        requesting = true
        source.advanceFrame()
        val shownAt = SystemClock.uptimeMillis()
        source.requestFrame(object : TaskCacheManager.ResourceCallback(mainHandler, source.frameIndex, shownAt) {
            override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                mainHandler.post {
                    requesting = false
                    if (released) return@post
                    frame = resource
                    invalidateSelf()
                    if (running) {
                        val wait = source.frameTime - (SystemClock.uptimeMillis() - shownAt)
                        mainHandler.postDelayed(nextFrame, wait.coerceAtLeast(0L))
                    }
                }
            }
        })
    }

    /** Stops the video for good and lets its decoder go. */
    fun release() {
        released = true
        stop()
        (source as? Clearable)?.clear()
        frame = null
    }

    override fun draw(canvas: Canvas) {
        val bitmap = frame ?: return
        if (bitmap.isRecycled) return
        canvas.drawBitmap(bitmap, null, bounds, paint)
    }

    override fun getIntrinsicWidth(): Int = width

    override fun getIntrinsicHeight(): Int = height

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
