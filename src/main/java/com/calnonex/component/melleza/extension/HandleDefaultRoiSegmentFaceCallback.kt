/*
 * Zero-argument function object that captures an action, a task uid and a fusion result, then
 * passes them to block in that order when invoked.
 */
package com.calnonex.component.melleza.extension

import com.calnonex.component.base.component.static_edit.icellview.IAction
import facefusion.FaceFusionResult2

internal class HandleDefaultRoiSegmentFaceCallback(
    private val block: (IAction, String, FaceFusionResult2) -> Unit,
    private val action: IAction,
    private val taskUid: String,
    private val result: FaceFusionResult2
) : () -> Unit {
    override fun invoke() = callBlock()

    private fun callBlock() {
        block(action, taskUid, result)
    }
}
