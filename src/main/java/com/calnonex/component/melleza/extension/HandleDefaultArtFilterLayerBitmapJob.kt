/*
 * Suspending job that returns the component's bitmap for the view's layer, found by layer id; a
 * missing bitmap comes back as null.
 */
package com.calnonex.component.melleza.extension

import android.graphics.Bitmap
import com.calnonex.component.base.component.static_edit.IStaticCellView
import com.calnonex.component.melleza.MelleZaComponent

internal class HandleDefaultArtFilterLayerBitmapJob(
    private val component: MelleZaComponent,
    private val view: IStaticCellView
) {
    suspend operator fun invoke(): Bitmap? = component.getLayerP2_1BmpViaId(view.layerId)
}
