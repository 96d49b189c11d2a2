/*
 * Adapts a four-argument segmentation callback to a three-argument one, passing on the old bitmap,
 * the mask and the detection result and dropping the new bitmap.
 */
package com.calnonex.component.segment

import android.graphics.Bitmap
import facefusion.FaceFusionResult2

/**
 * 直接返回抠图的Bitmap
 */
class SimpleFaceSegmentWithoutUI(private val callback: (Bitmap?, Bitmap?, FaceFusionResult2?) -> Unit):
    (Bitmap?, Bitmap?, Bitmap?, FaceFusionResult2?) -> Unit {

    override operator fun invoke(
        segmentBitmapNew: Bitmap?,
        segmentBitmapOld: Bitmap?,
        segmentMask: Bitmap?,
        fd: FaceFusionResult2?
    ) {
        callback.invoke(segmentBitmapOld,segmentMask,fd)
    }
}
