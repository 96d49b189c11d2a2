// Stand-in for the face segment SDK's manual segment edit view (com.cydelor.facesegment.SegmentView).
package com.cydelor.facesegment

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View

class SegmentView(context: Context) : View(context) {
    private var image: Bitmap? = null
    private var mask: Bitmap? = null
    private var showResult = false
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
