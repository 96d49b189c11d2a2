// Stand-in for the face segment SDK's bokeh edit view (com.cydelor.facesegment.SpliteView): it holds
// the photo and the subject's mask, blurs the background on applyBokeh, shows the result fitted whole in the
// view, and, while daubing is on, a finger's stroke at the paint width takes the blur off along its path.
package com.cydelor.facesegment

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Shader
import android.view.MotionEvent
import android.view.View

class SpliteView(context: Context) : View(context) {
    private var image: Bitmap? = null
    private var mask: Bitmap? = null
    private var result: Bitmap? = null
    private var actionUpListener: FaceSegmentView.ActionUpListener? = null
    var paintWidth = 0f
        private set
    var paintColor = 0
        private set
    var animColor = 0
        private set
    var optionMode = false
        private set
    var daubEnable = false
        private set
    var maskShown = false
        private set
    var originalShown = false
        private set
    var paintPreviewShown = false
        private set

    fun setImage(bitmap: Bitmap?) {
        image = bitmap
        result = bitmap?.copy(Bitmap.Config.ARGB_8888, true)
        invalidate()
    }

    fun setMaskImg(bitmap: Bitmap?) {
        mask = bitmap
    }

    fun setPaintWidth(width: Float) {
        paintWidth = width
    }

    fun setPaintColor(color: Int) {
        paintColor = color
    }

    fun setAnimColor(color: Int) {
        animColor = color
    }

    fun setOptionMode(enable: Boolean) {
        optionMode = enable
    }

    fun setDaubEnable(enable: Boolean) {
        daubEnable = enable
    }

    fun setMaskMode(enable: Boolean) {
        maskShown = enable
    }

    fun setActionUpListener(listener: FaceSegmentView.ActionUpListener?) {
        actionUpListener = listener
    }

    fun setActionUpListener(listener: FaceSegmentView.OnActionUpListener?) {
        actionUpListener = listener?.let {
            object : FaceSegmentView.ActionUpListener {
                override fun onSegmentActionUp() = it.onActionUp()
            }
        }
    }

    fun showMask(show: Boolean, animate: Boolean) {
        maskShown = show
        invalidate()
    }

    fun showOriginal(show: Boolean) {
        originalShown = show
        invalidate()
    }

    fun showPaintPreview(show: Boolean) {
        paintPreviewShown = show
        invalidate()
    }

    fun initSegment() {
        if (mask == null) {
            image?.let { mask = FaceSegmentEngine.foregroundMask(it) }
        }
    }

    /**
     * Blurs the background (where the mask is dark) of the photo; the level is the blur radius.
     */
    fun applyBokeh(level: Int, type: FaceSegmentView.BokehType) {
        val src = image ?: return
        initSegment()
        val out = src.copy(Bitmap.Config.ARGB_8888, true)
        FaceSegmentEngine.blurBackground(out, mask, level)
        result = out
        postInvalidate()
    }

    fun isStepAvailable(step: Int): Boolean = false

    fun undo() {}

    fun redo() {}

    fun refresh() = invalidate()

    fun getResultBitmap(): Bitmap? = result?.copy(Bitmap.Config.ARGB_8888, true)

    fun release() {
        image = null
        mask = null
        result = null
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val shown = if (originalShown) image else result
        shown?.takeIf { !it.isRecycled }?.let { canvas.drawBitmap(it, fit(it), Paint(Paint.FILTER_BITMAP_FLAG)) }
    }

    private var lastX = 0f
    private var lastY = 0f

    /** A daub on the result: the finger's path mapped through the picture's fit, the photo drawn back along it. */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val picture = image ?: return false
        val target = result?.takeIf { daubEnable } ?: return false
        val toPicture = Matrix().also { fit(picture).invert(it) }
        val point = floatArrayOf(event.x, event.y).also { toPicture.mapPoints(it) }
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            lastX = point[0]
            lastY = point[1]
        } else if (event.actionMasked != MotionEvent.ACTION_MOVE && event.actionMasked != MotionEvent.ACTION_UP) {
            return true
        }
        val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND
            strokeWidth = toPicture.mapRadius(paintWidth)
            shader = BitmapShader(picture, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        }
        Canvas(target).drawLine(lastX, lastY, point[0], point[1], stroke)
        lastX = point[0]
        lastY = point[1]
        invalidate()
        return true
    }
}
