// Stand-in for the face segment SDK's manual segment edit view (com.cydelor.facesegment.SegmentView).
package com.cydelor.facesegment

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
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
        postInvalidate()
    }

    fun redo() {
        if (redoStack.isEmpty()) return
        undoStack.add(mask)
        mask = redoStack.removeAt(redoStack.size - 1)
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

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        image?.takeIf { !it.isRecycled }?.let { canvas.drawBitmap(it, 0f, 0f, null) }
        if (showResult) mask?.takeIf { !it.isRecycled }?.let { canvas.drawBitmap(it, 0f, 0f, null) }
    }
}
