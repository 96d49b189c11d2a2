/*
 * Draws a filled disc with an outlined ring of the same radius, centred in the view. Colours,
 * stroke width and radius come from the CircleRingView styleable attributes at construction and
 * can be changed later through the Cr setters. onDraw reuses one Paint and one RectF for both
 * passes and switches style and colour between them. Only the radius setter requests a redraw
 * itself.
 */
package com.cydelor.editor.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import com.cydelor.fxeditor.R

class CircleRingView : View {

    private var strokeColor = Color.WHITE
    private var solidColor = Color.WHITE
    /**
     * Stroke width in pixels. The stroke is centred on the circle's edge, so with radius 20 and
     * width 4 the ring spans 18 to 22 pixels from the centre.
     */
    private var strokeWidth = 4f
    private var radius = 20f

    private var paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var strokeRectF = RectF()

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int)
            : super(context, attrs, defStyleAttr) {
        context.obtainStyledAttributes(attrs, R.styleable.CircleRingView, defStyleAttr, 0).run {
            strokeColor = getColor(R.styleable.CircleRingView_cr_stroke_color, Color.WHITE)
            solidColor = getColor(R.styleable.CircleRingView_cr_solid_color, Color.WHITE)
            strokeWidth = getDimension(R.styleable.CircleRingView_cr_stroke_width, 4f)
            // Goes through the setter rather than the field, so the loaded radius also posts an
            // invalidate.
            setCrRadius(getDimension(R.styleable.CircleRingView_cr_radius, 20f))
            recycle()
        }

        // Clears the will-not-draw flag so the framework calls onDraw for this view.
        setWillNotDraw(false)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // Draw the solid circle
        paint.style = Paint.Style.FILL
        paint.color = solidColor
        // The fill uses the radius alone, so the inner half of the stroke overlaps the disc's rim.
        canvas.drawCircle(width * 0.5f, height * 0.5f, radius, paint)

        // Draw the stroke circle
        paint.style = Paint.Style.STROKE
        paint.color = strokeColor
        paint.strokeWidth = strokeWidth
        // The oval bounds are the square around the circle. They are recomputed on each draw from
        // the current size, so the ring stays centred after layout changes.
        strokeRectF.left = width * 0.5f - radius
        strokeRectF.top = height * 0.5f - radius
        strokeRectF.right = width * 0.5f + radius
        strokeRectF.bottom = height * 0.5f + radius
        // A start angle of 360 and a sweep of 360 degrees trace the full ring, and useCenter false
        // keeps it an outline rather than a wedge.
        canvas.drawArc(strokeRectF, 360f, 360f, false, paint)
    }

    fun setCrStrokeColor(color: Int) {
        strokeColor = color
    }

    fun getCrStrokeColor() = strokeColor

    fun setCrSolidColor(color: Int) {
        solidColor = color
    }

    fun getCrSolidColor() = solidColor

    fun setCrStrokeWidth(width: Float) {
        strokeWidth = width
    }

    fun getCrStrokeWidth() = strokeWidth

    /**
     * Posting the invalidate lets this run from any thread. Unlike the colour and width setters,
     * it schedules a redraw.
     */
    fun setCrRadius(radius: Float) {
        this.radius = radius
        postInvalidate()
    }

    fun getCrRadius() = radius

    fun getCrPaint() = paint

    fun setCrPaint(paint: Paint) {
        this.paint = paint
    }

    fun getStrokeRectF() = strokeRectF

    fun setStrokeRectF(rect: RectF) {
        strokeRectF = rect
    }

}
