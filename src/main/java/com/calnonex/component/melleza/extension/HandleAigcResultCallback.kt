/*
 * Result callback for one layer task. It drops the result unless the reported task uid equals the
 * one the component currently holds for the given layer id. Otherwise it hands the result, with
 * the view and action list captured at construction, to the component's auto-action check.
 */
package com.calnonex.component.melleza.extension

import com.calnonex.component.base.component.static_edit.ActionResult
import com.calnonex.component.base.component.static_edit.IStaticCellView
import com.calnonex.component.base.component.static_edit.icellview.IAction
import com.calnonex.component.melleza.MelleZaComponent

internal class HandleAigcResultCallback(
    private val component: MelleZaComponent,
    private val view: IStaticCellView,
    private val actions: ArrayList<IAction>
) : (String, ActionResult, String?) -> Unit {
    /**
     * A null taskUid passes only when the component's current uid for the layer is also null,
     * because != here compares nullable strings by equality.
     */
    override fun invoke(layerId: String, actionResult: ActionResult, taskUid: String?) {
        // Results of a task that is no longer current for the layer are dropped
        if (component.getTaskUid(layerId) != taskUid) return
        component.checkAutoActions(view, actions, actionResult)
    }
}
