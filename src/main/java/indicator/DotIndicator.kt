/*
 * Draws a row of dots, one per page, with the current page's dot white and the others translucent
 * white. setPageSize re-measures and redraws because the row's width depends on the page count.
 * setCurrentPosition only redraws, since changing the highlighted dot leaves the width unchanged.
 */
package indicator

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/**
 * Row of dots under a banner: one per page, the current page's dot opaque.
 */
class DotIndicator @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val radius = 3f * resources.displayMetrics.density
    private val gap = 6f * resources.displayMetrics.density
    private var pageSize = 0
    private var current = 0

    val indicatorView: View
        get() = this

    fun setPageSize(size: Int) {
        pageSize = size
        requestLayout()
        invalidate()
    }

    fun setCurrentPosition(position: Int) {
        current = position
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // With 3 pages at density 2 (radius 6, gap 12) the width is 3 * 12 + 2 * 12 = 60 px; a
        // count of 0 or less measures 0 wide.
        val w = if (pageSize <= 0) 0 else (pageSize * radius * 2 + (pageSize - 1) * gap).toInt()
        setMeasuredDimension(w, (radius * 2).toInt() + 1)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        for (i in 0 until pageSize) {
            paint.color = if (i == current) Color.WHITE else 0x66FFFFFF
            // Dot i's centre lies i diameters plus i gaps after the first centre.
            canvas.drawCircle(radius + i * (radius * 2 + gap), radius, radius, paint)
        }
    }
}
