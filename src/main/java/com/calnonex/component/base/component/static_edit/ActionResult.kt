package com.calnonex.component.base.component.static_edit

import com.calnonex.component.base.component.static_edit.icellview.IAction
import facefusion.FaceFusionResult2

/**
 * success and cloudAlgoResult can change after creation, while action stays fixed.
 */
data class ActionResult(
    var success: Boolean,
    val action: IAction,
    var cloudAlgoResult: FaceFusionResult2? = null
)
