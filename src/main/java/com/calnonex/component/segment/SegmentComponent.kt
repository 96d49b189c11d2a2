/*
 * Wraps an interactive segmentation editor view and several one-shot background segmentation
 * helpers behind ISegmentComponent. setSegmentConfig points the fusion and cloud servers at the
 * configured host and builds the SegmentView on the main scope. The doSegment and showMask methods
 * then have the view's paint render or restore a mask on Dispatchers.Default, bracketed by
 * startHandleEffect and finishHandleEffect callbacks. Undo and redo availability lives in two
 * flags that are refreshed after each undo, redo or touch release. saveSegmentEdit snapshots the
 * result and both masks, getSegmentResult hands out copies of them, and clearRes frees them and
 * drops the view, callback and config. Each *WithoutUI path builds its own engine and solid-colour
 * mask bitmaps, runs the segmentation in a fresh MainScope, passes the results to the caller's
 * block, then releases the engine and recycles its masks.
 */
package com.calnonex.component.segment

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PaintFlagsDrawFilter
import android.graphics.Rect
import cloud.CloudServer
import com.cydelor.common.utils.Logger2
import com.cydelor.facesegment.FaceSegmentEngine
import com.cydelor.facesegment.FaceSegmentView
import com.cydelor.facesegment.SegmentView
import com.calnonex.component.base.component.segment.ISegmentCallback
import com.calnonex.component.base.component.segment.ISegmentComponent
import com.calnonex.component.base.component.segment.ISegmentConfig
import com.calnonex.component.base.component.segment.KSizeLevel
import facefusion.FaceFusionResult2
import fusion.FusionServer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlin.math.max
import kotlin.jvm.internal.Ref

class SegmentComponent : ISegmentComponent, FaceSegmentView.ActionUpListener {

    private var logTag = "SegmentComponent"
    /**
     * Stays null until the coroutine launched by initSegmentView runs, and again after clearRes;
     * every operation goes through ?.let, so calls in those windows silently do nothing.
     */
    private var segmentView: SegmentView? = null
    private var config: ISegmentConfig? = null
    private var callback: ISegmentCallback? = null

    /**
     * Exposed through isPreSetupEnable and isNextSetupEnable; recomputed by preSetup, nextSetup
     * and onSegmentActionUp, and reset to false by clearRes.
     */
    private var preSetupEnabled = false
    private var nextSetupEnabled = false

    /**
     * Comes from the bitmap pool, so it is handed back with getBmpPool().release rather than
     * recycled, unlike the two mask fields below.
     */
    private var segmentBitmap: Bitmap? = null
    private var maskBitmap: Bitmap? = null
    private var orgMaskBitmap: Bitmap? = null //保留最原始的mask

    /**
     * Kernel size chosen by the last level-based doSegment; also read and written through
     * getBlurKsize and setBlurKsize.
     */
    private var blurKsize = 0

    /**
     * MainScope runs on the main dispatcher, so the code between async calls touches the view on
     * the main thread.
     */
    private var scope = MainScope()

    /**
     * Reapplied to the view after every undo and redo, and set back to true by clearRes.
     */
    private var editMode: Boolean = true

    /**
     * Record count at which preSetup treats the history as full; see the worked case there.
     */
    private val preSetupThreshold = 99

    /**
     * Only stored here and read back through isCloudAlgorithm.
     */
    private var cloudAlgorithm = true

    override fun useCloudAlgorithm(enable: Boolean) {
        cloudAlgorithm = enable
    }

