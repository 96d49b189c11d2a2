/*
 * Forwards segmentation results to a four-argument callback, replacing the incoming mask with the
 * mask held at construction, cropped to the given rect when possible.
 */
package com.calnonex.component.segment

import android.graphics.Bitmap
import android.graphics.Rect
import facefusion.FaceFusionResult2

/**
 * 直接返回抠图的Bitmap
 */
class SimpleRoiSegmentWithoutUI(private val maskBitmap: Bitmap, private val callback: (Bitmap?, Bitmap?, Bitmap?, FaceFusionResult2?) -> Unit):
    (Bitmap?, Bitmap?, Bitmap?, Rect?, FaceFusionResult2?) -> Unit {

    override operator fun invoke(
        segmentBitmapNew: Bitmap?,
        segmentBitmapOld: Bitmap?,
        segmentMask: Bitmap?,
        rect: Rect?,
        fd: FaceFusionResult2?
    ) {
            // An absent or empty rect or mask sends the whole stored mask.
            if (rect != null && (maskBitmap.width > 0) && (maskBitmap.height > 0)
                && rect.width() > 0 && rect.height() > 0) {
                // Rect (10, 20)–(110, 220) yields a 100×200 crop; a rect past the mask's edges
                // makes createBitmap throw.
                val segmentMaskNew = Bitmap.createBitmap(maskBitmap,rect.left, rect.top, rect.width(), rect.height())
                callback.invoke(segmentBitmapNew,segmentBitmapOld,segmentMaskNew,fd)
            } else {
                callback.invoke(segmentBitmapNew,segmentBitmapOld,maskBitmap,fd)
            }

    }
}
