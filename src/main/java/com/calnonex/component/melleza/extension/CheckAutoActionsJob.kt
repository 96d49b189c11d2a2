/*
 * Wraps a single call as a suspending job: invoking it asks the component to save the auto-edit
 * parameters for the view's layer.
 */
package com.calnonex.component.melleza.extension

import com.calnonex.component.base.component.static_edit.IStaticCellView
import com.calnonex.component.melleza.MelleZaComponent

internal class CheckAutoActionsJob(
    private val component: MelleZaComponent,
    private val view: IStaticCellView
) {
    suspend operator fun invoke() {
        component.saveAutoEditParam(view.layerId)
    }
}
