/*
 * Finishes one step of a layer's auto-action chain once two layer bitmaps and a task uid arrive. A
 * stale uid ends the call. A missing bitmap reports failure to the component's auto-action check.
 * Otherwise it runs the component's bokeh edit on the bitmaps held in two shared Ref holders,
 * which must be filled before invoke. The edit then reports success through a completion lambda,
 * and only if the task is still current.
 */
package com.calnonex.component.melleza.extension

import android.graphics.Bitmap
import com.calnonex.component.base.component.static_edit.ActionResult
import com.calnonex.component.base.component.static_edit.IStaticCellView
import com.calnonex.component.base.component.static_edit.icellview.IAction
import com.calnonex.component.melleza.MelleZaComponent
import kotlin.jvm.internal.Ref
import facefusion.FaceFusionResult2

/**
 * firstBitmap and secondBitmap are ObjectRef holders shared with the code that builds this
 * callback. Their element fields are read at call time, not at construction.
 */
internal class HandleDefaultBokehCallback(
    private val component: MelleZaComponent,
    private val view: IStaticCellView,
    private val actions: ArrayList<IAction>,
    private val action: IAction,
    private val firstBitmap: Ref.ObjectRef<Bitmap>,
    private val secondBitmap: Ref.ObjectRef<Bitmap>
) : (Bitmap?, Bitmap?, String?, FaceFusionResult2?) -> Unit {
    override fun invoke(
        layer1: Bitmap?,
        layer2: Bitmap?,
        taskUid: String?,
        faceFusionResult2: FaceFusionResult2?
    ) {
        if (taskUid != component.getTaskUid(view.layerId)) return
        // layer1 and layer2 are only null-checked. The edit reads its bitmaps from the Ref
        // holders, not from these arguments.
        if (layer1 == null || layer2 == null) {
            // Failure result carrying the faceFusionResult2 that was passed in, which may itself
            // be null.
            component.checkAutoActions(
                view,
                actions,
                ActionResult(false, action, faceFusionResult2)
            )
        } else {
            // Only the first bitmap is required; the second is passed through as is
            firstBitmap.element?.let { fg ->
                component.applyBokehEdit(
                    component.getTaskUid(view.layerId),
                    view,
                    actions,
                    action,
                    fg,
                    secondBitmap.element
                ) { uid ->
                    if (component.getTaskUid(view.layerId) == uid)
                        // The uid given back to the completion lambda is checked again against the
                        // layer's current task. If another task replaced it in between, success is
                        // not reported.
                        component.checkAutoActions(
                            view,
                            actions,
                            ActionResult(true, action, faceFusionResult2)
                        )
                }
            }
        }
    }
}
