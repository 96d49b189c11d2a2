/*
 * Resolves a static cell view's layer bitmap by passing the view's layer id to the component.
 */
package com.calnonex.component.melleza.extension

import android.graphics.Bitmap
import com.calnonex.component.base.component.static_edit.IStaticCellView
import com.calnonex.component.melleza.MelleZaComponent

/**
 * Returns whatever the component yields for that id, so a null result passes straight through.
 */
suspend fun fetchLayerBitmap(component: MelleZaComponent, view: IStaticCellView): Bitmap? {
    return component.getLayerP2_1BmpViaId(view.layerId)
}
