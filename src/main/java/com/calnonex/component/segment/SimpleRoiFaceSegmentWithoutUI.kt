/*
 * Turns a four-argument segmentation result into a three-argument callback of new bitmap, old
 * bitmap and detection result.
 */
package com.calnonex.component.segment

import android.graphics.Bitmap
import facefusion.FaceFusionResult2

/**
 * 直接返回抠图的Bitmap
 */
class SimpleRoiFaceSegmentWithoutUI(private val callback: (Bitmap?, Bitmap?, FaceFusionResult2?) -> Unit):
    (Bitmap?, Bitmap?, Bitmap?, FaceFusionResult2?) -> Unit {

    override operator fun invoke(
        segmentBitmapNew: Bitmap?,
        segmentBitmapOld: Bitmap?,
        segmentMask: Bitmap?,
        fd: FaceFusionResult2?
    ) {
        // The mask is recycled before forwarding, so nobody may use it afterwards.
        segmentMask?.recycle()
        callback.invoke(segmentBitmapNew,segmentBitmapOld,fd)
    }
}