    /**
     * Returns a source-sized ARGB_8888 bitmap uniformly filled with maskColor; a recycled source
     * gives null, which callers treat as "no result".
     */
    private fun createMaskBitmap(maskColor: Int, sourceImg: Bitmap): Bitmap? {
        if (sourceImg.isRecycled) {
            return null
        }
        val maskBitmap =
                Bitmap.createBitmap(sourceImg.width, sourceImg.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(maskBitmap)
        canvas.drawFilter = PaintFlagsDrawFilter(
                0,
                Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG
        )
        canvas.drawColor(maskColor)
        return maskBitmap
    }

    /**
     * The host must be set on both servers before any segmentation runs; the view itself is built
     * later, asynchronously.
     */
    override fun setSegmentConfig(config: ISegmentConfig) {
        this.config = config
        FusionServer.getInstance().setHost(config.segmentHost)
        CloudServer.getInstance().setHost(config.segmentHost)
        initSegmentView()
    }

    private fun initSegmentView() {
        config?.let { config ->
            scope.launch {
                this@SegmentComponent.segmentView = SegmentView(config.context)
                this@SegmentComponent.segmentView?.let { segmentView ->
                    segmentView.setOptionEnabled(false)
                    segmentView.setShowPaintSize(false)
                    segmentView.setPaintColor(config.paintColor)
                    segmentView.setCoverColor(config.coverColor)
                    segmentView.setMaskColor(config.maskColor)
                    segmentView.setActionUpListener(this@SegmentComponent)
                    segmentView.setPaintWidth(config.paintSize)
                    segmentView.setKsize(config.ksize)
                    // Signals that segmentView now exists; before this, the editing calls have no
                    // view to act on.
                    callback?.conditionReady()
                }
            }
        }
    }

    override fun showPaintSize(isShow: Boolean) {
        segmentView?.let {
            it.setShowPaintSize(isShow)
            it.invalidate()
        }
    }

    override fun doSegment(sourceBitmap: Bitmap, level: KSizeLevel) {
        // Reset before the coroutine starts, so readers of getBlurKsize see 0 until the new size
        // is computed on the background thread.
        blurKsize = 0
        scope.launch {
            segmentView?.let { segmentView ->
                callback?.startHandleEffect()
                segmentView.setImage(sourceBitmap)
                segmentView.setOptionMode(true)
                // The heavy work runs on Dispatchers.Default, while the surrounding view calls
                // stay on the main thread.
                val job = async(Dispatchers.Default) {
                    // Kernel size depends on pixel count and level; see getSmoothBlurKsize.
                    blurKsize = getSmoothBlurKsize(sourceBitmap, level)
                    //边缘分割
                    val saliency = VideoSaliencySegmentV2.getVideoSaliencyHair(
                            sourceBitmap.width,
                            sourceBitmap.height
                    )
                    // Renders with a fresh engine and two per-frame callbacks, the second one
                    // filtering against the source bitmap with the same blurKsize.
                    segmentView.getPaint().renderOriginalImage(
                            generateInstance(blurKsize),
                            { frame: Int ->
                                saliency.temporalFilter(frame)
                            },
                            { frame: Int ->
                                saliency.spatMedianFilter(
                                        frame,
                                        sourceBitmap,
                                        blurKsize
                                )
                            }, blurKsize
                    )
                }
                // The view is invalidated right away rather than after await; finishHandleEffect
                // is only sent once the render job completes.
                segmentView.postInvalidate()
                job.await()
                callback?.finishHandleEffect()
            }
        }
    }

    override fun doSegment(sourceBitmap: Bitmap) {
        scope.launch {
            segmentView?.let { segmentView ->
                callback?.startHandleEffect()
                segmentView.setImage(sourceBitmap)
                segmentView.setOptionMode(true)
                val job = async(Dispatchers.Default) {
                    segmentView.getPaint().renderOriginalImage(generateInstance())
                }
                segmentView.postInvalidate()
                job.await()
                callback?.finishHandleEffect()
            }
        }
    }

    /**
     * Restores an existing mask instead of computing one; the whole job, including postInvalidate,
     * is skipped when config has been cleared.
     */
    override fun doSegment(sourceBitmap: Bitmap, maskBitmap: Bitmap) {
        scope.launch {
            segmentView?.let { segmentView ->
                callback?.startHandleEffect()
                segmentView.setImage(sourceBitmap)

                segmentView.setOptionMode(true)
                config?.let {
                    val job = async(Dispatchers.Default) {
                        segmentView.getPaint()
                                .recoverMask(maskBitmap, true).renderOriginalImage()
                    }
                    segmentView.postInvalidate()
                    job.await()
                }
                callback?.finishHandleEffect()
            }
        }
    }

    /**
     * Like the mask overload above, but passes false and the original mask to recoverMask, so the
     * view can keep both.
     */
    override fun showMask(sourceBitmap: Bitmap, maskBitmap: Bitmap, orgmaskBitmap: Bitmap) {
        scope.launch {
            segmentView?.let { segmentView ->
                callback?.startHandleEffect()
                segmentView.setImage(sourceBitmap)
                segmentView.setOptionMode(true)
                config?.let {
                    val job = async(Dispatchers.Default) {
                        segmentView.getPaint().recoverMask(maskBitmap, false, orgmaskBitmap)
                                .renderOriginalImage()
                    }
                    segmentView.postInvalidate()
                    job.await()
                }
                callback?.finishHandleEffect()
            }
        }
    }

    /**
     * Three background jobs read the result and both masks from the view's paint in parallel; the
     * fields are assigned on the main thread after all awaits, and only then does saveEditResult
     * fire.
     */
    override fun saveSegmentEdit() {
        scope.launch {
            val resultJob = async(Dispatchers.Default) {
                segmentView?.let { segmentView ->
                    if (null != segmentBitmap && !segmentBitmap!!.isRecycled) {
                        getBmpPool().release(segmentBitmap)
                    }
                    segmentView.getPaint().getResultBmp(getBmpPool())
                }
            }

            val maskJob = async(Dispatchers.Default) { //拿SegmentView的白图
                segmentView?.let { segmentView ->
                    segmentView.getPaint().maskBmp
                }
            }

            val orgMaskJob = async(Dispatchers.Default) { //拿原始白图
                segmentView?.let { segmentView ->
                    segmentView.getPaint().orgmaskBmp
                }
            }

            segmentBitmap = resultJob.await()
            maskBitmap = maskJob.await()
            orgMaskBitmap = orgMaskJob.await()
            callback?.saveEditResult()
        }
    }

    override fun cancelSegmentEdit() {
        // The callback is captured first because clearRes nulls the field; without this,
        // cancelEdit would never be delivered.
        val cb = callback
        clearRes()
        cb?.cancelEdit()
    }

    override fun isPreSetupEnable(): Boolean {
        return preSetupEnabled
    }

    override fun isNextSetupEnable(): Boolean {
        return nextSetupEnabled
    }

    override fun preSetup() {
        // The history full check uses the counts from before this undo.
        segmentView?.let { segmentView ->
            val undoCount = segmentView.getRecordCount(0)
            val redoCount = segmentView.getRecordCount(1)
            val recordCount = undoCount + redoCount
            // For example, with 98 undo and 1 redo records the total is 99 and 1 == 99 - 99 + 1,
            // so the history counts as full and undo is disabled after this step; with 90 and 10
            // it does not.
            val isFull = recordCount >= preSetupThreshold && redoCount == recordCount - preSetupThreshold + 1
            // Undo only happens when the view reports a record of type 1; otherwise only the
            // callback below fires.
            if (segmentView.hasRecord(1)) {
                segmentView.undo()
                segmentView.setMode(editMode)
                if (isFull) {
                    this@SegmentComponent.preSetupEnabled = false
                } else {
                    this@SegmentComponent.preSetupEnabled = true
                    if (!segmentView.hasRecord(1)) {
                        this@SegmentComponent.preSetupEnabled = false
                    }
                }
                // After an undo, redo availability is read back from the view rather than assumed.
                this@SegmentComponent.nextSetupEnabled = segmentView.hasRecord(2)
            }
            // Fires whether or not an undo happened, so listeners always re-read both flags.
            callback?.updateEditRecord()
        }
    }

    override fun nextSetup() {
        segmentView?.let { segmentView ->
            if (segmentView.hasRecord(2)) {
                segmentView.redo()
                segmentView.setMode(editMode)
                this@SegmentComponent.nextSetupEnabled = true
                if (!segmentView.hasRecord(2)) {
                    this@SegmentComponent.nextSetupEnabled = false
                }
                this@SegmentComponent.preSetupEnabled = segmentView.hasRecord(1)
            }
            callback?.updateEditRecord()
        }
    }

    override fun changeEditMode(editMode: Boolean) {
        this.editMode = editMode
        segmentView?.setMode(editMode)
    }

    override fun setSegmentCallback(callback: ISegmentCallback?) {
        this.callback = callback
    }

    override fun setFaceSegmentListener(faceSegmentListener: FaceSegmentView.FaceSegmentListener) {
        segmentView?.setFaceSegmentListener(faceSegmentListener)
    }

    override fun getSegmentView(): SegmentView? {
        return segmentView
    }

    /**
     * The caller gets copies in the fixed order result, mask, original mask, so the later clearRes
     * or saveSegmentEdit calls that release or recycle the fields do not affect them; a missing or
     * recycled field yields a null slot.
     */
    override fun getSegmentResult(): Array<Bitmap?> {
        val retBitmap =
                if (segmentBitmap != null && !segmentBitmap!!.isRecycled) segmentBitmap!!.copy(
                        Bitmap.Config.ARGB_8888,
                        true
                ) else null
        val retMask = if (maskBitmap != null && !maskBitmap!!.isRecycled) maskBitmap!!.copy(
                Bitmap.Config.ARGB_8888,
                true
        ) else null
        val retOrgMask = orgMaskBitmap?.copy(
                Bitmap.Config.ARGB_8888,
                true
        )
        return arrayOf(retBitmap, retMask, retOrgMask)
    }

    /**
     * Picks a smoothing kernel from the pixel count and the level, in three bands: up to 691200,
     * above that up to 1228800, and above 1228800.
     */
    override fun getSmoothBlurKsize(sourceBitmap: Bitmap, level: KSizeLevel): Int {
        // NONE gives 0 for every image size, so no smoothing is applied.
        if (level == KSizeLevel.NONE) {
            return 0
        }
        // Any level not listed in a band also falls through to 0.
        var ksize = 0
        // 691200 = 960 * 720, 1228800 = 1280 * 960
        if (sourceBitmap.height * sourceBitmap.width > 691200) {
            if (sourceBitmap.height * sourceBitmap.width > 691200
                    && sourceBitmap.height * sourceBitmap.width <= 1228800) {
                ksize = when (level) {
                    KSizeLevel.LOW -> 11
                    KSizeLevel.MIDDLE -> 15
                    KSizeLevel.HIGH -> 25
                    else -> 0
                }
            } else if (sourceBitmap.height * sourceBitmap.width > 1228800) {
                ksize = when (level) {
                    KSizeLevel.LOW -> 15
                    KSizeLevel.MIDDLE -> 25
                    KSizeLevel.HIGH -> 35
                    else -> 0
                }
            }
        } else {
            ksize = when (level) {
                KSizeLevel.LOW -> 5
                KSizeLevel.MIDDLE -> 11
                KSizeLevel.HIGH -> 15
                else -> 0
            }
        }
        Logger2.debug(
                logTag,
                "getSmoothBlurKsize:level:$level, width:${sourceBitmap.width},height:${sourceBitmap.height},ksize:$ksize"
        )
        return ksize
    }

    override fun setSegmentSize(size: Float) {
        segmentView?.let { it.setPaintWidth(size) }
    }

    override fun displayResult(isDisplay: Boolean) {
        segmentView?.displayResult(isDisplay)
    }

    /**
     * Called by the view when a stroke ends; both flags are re-read from the view's history before
     * the callback fires.
     */
    override fun onSegmentActionUp() {
        segmentView?.let { segmentView ->
            preSetupEnabled = segmentView.hasRecord(1)
            nextSetupEnabled = segmentView.hasRecord(2)
            callback?.actionUp()
        }
    }

    /**
     * Frees the cached results, releases the view and drops the callback and config, so
     * setSegmentConfig has to run again before the editor can be used.
     */
    override fun clearRes() {
        if (segmentBitmap != null && !segmentBitmap!!.isRecycled) {
            getBmpPool().release(segmentBitmap)
        }
        segmentBitmap = null

        if (null != maskBitmap && !maskBitmap!!.isRecycled) {
            maskBitmap!!.recycle()
        }
        maskBitmap = null

        if (null != orgMaskBitmap && !orgMaskBitmap!!.isRecycled) {
            orgMaskBitmap!!.recycle()
        }
        orgMaskBitmap = null
        segmentView?.release()
        segmentView = null
        callback = null
        preSetupEnabled = false
        nextSetupEnabled = false
        editMode = true
        config = null
    }

    /**
     * Non-ROI path: the valid rect from simpleSegment is dropped and the result is passed through
     * uncropped.
     */
    override fun simpleSegmentWithoutUI(
            context: Context,
            sourceBitmap: Bitmap,
            color: Int,
            level: KSizeLevel,
            blurScale: Int,
            smoothSegment: Boolean,
            resultBlock: (Bitmap?, Bitmap?, Bitmap?, FaceFusionResult2?) -> Unit
    ) {
        simpleSegment(context, sourceBitmap, color, level, false, blurScale, smoothSegment) { cutout, mask, fullMask, _, fusionResult ->
            resultBlock(cutout, mask, fullMask, fusionResult)
        }
    }

    override fun simpleRoiSegmentWithoutUI(
            context: Context,
            sourceBitmap: Bitmap,
            color: Int,
            level: KSizeLevel,
            blurScale: Int,
            smoothSegment: Boolean,
            resultBlock: (Bitmap?, Bitmap?, Bitmap?, FaceFusionResult2?) -> Unit
    ) {
        // ROI path: crops only the cut-out to the grown valid rect; mask and fullMask keep the
        // source size.
        simpleSegment(context, sourceBitmap, color, level, true, blurScale, smoothSegment) { cutout: Bitmap?, mask: Bitmap?, fullMask: Bitmap?, validRect: Rect?, fusionResult: FaceFusionResult2? ->
            val rect = validRect ?: Rect()
            expandSegmentRect(sourceBitmap.width, sourceBitmap.height, rect)
            if (rect.isEmpty) {
                resultBlock(cutout, mask, fullMask, fusionResult)
                return@simpleSegment
            }
            // A new bitmap starts fully transparent, so pixels the cut-out does not cover stay
            // clear.
            val bitmap = Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            val paint = Paint()
            canvas.drawColor(Color.TRANSPARENT)
            val matrix = Matrix()
            // Shifts cutout by the rect's top-left corner, so that only the ROI region lands inside
            // the cropped bitmap. mask and fullMask are passed on uncropped.
            matrix.setTranslate(-rect.left.toFloat(), -rect.top.toFloat())
            if (cutout != null) {
                canvas.drawBitmap(cutout, matrix, paint)
            }
            // When cutout is null, the caller still gets an empty, rect-sized transparent bitmap.
            resultBlock(bitmap, mask, fullMask, fusionResult)
        }
    }

    override fun simpleFaceSegmentWithoutUI(
            context: Context,
            sourceBitmap: Bitmap,
            color: Int,
            isRatioAdjust: Boolean,
            smoothSegment: Boolean,
            resultBlock: (Bitmap?, Bitmap?, FaceFusionResult2?) -> Unit
    ) {
        segmentFace(context, sourceBitmap, color, isRatioAdjust, false, smoothSegment) { cutout, mask, _, fusionResult ->
            resultBlock(cutout, mask, fusionResult)
        }
    }

    override fun simpleRoiFaceSegmentWithoutUI(
            context: Context,
            sourceBitmap: Bitmap,
            color: Int,
            isRatioAdjust: Boolean,
            smoothSegment: Boolean,
            resultBlock: (Bitmap?, Bitmap?, FaceFusionResult2?) -> Unit
    ) {
        segmentFace(context, sourceBitmap, color, isRatioAdjust, true, smoothSegment) { cutout, mask, _, fusionResult ->
            resultBlock(cutout, mask, fusionResult)
        }
    }

    override fun simpleClothesSegmentWithoutUI(
        context: Context,
        sourceBitmap: Bitmap,
        color: Int,
        isRatioAdjust: Boolean,
        resultBlock: (Bitmap?, Bitmap?, FaceFusionResult2?) -> Unit
    ) {
        // A fresh MainScope per call; async without a dispatcher inherits the main dispatcher, so
        // the segmentation here runs on the main thread, unlike simpleSegment, which uses
        // Dispatchers.Default.
        val segmentScope = MainScope()
        val appContext = context.applicationContext
        var fusionResult: FaceFusionResult2? = null
        val engine = FaceSegmentEngine(appContext)
        var maskBitmap = createMaskBitmap(color, sourceBitmap)
        if (null != maskBitmap) {
            segmentScope.launch {
                val job = async {
                    segmentClothes(sourceBitmap, maskBitmap, engine, appContext, isRatioAdjust)
                }
                fusionResult = job.await()
                // resultMask is whatever the job left in its mask holder, which starts as
                // maskBitmap; that bitmap is recycled right after resultBlock returns, so the
                // block must copy anything it keeps.
                resultBlock(fusionResult?.resultBitmap, fusionResult?.resultMask, fusionResult)
                engine.release()
                maskBitmap?.recycle()
                maskBitmap = null
            }
        } else {
            // A recycled source gives no mask, so the caller is told synchronously with three
            // nulls.
            resultBlock.invoke(null, null, null)
            engine.release()
            maskBitmap?.recycle()
            maskBitmap = null
        }
    }

    override fun simpleSkySegmentWithoutUI(
        context: Context,
        sourceBitmap: Bitmap,
        color: Int,
        smoothSegment: Boolean,
        resultBlock: (Bitmap?, Bitmap?, FaceFusionResult2?) -> Unit
    ) {
        // Same lifecycle as the clothes path: own scope and engine, result delivered on the main
        // dispatcher, then cleanup.
        val segmentScope = MainScope()
        val appContext = context.applicationContext
        var fusionResult: FaceFusionResult2? = null
        val engine = FaceSegmentEngine(appContext)
        var maskBitmap = createMaskBitmap(color, sourceBitmap)
        if (null != maskBitmap) {
            segmentScope.launch {
                val job = async {
                    segmentSky(sourceBitmap, maskBitmap, engine, smoothSegment)
                }
                fusionResult = job.await()
                // segmentSky sets resultMask to maskBitmap, which is recycled right after this
                // block returns, so the caller must copy it if it keeps it.
                resultBlock(fusionResult?.resultBitmap, fusionResult?.resultMask, fusionResult)
                engine.release()
                maskBitmap?.recycle()
                maskBitmap = null
            }
        } else {
            resultBlock.invoke(null, null, null)
            engine.release()
            maskBitmap?.recycle()
            maskBitmap = null
        }
    }

    private fun simpleSegment(
            context: Context,
            sourceBitmap: Bitmap,
            color: Int,
            level: KSizeLevel,
            isRoi: Boolean,
            blurScale: Int,
            smoothSegment: Boolean,
            block: (Bitmap?, Bitmap?, Bitmap?, Rect?, FaceFusionResult2?) -> Unit
    ) {
        // Two separate source-sized masks are made; one is passed to the job as the working mask,
        // and the other receives a copy of its pixels.
        val segmentScope = MainScope()
        val appContext = context.applicationContext
        val engine = FaceSegmentEngine(appContext)
        var maskBitmap = createMaskBitmap(color, sourceBitmap)
        var fullMaskBitmap = createMaskBitmap(color, sourceBitmap)
        var fusionResult: FaceFusionResult2? = null
        // If either allocation fails, the else branch reports five nulls and recycles whichever
        // one was created.
        if (null != maskBitmap && null != fullMaskBitmap) {
            var rect: Rect? = null
            segmentScope.launch {
                val job = async(Dispatchers.Default) {
                    val size = max(sourceBitmap.width, sourceBitmap.height).toFloat()
                    // The blur scales with the longest side; for example, blurScale 10 on a
                    // 1600x1200 source gives 10 / 800 * 1600 = 20.
                    val blurKSize = (blurScale / 800f * size).toInt()
                    segment(sourceBitmap, blurKSize, level, maskBitmap, fullMaskBitmap, engine, smoothSegment, appContext, isRoi)
                }
                fusionResult = job.await()
                fusionResult?.let {
                    rect = it.validRect
                }
                // fullMaskBitmap is recycled as soon as block returns, so the caller must copy it
                // or finish with it inside the block.
                block(fusionResult?.resultBitmap, fusionResult?.resultMask, fullMaskBitmap, rect, fusionResult)
                engine.release()
                maskBitmap?.recycle()
                maskBitmap = null
                fullMaskBitmap?.recycle()
                fullMaskBitmap = null
            }
        } else {
            block.invoke(null, null, null, null, null)
            engine.release()
            maskBitmap?.recycle()
            maskBitmap = null
            fullMaskBitmap?.recycle()
            fullMaskBitmap = null
        }
    }

    /**
     * Segment face.
     *
     * @param context       the context
     * @param sourceBitmap  the source bitmap
     * @param color         the color
     * @param isRatioAdjust the is ratio adjust
     * @param isRoi         the is roi
     * @param smoothSegment the smooth segment flag
     * @param block         the block
     */
    private fun segmentFace(
            context: Context,
            sourceBitmap: Bitmap,
            color: Int,
            isRatioAdjust: Boolean,
            isRoi: Boolean,
            smoothSegment: Boolean,
            block: (Bitmap?, Bitmap?, Bitmap?, FaceFusionResult2?) -> Unit
    ) {
        // Its own scope, engine and mask, the same cleanup pattern as simpleSegment.
        val segmentScope = MainScope()
        val appContext = context.applicationContext
        val engine = FaceSegmentEngine(appContext)
        var maskBitmap = createMaskBitmap(color, sourceBitmap)
        var segmentBitmap: Bitmap? = null
        if (null != maskBitmap) {
            segmentScope.launch {
                val job = async {
                    segmentFace(sourceBitmap, maskBitmap, segmentBitmap, engine, appContext, isRatioAdjust, isRoi, smoothSegment)
                }
                val fusionResult = job.await()
                // The third argument, segmentBitmap, is the local declared above and is passed
                // through as is.
                block(fusionResult?.resultBitmap, fusionResult?.resultMask, segmentBitmap, fusionResult)
                engine.release()
                maskBitmap?.recycle()
                maskBitmap = null
                segmentBitmap = null
            }
        } else {
            block.invoke(null, null, null, null)
            engine.release()
            maskBitmap?.recycle()
            maskBitmap = null
        }
    }

    /**
     * Grows the rect by 10% of its width and height on each side, then clamps it and aligns it;
     * for example, (5,5,105,105) in a large image becomes (-5,-5,115,115), then (0,0,115,115),
     * then (0,0,112,112).
     */
    internal fun expandSegmentRect(w: Int, h: Int, rect: Rect) {
        val mouthWidth = rect.width() * 0.1
        val mouthHeight = rect.height() * 0.1
        // The indexed assignment calls Rect.set(left, top, right, bottom); the double offsets are
        // truncated toward zero by toInt.
        rect[(rect.left - mouthWidth).toInt(), (rect.top - mouthHeight).toInt(), (rect.right + mouthWidth).toInt()] = (rect.bottom + mouthHeight).toInt()
        clampRect(w, h, rect)
    }

    /**
     * Clamps each edge to [0, w] or [0, h], then rounds each edge down to a multiple of 8; because
     * the clamp comes first, alignment can only shrink the rect, never push it past the image.
     */
    private fun clampRect(w: Int, h: Int, rect: Rect) {
        val newLeft = if (rect.left >= 0) rect.left else 0
        rect.left = newLeft
        val newTop = if (rect.top >= 0) rect.top else 0
        rect.top = newTop
        val newRight = if (rect.right < w) rect.right else w
        rect.right = newRight
        val newBottom = if (rect.bottom < h) rect.bottom else h
        rect.bottom = newBottom
        // 对齐到8的倍数
        rect.left = (newLeft / 8) * 8
        rect.top = (newTop / 8) * 8
        rect.right = (newRight / 8) * 8
        rect.bottom = (newBottom / 8) * 8
    }

    internal fun isCloudAlgorithm(): Boolean = cloudAlgorithm

    internal fun getConfig(): ISegmentConfig? = config

    internal fun getBlurKsize(): Int = blurKsize

    internal fun setBlurKsize(ksize: Int) {
        blurKsize = ksize
    }

    /**
     * The segmentation engine the edit view's paint segments with.
     */
    private fun generateInstance(ksize: Int = 0): FaceSegmentEngine? =
        config?.context?.let { FaceSegmentEngine(it.applicationContext) }

    /**
     * Segments the subject (the region of interest when isRoi): the cut-out, its smoothed mask and
     * its bounds; maskBitmap and fullMaskBitmap receive the full mask.
     */
    private fun segment(
        sourceBitmap: Bitmap, blurKSize: Int, level: KSizeLevel, maskBitmap: Bitmap?, fullMaskBitmap: Bitmap?,
        engine: FaceSegmentEngine, smoothSegment: Boolean, context: Context, isRoi: Boolean
    ): FaceFusionResult2? = segmentWith(context, engine, 1, sourceBitmap, maskBitmap, fullMaskBitmap, blurKSize, if (smoothSegment) level else KSizeLevel.NONE, isRoi)

    /**
     * Face segmentation, type 3, with no extra blur and no full mask; smoothing is LOW when
     * requested, otherwise NONE.
     */
    private fun segmentFace(
        sourceBitmap: Bitmap, maskBitmap: Bitmap?, segmentBitmap: Bitmap?, engine: FaceSegmentEngine, context: Context,
        isRatioAdjust: Boolean, isRoi: Boolean, smoothSegment: Boolean
    ): FaceFusionResult2? = segmentWith(context, engine, 3, sourceBitmap, maskBitmap, null, 0, if (smoothSegment) KSizeLevel.LOW else KSizeLevel.NONE, isRoi)

    /**
     * Clothes segmentation fills the detect and mask holders through the shared job; when no
     * detection is produced, an empty FaceFusionResult2 still carries the cut-out and mask.
     */
    private fun segmentClothes(
        sourceBitmap: Bitmap, maskBitmap: Bitmap?, engine: FaceSegmentEngine, context: Context, isRatioAdjust: Boolean
    ): FaceFusionResult2? {
        val detect = Ref.ObjectRef<FaceFusionResult2?>()
        val mask = Ref.ObjectRef<Bitmap?>().apply { element = maskBitmap }
        val cut = simpleClothesSegmentJob(context, engine, this, detect, sourceBitmap, mask, isRatioAdjust)
        return (detect.element ?: FaceFusionResult2(null, false, null)).apply {
            resultBitmap = cut
            resultMask = mask.element
        }
    }

    /**
     * Sky segmentation, type 4, goes straight to the engine; a null engine result gives null, and
     * otherwise the supplied mask replaces resultMask whenever it is non-null.
     */
    private fun segmentSky(
        sourceBitmap: Bitmap, maskBitmap: Bitmap?, engine: FaceSegmentEngine, smoothSegment: Boolean
    ): FaceFusionResult2? {
        val result = engine.segment(sourceBitmap, maskBitmap, 4, smoothSegment) ?: return null
        return result.apply { resultMask = maskBitmap ?: resultMask }
    }

    /**
     * Shared driver for the subject and face paths; ObjectRef holders act as out-parameters that
     * simpleSegmentJob fills with the detection, mask, cropped mask and valid rect.
     */
    private fun segmentWith(
        context: Context, engine: FaceSegmentEngine, type: Int, sourceBitmap: Bitmap, maskBitmap: Bitmap?,
        fullMaskBitmap: Bitmap?, blurKSize: Int, level: KSizeLevel, isRoi: Boolean
    ): FaceFusionResult2? {
        // Without a working mask there is nothing to segment into, so the result is null.
        maskBitmap ?: return null
        val detect = Ref.ObjectRef<FaceFusionResult2?>()
        val mask = Ref.ObjectRef<Bitmap?>().apply { element = maskBitmap }
        val cropMask = Ref.ObjectRef<Bitmap?>()
        val rect = Ref.ObjectRef<Rect?>()
        val cut = simpleSegmentJob(context, engine, this, detect, sourceBitmap, mask, type, level != KSizeLevel.NONE,
            level, cropMask, blurKSize, isRoi, rect)
        // After the job, the working mask's pixels are copied into the full mask; both are created
        // from the same source size, so the full mask's dimensions are valid for both.
        fullMaskBitmap?.let { full ->
            val px = IntArray(full.width * full.height)
            maskBitmap.getPixels(px, 0, full.width, 0, 0, full.width, full.height)
            full.setPixels(px, 0, full.width, 0, 0, full.width, full.height)
        }
        // When the job yields no detection, a blank result is built so the cut-out, cropped mask
        // and rect still reach the caller.
        return (detect.element ?: FaceFusionResult2(null, false, null)).apply {
            resultBitmap = cut
            resultMask = cropMask.element
            validRect = rect.element
        }
    }
}
