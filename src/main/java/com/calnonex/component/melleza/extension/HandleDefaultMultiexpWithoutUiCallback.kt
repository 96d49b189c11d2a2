/*
 * Completion callback for a multi-exp run without UI. After the task uid check, it logs the finish
 * and passes the caller's ActionResult through to checkAutoActions.
 */
package com.calnonex.component.melleza.extension

import com.cydelor.common.utils.Logger2
import com.calnonex.component.base.component.static_edit.ActionResult
import com.calnonex.component.base.component.static_edit.IStaticCellView
import com.calnonex.component.base.component.static_edit.icellview.IAction
import com.calnonex.component.melleza.MelleZaComponent

internal class HandleDefaultMultiexpWithoutUiCallback(
    private val component: MelleZaComponent,
    private val view: IStaticCellView,
    private val list: ArrayList<IAction>
) : (String, ActionResult, String?) -> Unit {
    /**
     * id is received but not consulted, so the result is matched only by taskUid.
     */
    override fun invoke(id: String, actionResult: ActionResult, taskUid: String?) =
        handleActionFinished(id, actionResult, taskUid)

    private fun handleActionFinished(id: String, actionResult: ActionResult, taskUid: String?) {
        // Ignore results of a task that is no longer the layer's current one
        if (taskUid != component.getTaskUid(view.layerId)) return
        Logger2.debug("edit_param", "finish handle MultiexpWithoutUI")
        // Unlike most callbacks here, it builds no ActionResult of its own and forwards whatever
        // outcome the caller supplied.
        checkAutoActions(component, view, list, actionResult)
    }
}
