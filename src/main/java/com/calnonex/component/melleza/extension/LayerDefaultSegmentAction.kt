/*
 * Wraps a five-argument block and its arguments into a no-argument function that can be run later.
 */
package com.calnonex.component.melleza.extension

import android.graphics.Bitmap
import com.calnonex.component.base.component.static_edit.icellview.IAction
import kotlin.jvm.internal.Ref
import facefusion.FaceFusionResult

internal class LayerDefaultSegmentAction(
    private val block: (Bitmap, Bitmap?, IAction, String, FaceFusionResult) -> Unit,
    private val firstBitmap: Bitmap,
    private val bitmapRef: Ref.ObjectRef<Bitmap?>,
    private val action: IAction,
    private val key: String,
    private val faceResult: FaceFusionResult
) : () -> Unit {
    override fun invoke() {
        // bitmapRef.element is read only when invoke runs, so a bitmap stored after construction
        // is passed, and null is passed if none was stored.
        block(
            firstBitmap,
            bitmapRef.element,
            action,
            key,
            faceResult
        )
    }
}
