/*
 * Forwards a layer's ActionResult to component.checkAutoActions using the captured view and action
 * list. It returns early when the key does not match the current task uid for that layer.
 */
package com.calnonex.component.melleza.extension

import com.calnonex.component.base.component.static_edit.ActionResult
import com.calnonex.component.base.component.static_edit.IStaticCellView
import com.calnonex.component.base.component.static_edit.icellview.IAction
import com.calnonex.component.melleza.MelleZaComponent

internal class TencentFaceDrivenResultCallback(
    private val component: MelleZaComponent,
    private val view: IStaticCellView,
    private val list: ArrayList<IAction>
) : (String, ActionResult, String?) -> Unit {
    override fun invoke(layerId: String, actionResult: ActionResult, key: String?) {
        // Only handle the result of the layer's current task.
        if (component.getTaskUid(layerId) != key) {
            return
        }
        component.checkAutoActions(view, list, actionResult)
    }
}
