package com.calnonex.component.base.component.static_edit

import com.calnonex.component.base.component.static_edit.icellview.IAction
import facefusion.FaceFusionResult2

/**
 * The outcome of one action of a layer: whether it worked, the action, and the algorithm's result
 * (a local algorithm's, or the cloud combination's with its mask).
 * success and cloudAlgoResult can change after creation, while action stays fixed.
 */
data class ActionResult(
    var success: Boolean,
    val action: IAction,
    var cloudAlgoResult: FaceFusionResult2? = null
)
