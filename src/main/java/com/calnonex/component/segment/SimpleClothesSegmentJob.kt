/*
 * Runs clothes segmentation and returns a new full-size bitmap holding only the source pixels
 * under the mask; the detection result goes into detectResult and the mask is read from
 * maskBitmap.
 */
package com.calnonex.component.segment

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PaintFlagsDrawFilter
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import com.cydelor.facesegment.FaceSegmentEngine
import kotlin.jvm.internal.Ref
import utils.isCloudEngineEnable
import facefusion.FaceFusionResult2

/**
 * Simple clothes segmentation flow.
 */
internal fun simpleClothesSegmentJob(
    mContext: Context,
    engine: FaceSegmentEngine,
    mSegmentComponent: SegmentComponent,
    detectResult: Ref.ObjectRef<FaceFusionResult2?>,
    sourceBitmap: Bitmap,
    maskBitmap: Ref.ObjectRef<Bitmap?>,
    isFold : Boolean
) : Bitmap {

    // Cloud processing is used only when the context setting and the component both allow it.
    val isCloud = mContext.isCloudEngineEnable()
    val enableCloudFor =
        mSegmentComponent.isCloudAlgorithm() && isCloud
    engine.setCloudEnable(enableCloudFor)

    detectResult.element = engine.segmentClothes(sourceBitmap, maskBitmap.element, isFold)
    // The mask must be non-null after segmenting or this throws; compositing uses a mutable copy.
    val safCropMaskBitmap = maskBitmap.element!!.copy(Bitmap.Config.ARGB_8888, true)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    val segmentBitmapNew = Bitmap.createBitmap(sourceBitmap.width, sourceBitmap.height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(segmentBitmapNew)
    canvas.drawFilter =
        PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    canvas.drawBitmap(sourceBitmap, 0F, 0F, paint)
    // Keep only the source pixels covered by the mask
    paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)
    // The mask is drawn unscaled at the origin, so it must match the source size.
    canvas.drawBitmap(safCropMaskBitmap, 0F, 0F, paint)
    return segmentBitmapNew
}
