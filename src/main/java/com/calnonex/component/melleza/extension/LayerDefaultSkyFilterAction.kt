/*
 * Delays a call to component.checkAutoActions behind a no-argument function. The stored action and
 * face result are wrapped in an ActionResult whose first argument is always true.
 */
package com.calnonex.component.melleza.extension

import com.calnonex.component.base.component.static_edit.ActionResult
import com.calnonex.component.base.component.static_edit.IStaticCellView
import com.calnonex.component.base.component.static_edit.icellview.IAction
import com.calnonex.component.melleza.MelleZaComponent
import facefusion.FaceFusionResult

internal class LayerDefaultSkyFilterAction(
    private val component: MelleZaComponent,
    private val view: IStaticCellView,
    private val list: ArrayList<IAction>,
    private val action: IAction,
    private val faceResult: FaceFusionResult
) : () -> Unit {
    override fun invoke() {
        // A new ActionResult is built on each invoke, so two calls pass two separate objects
        // holding the same action and face result.
        component.checkAutoActions(
            view,
            list,
            ActionResult(
                true,
                action,
                faceResult
            )
        )
    }
}
