/*
 * Draws a filled circle centred in the view, then a ring of the same radius over its edge. The
 * fill colour, ring colour, stroke width and radius come from styled XML attributes, which default
 * to white, 4 and 20. One Paint is shared by both passes, and its style and colour are switched
 * before each one. Setting crRadius at runtime schedules a redraw.
 */
package com.cydelor.base.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import com.cydelor.base.ResourceIds

class CircleRingView : View {
    var crStrokeColor = Color.WHITE

    var crSolidColor = Color.WHITE

    var crStrokeWidth = 4f

    var crRadius = 20f
        set(value) {
            field = value
            postInvalidate()
        }

    var crPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    /**
     * Reused on every draw so that onDraw allocates nothing; it holds the square bounds of the
     * ring.
     */
    var strokeRectF = RectF()

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {

        val typeArray = context.obtainStyledAttributes(attrs, ResourceIds.CircleRingView, defStyleAttr, 0)
        crStrokeColor = typeArray.getColor(ResourceIds.CircleRingView_crStrokeColor, Color.WHITE)
        crSolidColor = typeArray.getColor(ResourceIds.CircleRingView_crSolidColor, Color.WHITE)
        crStrokeWidth = typeArray.getDimension(ResourceIds.CircleRingView_crStrokeWidth, 4f)
        crRadius = typeArray.getDimension(ResourceIds.CircleRingView_crRadius, 20f)
        // The TypedArray is recycled only after all four attributes have been read from it.
        typeArray.recycle()
        // Makes sure onDraw is called for this view.
        setWillNotDraw(false)
    }

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        crPaint.style = Paint.Style.FILL
        crPaint.color = crSolidColor
        canvas.drawCircle(width * 0.5f, height * 0.5f, crRadius, crPaint)
        crPaint.style = Paint.Style.STROKE
        crPaint.color = crStrokeColor
        crPaint.strokeWidth = crStrokeWidth
        // The arc bounds are the circle's bounding square, so the stroke is centred on the fill's
        // edge. For a 100x60 view with radius 20 the bounds are left 30, top 10, right 70, bottom
        // 50.
        strokeRectF.left = width * 0.5f - crRadius
        strokeRectF.top = height * 0.5f - crRadius
        strokeRectF.right = width * 0.5f + crRadius
        strokeRectF.bottom = height * 0.5f + crRadius
        // A 360 degree sweep draws the whole ring whatever the start angle is. Passing useCenter
        // false keeps radius lines out of the ring.
        canvas.drawArc(
            strokeRectF,
            360f,
            360f,
            false,
            crPaint
        )
    }
}
