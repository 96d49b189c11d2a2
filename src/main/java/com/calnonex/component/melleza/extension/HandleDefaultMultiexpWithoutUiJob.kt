/*
 * Suspend function object that, whenever it runs, reports a failed ActionResult for its action to
 * checkAutoActions.
 */
package com.calnonex.component.melleza.extension

import com.calnonex.component.base.component.static_edit.ActionResult
import com.calnonex.component.base.component.static_edit.IStaticCellView
import com.calnonex.component.base.component.static_edit.icellview.IAction
import com.calnonex.component.melleza.MelleZaComponent
import kotlinx.coroutines.CoroutineScope

internal class HandleDefaultMultiexpWithoutUiJob(
    private val component: MelleZaComponent,
    private val view: IStaticCellView,
    private val list: ArrayList<IAction>,
    private val action: IAction
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // It has no task uid check, so the failure is reported unconditionally each time the job
        // is invoked.
        checkAutoActions(component, view, list, ActionResult(false, action))
    }
}
