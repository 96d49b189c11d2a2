package com.calnonex.component.base.component.adsorption

import android.graphics.RectF
import android.view.View
import kotlin.math.abs

/**
 * Snaps a moved layer to the guide lines of its container (the edges and the centre lines) when
 * it comes within [threshold] pixels of one.
 */
class AdsorptionHelper(private val threshold: Float = 16f) {

    /** The container's area, in its own coordinates. */
    val area = RectF()

    /** Takes the container's current size as the area the guide lines are drawn in. */
    fun updateAdsorptionArea(container: View) {
        area.set(0f, 0f, container.width.toFloat(), container.height.toFloat())
    }

    /** The position [value] snapped to the nearest of [lines] within the threshold, else itself. */
    fun adsorb(value: Float, vararg lines: Float): Float {
        val nearest = lines.minByOrNull { abs(it - value) } ?: return value
        return if (abs(nearest - value) <= threshold) nearest else value
    }
}
