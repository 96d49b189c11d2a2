/*
 * Keeps a colour list and rebuilds a horizontal gradient shader across the view's full width when
 * colours are set and on every size change.
 */
package com.cydelor.base.view

import android.content.Context
import android.graphics.LinearGradient
import android.graphics.Shader
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * A text painted with a left-to-right gradient of the given colours.
 */
class GradientColorTextView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : AppCompatTextView(context, attrs) {

    private var colors: IntArray? = null

    fun setGradientColors(vararg colors: Int) {
        this.colors = colors
        updateShader()
        invalidate()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        updateShader()
    }

    private fun updateShader() {
        // With no colours set, the paint keeps its current shader.
        val c = colors ?: return
        // LinearGradient's colour-array form needs at least two colours, and before layout the
        // width is 0, so the shader is cleared; onSizeChanged rebuilds it later.
        paint.shader = if (c.size < 2 || width == 0) null
            else LinearGradient(0f, 0f, width.toFloat(), 0f, c, null, Shader.TileMode.CLAMP)
    }
}
