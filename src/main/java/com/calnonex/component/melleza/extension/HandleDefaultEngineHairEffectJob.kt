/*
 * Suspend function object that, when run, returns whatever the component's getLayerP2_1BmpViaId
 * gives for the view's layerId.
 */
package com.calnonex.component.melleza.extension

import android.graphics.Bitmap
import com.calnonex.component.base.component.static_edit.IStaticCellView
import com.calnonex.component.melleza.MelleZaComponent
import kotlinx.coroutines.CoroutineScope

internal class HandleDefaultEngineHairEffectJob(
    private val component: MelleZaComponent,
    private val view: IStaticCellView
) : suspend (CoroutineScope) -> Bitmap? {
    /**
     * This is the same lookup as the face effect job, so the result may also be null.
     */
    override suspend fun invoke(scope: CoroutineScope): Bitmap? = component.getLayerP2_1BmpViaId(view.layerId)
}
