/*
 * Each redraw paints the whole track, then reuses the same rect, cut at the right edge to the
 * progress share of the width, for the fill, and then centres the bitmap over both. The two
 * setters only store the value and call invalidate, so the new state shows at the next onDraw.
 */
package com.cydelor.base.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

/**
 * A download progress bar: a rounded track filled from the left up to the progress (0 to 100),
 * with the downloading bitmap drawn in its middle.
 */
class RoundRectProgressBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {
    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(80, 255, 255, 255) }
    private val progressPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(255, 64, 129) }
    private val rect = RectF()
    private var downloadingBitmap: Bitmap? = null

    private var progress: Int = 0

    fun setProgress(progress: Int) {
        // Out-of-range values are pinned, so 150 draws as 100 and -5 as 0, and the fill never runs
        // past the track.
        this.progress = progress.coerceIn(0, 100)
        invalidate()
    }

    fun setDownloadingBitmap(bitmap: Bitmap?) {
        downloadingBitmap = bitmap
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // A radius of half the height makes both ends of the track and the fill semicircular.
        val radius = height / 2f
        rect.set(0f, 0f, width.toFloat(), height.toFloat())
        canvas.drawRoundRect(rect, radius, radius, trackPaint)
        // Worked number: a width of 250 at progress 33 gives 8250 / 100f = 82.5 px; the float
        // division keeps the fraction.
        rect.right = width * progress / 100f
        canvas.drawRoundRect(rect, radius, radius, progressPaint)
        // A recycled bitmap is skipped, because drawing one throws.
        downloadingBitmap?.takeIf { !it.isRecycled }?.let {
            // A bitmap larger than the view gets negative offsets and spills equally past both
            // edges.
            canvas.drawBitmap(it, (width - it.width) / 2f, (height - it.height) / 2f, null)
        }
    }
}
