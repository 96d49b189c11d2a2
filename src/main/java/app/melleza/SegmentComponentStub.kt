/*
 * Implements the segmentation component interface with empty bodies and constant return values.
 * Every segmentation entry point ignores its bitmaps and never calls its result callback. The
 * getters return an empty array, null, zero or false. Configs, listeners and callbacks handed in
 * are not stored, so there is no shared state and no required call order. The bitmap pool
 * accessors hand off to the interface defaults.
 */
package app.melleza

import android.content.Context
import android.graphics.Bitmap
import com.cydelor.facesegment.FaceSegmentView
import com.cydelor.facesegment.SegmentView
import com.calnonex.component.base.component.segment.ISegmentCallback
import com.calnonex.component.base.component.segment.ISegmentComponent
import com.calnonex.component.base.component.segment.ISegmentConfig
import com.calnonex.component.base.component.segment.KSizeLevel
import pool.BmpPool
import facefusion.FaceFusionResult2

class SegmentComponentStub : ISegmentComponent {
    override fun getBmpPool(): BmpPool {
        return super.getBmpPool()
    }

    override fun setBmpPool(bmpPool: BmpPool?) {
        return super.setBmpPool(bmpPool)
    }

    /**
     * A new empty array rather than null, so callers iterating the result see zero bitmaps without
     * a null check.
     */
    override fun getSegmentResult(): Array<Bitmap?> {
        return emptyArray()
    }

    override fun getSegmentView(): SegmentView? {
        return null
    }

    override fun clearRes() {
    }

    /**
     * None of the WithoutUI variants in this class calls resultBlock, so a caller waiting for the
     * segmented bitmaps gets no callback at all.
     */
    override fun simpleClothesSegmentWithoutUI(
        context: Context,
        sourceBitmap: Bitmap,
        size: Int,
        flag: Boolean,
        resultBlock: (Bitmap?, Bitmap?, FaceFusionResult2?) -> Unit
    ) {
    }

    override fun simpleRoiSegmentWithoutUI(
        context: Context,
        sourceBitmap: Bitmap,
        size: Int,
        level: KSizeLevel,
        ksize: Int,
        flag: Boolean,
        resultBlock: (Bitmap?, Bitmap?, Bitmap?, FaceFusionResult2?) -> Unit
    ) {
    }

    override fun simpleSkySegmentWithoutUI(
        context: Context,
        sourceBitmap: Bitmap,
        size: Int,
        flag: Boolean,
        resultBlock: (Bitmap?, Bitmap?, FaceFusionResult2?) -> Unit
    ) {
    }

    override fun simpleSegmentWithoutUI(
        context: Context,
        sourceBitmap: Bitmap,
        size: Int,
        level: KSizeLevel,
        ksize: Int,
        flag: Boolean,
        resultBlock: (Bitmap?, Bitmap?, Bitmap?, FaceFusionResult2?) -> Unit
    ) {
    }

    override fun simpleRoiFaceSegmentWithoutUI(
        context: Context,
        sourceBitmap: Bitmap,
        size: Int,
        flag: Boolean,
        secondFlag: Boolean,
        resultBlock: (Bitmap?, Bitmap?, FaceFusionResult2?) -> Unit
    ) {
    }

    override fun simpleFaceSegmentWithoutUI(
        context: Context,
        sourceBitmap: Bitmap,
        size: Int,
        flag: Boolean,
        secondFlag: Boolean,
        resultBlock: (Bitmap?, Bitmap?, FaceFusionResult2?) -> Unit
    ) {
    }

    override fun setSegmentConfig(config: ISegmentConfig) {
    }

    /**
     * The three doSegment overloads differ only in what they accept; each discards its arguments.
     */
    override fun doSegment(sourceBitmap: Bitmap, maskBitmap: Bitmap) {
    }

    override fun doSegment(sourceBitmap: Bitmap, level: KSizeLevel) {
    }

    override fun doSegment(sourceBitmap: Bitmap) {
    }

    override fun displayResult(show: Boolean) {

    }

    /**
     * Returns 0 for any bitmap and level, so a caller that uses this as a blur kernel size gets
     * zero.
     */
    override fun getSmoothBlurKsize(sourceBitmap: Bitmap, level: KSizeLevel): Int {
        return 0
    }

    override fun setSegmentSize(size: Float) {

    }

    override fun cancelSegmentEdit() {

    }

    override fun saveSegmentEdit() {
    }

    override fun setFaceSegmentListener(faceSegmentListener: FaceSegmentView.FaceSegmentListener) {

    }

    override fun showPaintSize(show: Boolean) {
    }

    override fun showMask(sourceBitmap: Bitmap, maskBitmap: Bitmap, orgmaskBitmap: Bitmap) {

    }

    /**
     * Both step checks report false, so controls driven by them stay disabled, matching preSetup
     * and nextSetup, which do nothing.
     */
    override fun isNextSetupEnable(): Boolean {
        return false
    }

    override fun isPreSetupEnable(): Boolean {
        return false
    }

    override fun changeEditMode(editMode: Boolean) {
    }

    override fun preSetup() {
    }

    override fun useCloudAlgorithm(useCloud: Boolean) {

    }

    override fun nextSetup() {

    }

    /**
     * The callback is not kept, so a nonnull callback receives no segmentation events and null is
     * accepted the same way.
     */
    override fun setSegmentCallback(callback: ISegmentCallback?) {
    }
}
