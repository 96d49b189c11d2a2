/*
 * Completion callback for a multi-exp task that receives up to two bitmaps, a task uid and a
 * fusion result. Once the uid matches the layer's current task, it either reports failure to
 * checkAutoActions or passes the source and result bitmaps to handleDualBitmapAction.
 */
package com.calnonex.component.melleza.extension

import android.graphics.Bitmap
import com.calnonex.component.base.component.static_edit.ActionResult
import com.calnonex.component.base.component.static_edit.IStaticCellView
import com.calnonex.component.base.component.static_edit.icellview.IAction
import com.calnonex.component.melleza.MelleZaComponent
import facefusion.FaceFusionResult2

/**
 * sourceBitmap is captured when the callback is built and forwarded unchanged, so it must still be
 * valid when the task finishes.
 */
internal class HandleDefaultMultiExpCallback(
    private val component: MelleZaComponent,
    private val view: IStaticCellView,
    private val list: ArrayList<IAction>,
    private val action: IAction,
    private val sourceBitmap: Bitmap
) : (Bitmap?, Bitmap?, String?, FaceFusionResult2?) -> Unit {
    override fun invoke(
        bitmap: Bitmap?,
        secondBitmap: Bitmap?,
        taskUid: String?,
        result: FaceFusionResult2?
    ) = handleMultiExpResult(bitmap, secondBitmap, taskUid, result)

    private fun handleMultiExpResult(
        bitmap: Bitmap?,
        secondBitmap: Bitmap?,
        taskUid: String?,
        result: FaceFusionResult2?
    ) {
        // Ignore results of a task that is no longer the layer's current one
        if (taskUid != component.getTaskUid(view.layerId)) return
        // A null first bitmap alone counts as failure; secondBitmap and result are never looked
        // at.
        if (bitmap == null) {
            checkAutoActions(component, view, list, ActionResult(false, action))
        } else {
            // The source comes first and the produced bitmap second, which is the order
            // handleDualBitmapAction takes them in.
            handleDualBitmapAction(component, view, list, action, sourceBitmap, bitmap)
        }
    }
}
