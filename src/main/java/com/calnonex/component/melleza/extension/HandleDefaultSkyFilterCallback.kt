/*
 * Completion callback for a sky filter task. Once the task uid matches the layer's current one, it
 * reports success to checkAutoActions.
 */
package com.calnonex.component.melleza.extension

import android.graphics.Bitmap
import com.calnonex.component.base.component.static_edit.ActionResult
import com.calnonex.component.base.component.static_edit.IStaticCellView
import com.calnonex.component.base.component.static_edit.icellview.IAction
import com.calnonex.component.melleza.MelleZaComponent

internal class HandleDefaultSkyFilterCallback(
    private val component: MelleZaComponent,
    private val view: IStaticCellView,
    private val list: ArrayList<IAction>,
    private val action: IAction
) : (Bitmap?, Bitmap?, IAction, String?) -> Unit {
    override fun invoke(bitmap: Bitmap?, secondBitmap: Bitmap?, ac: IAction, taskUid: String?) =
        handleSkyResult(bitmap, secondBitmap, ac, taskUid)

    private fun handleSkyResult(bitmap: Bitmap?, secondBitmap: Bitmap?, ac: IAction, taskUid: String?) {
        // Ignore results of a task that is no longer the layer's current one
        if (taskUid != component.getTaskUid(view.layerId)) return
        // Success is reported even when both bitmaps are null, and the result names the action
        // given at construction rather than the ac argument.
        checkAutoActions(component, view, list, ActionResult(true, action))
    }
}
