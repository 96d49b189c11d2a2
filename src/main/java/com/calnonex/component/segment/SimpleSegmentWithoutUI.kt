/*
 * Passes segmentation results on to a four-argument callback unchanged, dropping only the Rect.
 */
package com.calnonex.component.segment

import android.graphics.Bitmap
import android.graphics.Rect
import facefusion.FaceFusionResult2

/**
 * 直接返回抠图的Bitmap
 */
class SimpleSegmentWithoutUI(private val callback: (Bitmap?, Bitmap?, Bitmap?, FaceFusionResult2?) -> Unit):
    (Bitmap?, Bitmap?, Bitmap?, Rect?, FaceFusionResult2?) -> Unit {

    override operator fun invoke(
        segmentBitmapNew: Bitmap?,
        segmentBitmapOld: Bitmap?,
        segmentMask: Bitmap?,
        rect: Rect?,
        fd: FaceFusionResult2?
    ) {
        // The new bitmap, old bitmap, mask and detection result keep their order.
        callback.invoke(segmentBitmapNew,segmentBitmapOld,segmentMask,fd)
    }
}
