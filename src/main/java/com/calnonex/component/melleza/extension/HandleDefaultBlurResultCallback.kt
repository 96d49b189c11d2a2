/*
 * Callback for a layer task's result. It reports the result to the component's auto-action check,
 * along with the view and action list captured at construction. It does so only while the task uid
 * still matches the one the component holds as current.
 */
package com.calnonex.component.melleza.extension

import com.calnonex.component.base.component.static_edit.ActionResult
import com.calnonex.component.base.component.static_edit.IStaticCellView
import com.calnonex.component.base.component.static_edit.icellview.IAction
import com.calnonex.component.melleza.MelleZaComponent

internal class HandleDefaultBlurResultCallback(
    private val component: MelleZaComponent,
    private val view: IStaticCellView,
    private val actions: ArrayList<IAction>
) : (String, ActionResult, String?) -> Unit {
    override fun invoke(layerId: String, actionResult: ActionResult, taskUid: String?) {
        // The current task is looked up by the view's layer, not the reported one
        if (component.getTaskUid(view.layerId) != taskUid) return
        // Reached only on a match; two nulls also count as a match, since the comparison is
        // equality on nullable strings.
        component.checkAutoActions(view, actions, actionResult)
    }
}
