/*
 * Segments a source bitmap, optionally smooths the mask, and returns the source pixels kept by
 * that mask, optionally cropped to their bounds. Side results go out through the Refs: detection
 * result in detectResult, final mask in safCropMaskBitmap, crop rect in segmentRect.
 */
package com.calnonex.component.segment

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PaintFlagsDrawFilter
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import com.cydelor.facesegment.FaceSegmentEngine
import com.calnonex.component.base.component.segment.KSizeLevel
import kotlin.jvm.internal.Ref
import utils.getRect
import utils.isCloudEngineEnable
import facefusion.FaceFusionResult2

/**
 * Simple segmentation flow.
 */
internal fun simpleSegmentJob(
    mContext: Context,
    engine: FaceSegmentEngine,
    mSegmentComponent: SegmentComponent,
    detectResult: Ref.ObjectRef<FaceFusionResult2?>,
    sourceBitmap: Bitmap,
    maskBitmap: Ref.ObjectRef<Bitmap?>,
    segmentType: Int,
    useRefinement: Boolean,
    refinementKsizeLevel: KSizeLevel,
    safCropMaskBitmap: Ref.ObjectRef<Bitmap?>,
    blurKsize: Int,
    returnRect: Boolean,
    segmentRect: Ref.ObjectRef<Rect?>,
): Bitmap {

    val isCloud = mContext.isCloudEngineEnable()
    val enableCloudFor =
        mSegmentComponent.isCloudAlgorithm() && isCloud
    engine.setCloudEnable(enableCloudFor)

    if (mSegmentComponent.getConfig() == null) {
        // Without a config, fall back to segment type 1 without refinement
        detectResult.element = engine.segment(sourceBitmap, maskBitmap.element, 1, false)
    } else {
        detectResult.element = engine.segment(sourceBitmap, maskBitmap.element, segmentType, useRefinement)
    }

    // Smoothing runs for any level other than NONE; setBlurKsize must come first because
    // smoothMask takes its last argument from getBlurKsize.
    if (refinementKsizeLevel != KSizeLevel.NONE) {
        mSegmentComponent.setBlurKsize(
            mSegmentComponent.getSmoothBlurKsize(sourceBitmap, refinementKsizeLevel)
        )
        safCropMaskBitmap.element = engine.smoothMask(
            maskBitmap.element, blurKsize, 2, mSegmentComponent.getBlurKsize()
        )
    } else {
        // With no smoothing the mask is still copied, so safCropMaskBitmap is a separate mutable
        // bitmap; maskBitmap.element must be non-null here.
        safCropMaskBitmap.element =
            maskBitmap.element!!.copy(Bitmap.Config.ARGB_8888, true)
    }

    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    val segmentBitmapNew = Bitmap.createBitmap(sourceBitmap.width, sourceBitmap.height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(segmentBitmapNew)
    canvas.drawFilter =
        PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    canvas.drawBitmap(sourceBitmap, 0F, 0F, paint)
    // Keep only the source pixels covered by the mask
    paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)
    canvas.drawBitmap(safCropMaskBitmap.element!!, 0F, 0F, paint)
    if (returnRect) {
        segmentRect.element = segmentBitmapNew.getRect()
        val width: Int = safCropMaskBitmap.element!!.width
        val height: Int = safCropMaskBitmap.element!!.height
        // The rect taken from the masked bitmap is adjusted by the component against the mask's
        // width and height before cropping.
        mSegmentComponent.expandSegmentRect(width, height, segmentRect.element!!)

        // If the adjusted rect is empty the original sourceBitmap itself is returned, unmasked and
        // uncropped.
        if (segmentRect.element!!.width() > 0 && segmentRect.element!!.height() > 0) {
            val cuttingBitmap = Bitmap.createBitmap(
                segmentBitmapNew, segmentRect.element!!.left, segmentRect.element!!.top, segmentRect.element!!.width(), segmentRect.element!!.height()
            )
            // The full-size masked bitmap is recycled once the crop is made, so only the crop
            // stays usable.
            segmentBitmapNew.recycle()
            return cuttingBitmap
        } else {
            return sourceBitmap
        }
    } else {
        // Without returnRect the full-size masked bitmap is returned and segmentRect is left
        // untouched.
        return segmentBitmapNew
    }
}
