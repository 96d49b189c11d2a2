// Stand-in for the face segment SDK's paint layer of its segment edit view: it segments the view's
// picture (through a FaceSegmentEngine), keeps the mask and the original mask, and cuts the result.
package com.cydelor.facesegment

import android.graphics.Bitmap
import android.graphics.Color
import pool.BmpPool

class SegmentPaint internal constructor(private val view: SegmentView) {
    var maskBmp: Bitmap? = null
        internal set
    var orgmaskBmp: Bitmap? = null
        private set

    /**
     * Segments the picture with engine; the filters get the frame (0) and may refine it.
     */
    fun renderOriginalImage(
        engine: FaceSegmentEngine?,
        temporalFilter: ((Int) -> Unit)? = null,
        spatialFilter: ((Int) -> Unit)? = null,
        ksize: Int = 0
    ): SegmentPaint {
        val image = view.image ?: return this
        val mask = FaceSegmentEngine.foregroundMask(image)
        temporalFilter?.invoke(0)
        spatialFilter?.invoke(0)
        maskBmp = if (ksize > 0) engine?.smoothMask(mask, ksize, 2, ksize) ?: mask else mask
        if (orgmaskBmp == null) orgmaskBmp = mask.copy(Bitmap.Config.ARGB_8888, true)
        view.setMaskBitmap(maskBmp)
        return this
    }

    fun renderOriginalImage(): SegmentPaint {
        view.setMaskBitmap(maskBmp)
        return this
    }

    /**
     * Starts from a mask made before (and its original, when given).
     */
    fun recoverMask(mask: Bitmap, asOriginal: Boolean, orgMask: Bitmap? = null): SegmentPaint {
        maskBmp = mask.copy(Bitmap.Config.ARGB_8888, true)
        orgmaskBmp = (orgMask ?: if (asOriginal) mask else orgmaskBmp)?.copy(Bitmap.Config.ARGB_8888, true)
        return this
    }

    /**
     * The picture cut out by the mask, in a bitmap from pool.
     */
    fun getResultBmp(pool: BmpPool): Bitmap? {
        val image = view.image ?: return null
        val mask = maskBmp ?: return null
        val w = image.width
        val h = image.height
        val out = pool.acquire(w, h)
        val px = IntArray(w * h)
        val m = IntArray(w * h)
        image.getPixels(px, 0, w, 0, 0, w, h)
        FaceSegmentEngine.scaleNearest(mask, w, h).getPixels(m, 0, w, 0, 0, w, h)
        for (i in px.indices) if (Color.alpha(m[i]) == 0) px[i] = Color.TRANSPARENT
        out.setPixels(px, 0, w, 0, 0, w, h)
        return out
    }
}
