/*
 * Suspends on component.getLayerP2_1BmpViaId for the view's layer id and passes its nullable
 * bitmap straight back.
 */
package com.calnonex.component.melleza.extension

import android.graphics.Bitmap
import com.calnonex.component.base.component.static_edit.IStaticCellView
import com.calnonex.component.melleza.MelleZaComponent

internal suspend fun loadVideoSegmentBitmap(component: MelleZaComponent, view: IStaticCellView): Bitmap? {
    return component.getLayerP2_1BmpViaId(view.layerId)
}
