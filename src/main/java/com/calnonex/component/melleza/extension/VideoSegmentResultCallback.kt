/*
 * Sends a layer's ActionResult on to component.checkAutoActions with the view and list captured at
 * construction. It returns without action when the key is not the layer's current task uid.
 */
package com.calnonex.component.melleza.extension

import com.calnonex.component.base.component.static_edit.ActionResult
import com.calnonex.component.base.component.static_edit.IStaticCellView
import com.calnonex.component.base.component.static_edit.icellview.IAction
import com.calnonex.component.melleza.MelleZaComponent

internal class VideoSegmentResultCallback(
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
