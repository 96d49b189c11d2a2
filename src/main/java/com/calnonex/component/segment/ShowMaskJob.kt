/*
 * Forwards the original bitmap and its mask to a SegmentView for display.
 */
package com.calnonex.component.segment

import android.graphics.Bitmap
import com.cydelor.facesegment.SegmentView

internal fun showMaskJob(segmentView: SegmentView, originBitmap: Bitmap, maskBitmap: Bitmap) {
    segmentView.showMask(originBitmap, maskBitmap)
}
