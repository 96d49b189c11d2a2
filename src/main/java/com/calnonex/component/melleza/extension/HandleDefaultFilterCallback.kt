/*
 * Completion callback for a filter task. When called with a task uid, it checks that uid against
 * the layer's current one and, on a match, hands a success result for its stored action to
 * checkAutoActions.
 */
package com.calnonex.component.melleza.extension

import com.calnonex.component.base.component.static_edit.ActionResult
import com.calnonex.component.base.component.static_edit.IStaticCellView
import com.calnonex.component.base.component.static_edit.icellview.IAction
import com.calnonex.component.melleza.MelleZaComponent

internal class HandleDefaultFilterCallback(
    private val component: MelleZaComponent,
    private val view: IStaticCellView,
    private val list: ArrayList<IAction>,
    private val action: IAction
) : (String?) -> Unit {
    override fun invoke(taskUid: String?) {
        // Ignore results of a task that is no longer the layer's current one
        if (component.getTaskUid(view.layerId) != taskUid) return
        // The success flag is fixed to true because this callback receives nothing that could
        // report failure.
        checkAutoActions(component, view, list, ActionResult(true, action))
    }
}
