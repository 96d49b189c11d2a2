/*
 * Fills the whole view with the rest colour, then paints the done colour over its left part in
 * proportion to progress; each setter changes a paint or the value and redraws.
 */
package com.cydelor.edit.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/**
 * A flat progress bar: the done part over the rest, which takes the second progress colour.
 */
class ProgressView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private val donePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
    private val restPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.DKGRAY }

    /** From 0 to 1. */
    var progress = 0f
        private set

    fun setProgress(value: Float) {
        // Values outside 0..1 are clamped: 1.4 becomes 1 and fills the full width.
        progress = value.coerceIn(0f, 1f)
        invalidate()
    }

    fun setProgressColor(color: Int) {
        donePaint.color = color
        invalidate()
    }

    fun setSecondProgressColor(color: Int) {
        restPaint.color = color
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        canvas.drawRect(0f, 0f, w, h, restPaint)
        // Drawn after the rest bar so it covers it; at width 300 and progress 0.25, it fills 0 to
        // 75.
        canvas.drawRect(0f, 0f, w * progress, h, donePaint)
    }
}
