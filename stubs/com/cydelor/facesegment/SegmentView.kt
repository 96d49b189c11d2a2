// Stand-in for the face segment SDK's manual segment edit view (com.cydelor.facesegment.SegmentView):
// it shows the picture fitted in the view with the mask laid over it in the mask colour (the cut-out
// alone while displayResult is on), and a finger's stroke paints (edit mode) or clears (erase mode)
// the mask along its path at the paint width, one undo step per stroke.
package com.cydelor.facesegment

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.PorterDuffXfermode
import android.view.MotionEvent
import android.view.View

class SegmentView(context: Context) : View(context) {
    internal var image: Bitmap? = null
        private set
    private var mask: Bitmap? = null
    private var showResult = false
    private val paint = SegmentPaint(this)
    private val undoStack = ArrayList<Bitmap?>()
    private val redoStack = ArrayList<Bitmap?>()
    var editMode = true
        private set
    var optionMode = false
        private set
    var optionEnabled = false
        private set
    var showPaintSize = false
        private set
    var paintWidth = 0f
        private set
    var paintColor = 0
        private set
    var coverColor = 0
        private set
    var maskColor = 0
        private set
    var ksize = 0
        private set

    fun getPaint(): SegmentPaint = paint

    internal fun setMaskBitmap(bitmap: Bitmap?) {
        if (mask != null) {
            undoStack.add(mask)
            redoStack.clear()
        }
        mask = bitmap
        postInvalidate()
    }

    fun setOptionMode(enable: Boolean) {
        optionMode = enable
    }

    fun setOptionEnabled(enable: Boolean) {
        optionEnabled = enable
    }

    fun setShowPaintSize(show: Boolean) {
        showPaintSize = show
    }

    fun setPaintWidth(width: Float) {
        paintWidth = width
    }

    fun setPaintColor(color: Int) {
        paintColor = color
    }

    fun setCoverColor(color: Int) {
        coverColor = color
    }

    fun setMaskColor(color: Int) {
        maskColor = color
    }

    fun setKsize(size: Int) {
        ksize = size
    }

    /**
     * true: draw (keep) strokes; false: erase.
     */
    fun setMode(edit: Boolean) {
        editMode = edit
    }

    /**
     * type 1: steps that can be undone, 2: steps that can be redone.
     */
    fun hasRecord(type: Int): Boolean = getRecordCount(if (type == 1) 0 else 1) > 0

    /**
     * type 0: undo steps, 1: redo steps.
     */
    fun getRecordCount(type: Int): Int = if (type == 0) undoStack.size else redoStack.size

    fun undo() {
        if (undoStack.isEmpty()) return
        redoStack.add(mask)
        mask = undoStack.removeAt(undoStack.size - 1)
        paint.maskBmp = mask
        postInvalidate()
    }

    fun redo() {
        if (redoStack.isEmpty()) return
        undoStack.add(mask)
        mask = redoStack.removeAt(redoStack.size - 1)
        paint.maskBmp = mask
        postInvalidate()
    }
    private var actionUpListener: FaceSegmentView.ActionUpListener? = null
    private var faceSegmentListener: FaceSegmentView.FaceSegmentListener? = null

    fun setImage(bitmap: Bitmap?) {
        image = bitmap
        invalidate()
    }

    fun showMask(origin: Bitmap, maskBitmap: Bitmap) {
        image = origin
        mask = maskBitmap
        invalidate()
    }

    fun displayResult(show: Boolean) {
        showResult = show
        invalidate()
    }

    fun setActionUpListener(listener: FaceSegmentView.ActionUpListener?) {
        actionUpListener = listener
    }

    fun setFaceSegmentListener(listener: FaceSegmentView.FaceSegmentListener?) {
        faceSegmentListener = listener
    }

    fun release() {
        image = null
        mask = null
    }

    /** The mask's place in the view: over the fitted picture, whatever its own size. */
    private fun maskFit(picture: Bitmap, mask: Bitmap): Matrix =
        fit(picture).apply { preScale(picture.width.toFloat() / mask.width, picture.height.toFloat() / mask.height) }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val picture = image?.takeIf { !it.isRecycled } ?: return
        val shown = mask?.takeIf { !it.isRecycled }
        val filter = Paint(Paint.FILTER_BITMAP_FLAG)
        if (shown == null || !showResult) {
            canvas.drawBitmap(picture, fit(picture), filter)
            shown?.let { canvas.drawBitmap(it, maskFit(picture, it), Paint(filter).apply { colorFilter = PorterDuffColorFilter(maskColor, PorterDuff.Mode.SRC_IN) }) }
        } else {
            val layer = canvas.saveLayer(null, null)
            canvas.drawBitmap(picture, fit(picture), filter)
            canvas.drawBitmap(shown, maskFit(picture, shown), Paint(filter).apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN) })
            canvas.restoreToCount(layer)
        }
    }

    private var lastX = 0f
    private var lastY = 0f

    /** A stroke on the mask: the finger's path mapped through the picture's fit onto the mask. */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val picture = image ?: return false
        val target = mask ?: return false
        val toMask = Matrix().also { maskFit(picture, target).invert(it) }
        val point = floatArrayOf(event.x, event.y).also { toMask.mapPoints(it) }
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            undoStack.add(target.copy(Bitmap.Config.ARGB_8888, true))
            redoStack.clear()
            lastX = point[0]
            lastY = point[1]
        } else if (event.actionMasked != MotionEvent.ACTION_MOVE && event.actionMasked != MotionEvent.ACTION_UP) {
            return true
        }
        val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND
            strokeWidth = toMask.mapRadius(paintWidth)
            color = Color.WHITE
            if (!editMode) xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
        }
        Canvas(target).drawLine(lastX, lastY, point[0], point[1], stroke)
        lastX = point[0]
        lastY = point[1]
        invalidate()
        if (event.actionMasked == MotionEvent.ACTION_UP) actionUpListener?.onSegmentActionUp()
        return true
    }
}

/** A picture's place in a view (the segment and bokeh views): scaled to fit whole and centred. */
internal fun View.fit(picture: Bitmap): Matrix {
    val scale = minOf(width.toFloat() / picture.width, height.toFloat() / picture.height)
    return Matrix().apply {
        setScale(scale, scale)
        postTranslate((width - picture.width * scale) / 2, (height - picture.height * scale) / 2)
    }
}
