package crop

import android.content.Context
import android.graphics.Color
import android.graphics.Paint

/** The paints of the crop window: its white border and the shade outside it. */
object CropStyle {
    @JvmStatic
    fun newBorderPaint(context: Context): Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = Color.WHITE
        strokeWidth = 2f * context.resources.displayMetrics.density
    }

    /** The border paint, whose stroke width the screens use to place the window. */
    @JvmStatic
    fun getStyle(context: Context): Paint = newBorderPaint(context)

    @JvmStatic
    fun createBackgroundPaint(color: Int): Paint = Paint().apply { this.color = color }
}
