/*
 * Stores the colours given and repaints the text with a gradient over the view's whole width,
 * rebuilt when colours change and when the size changes.
 */
package com.cydelor.base.view

import android.content.Context
import android.graphics.LinearGradient
import android.graphics.Shader
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/** A text view whose text is painted with a left-to-right gradient of the colours set. */
class GradientColorWithingDrawableTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatTextView(context, attrs) {
    private var colors: IntArray? = null

    fun setGradientColors(vararg gradientColors: Int) {
        colors = gradientColors
        applyShader()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        applyShader()
    }

    private fun applyShader() {
        // Until colours are set, size changes leave the paint alone.
        val c = colors ?: return
        // Before layout the width is 0, so the shader is cleared; onSizeChanged sets it again once
        // the view has a width.
        paint.shader = if (width > 0) LinearGradient(0f, 0f, width.toFloat(), 0f, c, null, Shader.TileMode.CLAMP) else null
        // Invalidating here covers both callers, so setGradientColors redraws at once.
        invalidate()
    }
}
