/*
 * Zero-argument function object that binds a source bitmap, a shared bitmap reference, an action,
 * a task uid and a fusion result, then passes them to block when invoked.
 */
package com.calnonex.component.melleza.extension

import android.graphics.Bitmap
import com.calnonex.component.base.component.static_edit.icellview.IAction
import kotlin.jvm.internal.Ref
import facefusion.FaceFusionResult2

internal class HandleDefaultSegmentSkyCallback(
    private val block: (Bitmap, Bitmap?, IAction, String, FaceFusionResult2) -> Unit,
    private val sourceBitmap: Bitmap,
    private val resultRef: Ref.ObjectRef<Bitmap?>,
    private val action: IAction,
    private val taskUid: String,
    private val result: FaceFusionResult2
) : () -> Unit {
    override fun invoke() = callBlock()

    private fun callBlock() {
        // resultRef.element is read at call time, not at construction, so a bitmap stored into the
        // ref later is still seen, and a ref never set yields null.
        block(sourceBitmap, resultRef.element, action, taskUid, result)
    }
}
