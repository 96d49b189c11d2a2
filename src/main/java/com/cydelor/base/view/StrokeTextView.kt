/*
 * A TextView that draws outlined text by keeping a second, off-hierarchy TextView whose paint is
 * set to stroke style. That inner view is painted first and this view's normal fill is drawn over
 * it. Text, layout params, measure specs and bounds are copied to it in setLayoutParams, onMeasure
 * and onLayout.
 */
package com.cydelor.base.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import com.cydelor.base.ResourceIds

/**
 * 支持描边效果的 TextView
 */
class StrokeTextView : AppCompatTextView {
    private val textView: TextView

    /**
     * A null context throws here because of the non-null assertion.
     */
    constructor(context: Context?, attrs: AttributeSet?, defStyle: Int) : super(context!!, attrs, defStyle) {
        textView = TextView(context, attrs, defStyle)
        applyStrokeAttributes(attrs)
    }

    constructor(context: Context?, attrs: AttributeSet?) : this(context, attrs, 0)

    private fun applyStrokeAttributes(attrs: AttributeSet?) {
        val array = context.obtainStyledAttributes(attrs, ResourceIds.StrokeTextView)
        // Without attributes the stroke is white and 2 pixels wide.
        val strokeColor = array.getColor(ResourceIds.StrokeTextView_strokeColor, Color.WHITE)
        val strokeWidth = array.getDimension(ResourceIds.StrokeTextView_strokeWidth, 2f)
        val textPaint = textView.paint
        textPaint.strokeWidth = strokeWidth
        textPaint.style = Paint.Style.STROKE // 描边
        textView.setTextColor(strokeColor)
        // Gravity is copied once at construction, so later gravity changes on this view do not
        // reach the outline.
        textView.gravity = gravity
    }

    override fun onDraw(canvas: Canvas) {
        // The stroke is drawn before the fill so the fill covers the inner half of the outline.
        textView.draw(canvas)
        super.onDraw(canvas)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        textView.layout(left, top, right, bottom)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val text = textView.text
        // Text is synced only during measuring; postInvalidate then schedules a redraw with the
        // new outline text.
        if (text == null || text != this.text) {
            textView.text = this.text
            postInvalidate()
        }
        textView.measure(widthMeasureSpec, heightMeasureSpec)
    }

    override fun setLayoutParams(params: ViewGroup.LayoutParams) {
        super.setLayoutParams(params)
        textView.layoutParams = params
    }
}
