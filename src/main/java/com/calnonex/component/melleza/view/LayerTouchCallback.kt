package com.calnonex.component.melleza.view

import android.view.MotionEvent
import com.calnonex.component.base.component.static_edit.IStaticCellView

/** What the template's touch view asks of and tells the component about its layers. */
interface LayerTouchCallback {
    /** The layer under the touch, or null. */
    fun findLayerAt(event: MotionEvent): IStaticCellView?

    fun onLayerSwapped(fromLayerId: String, toLayerId: String)

    fun onLayerTapped(layerId: String)

    fun onLayerSelected(layerId: String)

    fun onFilledCellUp(layerId: String)
}
