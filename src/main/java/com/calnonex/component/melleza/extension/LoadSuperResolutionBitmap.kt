/*
 * Suspends on component.getLayerP2_1BmpViaId with view.layerId and returns the nullable result as
 * is.
 */
package com.calnonex.component.melleza.extension

import android.graphics.Bitmap
import com.calnonex.component.base.component.static_edit.IStaticCellView
import com.calnonex.component.melleza.MelleZaComponent

internal suspend fun loadSuperResolutionBitmap(component: MelleZaComponent, view: IStaticCellView): Bitmap? {
    return component.getLayerP2_1BmpViaId(view.layerId)
}
