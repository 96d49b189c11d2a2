/*
 * Draws a dimmed veil around a crop rectangle and a white border on it. The rectangle comes from
 * the provider for the view's current size, or is the whole view when no provider is set. Each
 * time it is computed again, a copy goes to the callback and the view redraws.
 */
package com.cydelor.edit.videocrop

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View

/**
 * Dims everything outside the crop frame. The frame comes from the page's provider for the
 * overlay's size and is handed to the crop view whenever the size changes.
 */
class VideoCropOverlay @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private var provider: ((Int, Int) -> Rect)? = null
    private var callback: VideoOverlayCallback? = null
    private var frame: Rect? = null
    private val dim = Paint().apply { color = 0x99000000.toInt() }
    private val border = Paint().apply { color = 0xFFFFFFFF.toInt(); style = Paint.Style.STROKE; strokeWidth = 3f }

    fun setVideoCropAreaProvider(provider: (availableWidth: Int, availableHeight: Int) -> Rect) {
        this.provider = provider
        // Recomputes at once only when the view is already laid out; otherwise onSizeChanged does
        // it later.
        if (width > 0 && height > 0) updateFrame(width, height)
    }

    fun setVideoOverlayCallback(callback: VideoOverlayCallback?) {
        this.callback = callback
        // A callback set after the frame exists gets the current frame right away, so it need not
        // be set before layout.
        frame?.let { callback?.onCropFrameChanged(Rect(it)) }
    }

    fun getFrame(): Rect? = frame?.let { Rect(it) }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        updateFrame(w, h)
    }

    private fun updateFrame(w: Int, h: Int) {
        // Without a provider the frame is the whole view: for example, 1080x720 gives Rect(0, 0,
        // 1080, 720), and nothing is dimmed.
        val f = provider?.invoke(w, h) ?: Rect(0, 0, w, h)
        frame = f
        // The receiver gets a copy, so changing it leaves the frame held here unchanged.
        callback?.onCropFrameChanged(Rect(f))
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val f = frame ?: return
        val w = width.toFloat()
        val h = height.toFloat()
        // Four bands: the top and bottom ones span the full width, and the left and right ones
        // only the frame's height, so no area is dimmed twice.
        canvas.drawRect(0f, 0f, w, f.top.toFloat(), dim)
        canvas.drawRect(0f, f.bottom.toFloat(), w, h, dim)
        canvas.drawRect(0f, f.top.toFloat(), f.left.toFloat(), f.bottom.toFloat(), dim)
        canvas.drawRect(f.right.toFloat(), f.top.toFloat(), w, f.bottom.toFloat(), dim)
        canvas.drawRect(f, border)
    }
}
