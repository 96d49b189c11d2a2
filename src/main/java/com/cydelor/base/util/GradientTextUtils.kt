/*
 * Sets a TextView's paint shader to a gradient between two colour resources, sized to the text as
 * it stands when called.
 */
package com.cydelor.base.util

import android.graphics.LinearGradient
import android.graphics.Shader
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat

/**
 * Paints a text with a left-to-right gradient between two colour resources.
 */
object GradientTextUtils {

    @JvmStatic
    fun setGradient(textView: TextView, @ColorRes startColor: Int, @ColorRes endColor: Int) {
        val start = ContextCompat.getColor(textView.context, startColor)
        val end = ContextCompat.getColor(textView.context, endColor)
        // The gradient spans only the current text's measured width, and the shader stays on the
        // paint, so call again after the text changes.
        val width = textView.paint.measureText(textView.text.toString())
        // Ending at (width, textSize) gives a slight diagonal; CLAMP holds the end colour past the
        // text.
        textView.paint.shader = LinearGradient(0f, 0f, width, textView.textSize, start, end, Shader.TileMode.CLAMP)
        textView.invalidate()
    }
}
