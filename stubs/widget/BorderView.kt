// Stand-in for the render SDK's border view of its touch layers: the picture's frame, drawn in the
// border colour.
package widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.view.View

class BorderView(context: Context) : View(context) {
    val borderRect = RectF()
    val borderMatrix = Matrix()
    private val paint = Paint().apply { style = Paint.Style.STROKE; strokeWidth = 2f }

    fun setBorderRect(left: Float, top: Float, right: Float, bottom: Float) {
        borderRect.set(left, top, right, bottom)
        invalidate()
    }

    fun setBorderRect(rect: RectF) = setBorderRect(rect.left, rect.top, rect.right, rect.bottom)

    fun setMatrix(matrix: Matrix) {
        borderMatrix.set(matrix)
        invalidate()
    }

    fun setBorderColor(color: Int) {
        paint.color = color
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.save()
        canvas.concat(borderMatrix)
        canvas.drawRect(borderRect, paint)
        canvas.restore()
    }
}
