/*
 * Dispersion render events: inputs ready, render prepared, and the output size as a Point.
 */
package com.calnonex.component.base.component.dispersion

import android.graphics.Point
import com.calnonex.component.base.BaseCallback

interface IDispersionCallback : BaseCallback {
    fun conditionReady()
    fun renderPreparedCallback()
    fun updateRenderOutSize(size: Point)
}
