/*
 * Receives the outcome of a layer task as a layer id, an action result and a task uid. It passes
 * the result to the component's auto-action check only while that uid is still the layer's current
 * task. The view and action list are fixed when the callback is built.
 */
package com.calnonex.component.melleza.extension

import com.calnonex.component.base.component.static_edit.ActionResult
import com.calnonex.component.base.component.static_edit.IStaticCellView
import com.calnonex.component.base.component.static_edit.icellview.IAction
import com.calnonex.component.melleza.MelleZaComponent

internal class HandleAiVideoLtxResultCallback(
    private val component: MelleZaComponent,
    private val view: IStaticCellView,
    private val actions: ArrayList<IAction>
) : (String, ActionResult, String?) -> Unit {
    /**
     * The comparison is Kotlin equality on nullable strings, so a null taskUid goes through only
     * if the component also reports null for the layer.
     */
    override fun invoke(layerId: String, actionResult: ActionResult, taskUid: String?) {
        // Results of a task that is no longer current for the layer are dropped
        if (component.getTaskUid(layerId) != taskUid) return
        component.checkAutoActions(view, actions, actionResult)
    }
}
