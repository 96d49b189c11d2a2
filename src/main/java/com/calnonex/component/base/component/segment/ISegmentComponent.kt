package com.calnonex.component.base.component.segment

import android.content.Context
import android.graphics.Bitmap
import com.cydelor.facesegment.FaceSegmentView
import com.cydelor.facesegment.SegmentView
import com.calnonex.component.base.BitmapPoolHolder
import facefusion.FaceFusionResult2

/**
 * Segmentation component. The segment callback, config and face listener are each set through
 * their own method.
 */
interface ISegmentComponent : BitmapPoolHolder {
    /** Cuts the subject out of [sourceBitmap]; [block] gets the cut-out subject and its mask. */
    fun segmentManual(context: Context, sourceBitmap: Bitmap, color: Int, block: (Bitmap?, Bitmap?) -> Unit) {
        simpleSegmentWithoutUI(context, sourceBitmap, color, KSizeLevel.NONE, 0, false) { fore, mask, _, _ -> block(fore, mask) }
    }

    fun useCloudAlgorithm(l: Boolean)
    fun setSegmentConfig(config: ISegmentConfig)
    fun showPaintSize(isShow: Boolean)
    fun doSegment(sourceBitmap: Bitmap, level: KSizeLevel)
    fun doSegment(sourceBitmap: Bitmap)
    fun doSegment(sourceBitmap: Bitmap, maskBitmap: Bitmap)
    fun showMask(sourceBitmap: Bitmap, maskBitmap: Bitmap, orgmaskBitmap: Bitmap)
    fun saveSegmentEdit()
    fun cancelSegmentEdit()
    fun isPreSetupEnable(): Boolean
    fun isNextSetupEnable(): Boolean
    fun preSetup()
    fun nextSetup()
    fun changeEditMode(editMode: Boolean)
    fun setSegmentCallback(callback: ISegmentCallback?)
    fun setFaceSegmentListener(faceSegmentListener: FaceSegmentView.FaceSegmentListener)
    fun getSegmentView(): SegmentView?
    fun getSegmentResult(): Array<Bitmap?>
    fun getSmoothBlurKsize(sourceBitmap: Bitmap, level: KSizeLevel): Int
    fun setSegmentSize(size: Float)
    fun displayResult(isDisplay: Boolean)
    fun clearRes()
    fun simpleSegmentWithoutUI( context: Context, sourceBitmap: Bitmap, color: Int, level: KSizeLevel, blurScale: Int, smoothSegment: Boolean, resultBlock: (Bitmap?, Bitmap?, Bitmap?, FaceFusionResult2?) -> Unit )
    fun simpleRoiSegmentWithoutUI( context: Context, sourceBitmap: Bitmap, color: Int, level: KSizeLevel, blurScale: Int, smoothSegment: Boolean, resultBlock: (Bitmap?, Bitmap?, Bitmap?, FaceFusionResult2?) -> Unit )
    fun simpleFaceSegmentWithoutUI( context: Context, sourceBitmap: Bitmap, color: Int, isRatioAdjust: Boolean, smoothSegment: Boolean, resultBlock: (Bitmap?, Bitmap?, FaceFusionResult2?) -> Unit )
    fun simpleRoiFaceSegmentWithoutUI( context: Context, sourceBitmap: Bitmap, color: Int, isRatioAdjust: Boolean, smoothSegment: Boolean, resultBlock: (Bitmap?, Bitmap?, FaceFusionResult2?) -> Unit )
    fun simpleClothesSegmentWithoutUI( context: Context, sourceBitmap: Bitmap, color: Int, isRatioAdjust: Boolean, resultBlock: (Bitmap?, Bitmap?, FaceFusionResult2?) -> Unit )
    fun simpleSkySegmentWithoutUI( context: Context, sourceBitmap: Bitmap, color: Int, smoothSegment: Boolean, resultBlock: (Bitmap?, Bitmap?, FaceFusionResult2?) -> Unit )
}
