/*
 * Suspending job that asks the component to load the input bitmap for the view's layer, using the
 * view's context. It returns the bitmap or null as the component yields it.
 */
package com.calnonex.component.melleza.extension

import android.graphics.Bitmap
import com.calnonex.component.base.component.static_edit.IStaticCellView
import com.calnonex.component.melleza.MelleZaComponent

internal class HandleDefaultBlurEditParamJob(
    private val component: MelleZaComponent,
    private val view: IStaticCellView
) {
    suspend operator fun invoke(): Bitmap? = component.loadInputBitmap(view.context, view.layerId)
}
