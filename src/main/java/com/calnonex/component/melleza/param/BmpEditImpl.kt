/*
 * Implements the bitmap edits declared by AbsBmpEdit by passing each edit parameter to a component
 * or processor and reporting the outcome through the caller's finisBlock. Components come from
 * ComponentFactory on first use and are kept in fields after that. Most operations return early,
 * without ever calling finisBlock, when the input bitmap is already recycled. Heavy work runs on
 * Dispatchers.Default or inside the component. Results come back through the MainScope-based scope
 * or Dispatchers.Main, so callbacks run on the main thread, except in doBgReplace, which calls
 * back synchronously. doST picks a local face-effect path or a cloud combination path from the
 * action type built from its parameter.
 */
package com.calnonex.component.melleza.param

import android.content.Context
import android.graphics.Bitmap
import android.text.TextUtils
import cartoon.CartoonProcessor
import com.lanrovo.cloudalgo.combination.CloudAlgoCombinationResult
import com.lanrovo.cloudalgo.combination.CloudCombination
import com.lanrovo.videobase.util.isImageSuffix
import com.lanrovo.videosegment.video.codec.SegmentResult
import com.lanrovo.videosegment.video.codec.VideoSegment
import com.cydelor.mediabridgelib.bean.Filter
import com.calnonex.component.base.ComponentFactory
import com.calnonex.component.base.component.blur.IBlurComponent
import com.calnonex.component.base.component.edit.AbsBmpEdit
import com.calnonex.component.base.component.edit.param.BgEditParam
import com.calnonex.component.base.component.edit.param.BokehEditParam
import com.calnonex.component.base.component.edit.param.CropEditParam
import com.calnonex.component.base.component.edit.param.CutoutEditParam
import com.calnonex.component.base.component.edit.param.DoubleExposureParam
import com.calnonex.component.base.component.edit.param.FilterEditParam
import com.calnonex.component.base.component.edit.param.FlipEditParam
import com.calnonex.component.base.component.edit.param.FrameEditParam
import com.calnonex.component.base.component.edit.param.STEditParam
import com.calnonex.component.base.component.edit.param.StrokeEditParam
import com.calnonex.component.base.component.edit.param.VideoSegmentEditParam
import com.calnonex.component.base.component.filter.IFilterComponent
import com.calnonex.component.base.component.multiexp.IMultiExpComponent
import com.calnonex.component.base.component.segment.ISegmentComponent
import com.calnonex.component.base.component.segment.SegmentConfig
import com.calnonex.component.base.component.static_edit.ActionType
import com.calnonex.component.base.component.static_edit.IStaticCellView
import com.calnonex.component.base.component.stroke.IStrokeComponent
import com.calnonex.component.melleza.BackgroundReplacer
import com.calnonex.component.melleza.extension.createActionFromStParam
import com.calnonex.component.melleza.extension.getActionType
import com.calnonex.component.melleza.extension.resolveActionParams
import com.calnonex.component.melleza.view.StaticModelRootView
import faceeffect.FaceEffectProcessor
import facefusion.FaceFusionResult
import host.HostConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import videoframe.VideoFrameUtil

/**
 * Each component field starts null and is filled from ComponentFactory the first time its edit
 * runs; the filter, blur and multi-exposure components are released right before their callbacks
 * fire.
 */
class BmpEditImpl : AbsBmpEdit() {
    /**
     * Reassigned on every findCellView call, so it holds whatever root view the MelleZa component
     * returned most recently.
     */
    private var modelRootView: StaticModelRootView? = null
    private var segmentComponent: ISegmentComponent? = null
    protected var filterComponent: IFilterComponent? = null
        private set
    protected var blurComponent: IBlurComponent? = null
        private set
    private var strokeComponent: IStrokeComponent? = null
    protected var multiExpComponent: IMultiExpComponent? = null
        private set

    /**
     * MainScope runs its coroutines on Dispatchers.Main, so every callback launched here reaches
     * finisBlock on the main thread.
     */
    private var scope: CoroutineScope = MainScope()

    override fun doFilter(
        filterEditParam: FilterEditParam,
        finisBlock: (Bitmap?, String?) -> Unit
    ) {
        // The component is fetched only once and then reused on later calls.
        if (filterComponent == null) {
            filterComponent = ComponentFactory.instance.filterComponent
        }

        with(filterEditParam) {
            if (inputBitmap.isRecycled) {
                return
            }
            // The filter runs only when onePixelGroup exists and is attached to a window;
            // otherwise nothing happens and finisBlock is never called.
            onePixelGroup?.let {
                if (it.isAttachedToWindow) {
                    val filter = Filter(context, path, false)
                    filterComponent?.handleFilterWithoutUI(
                        needDecrypt,
                        filter,
                        inputBitmap,
                        filterStrength
                    ) { bitmap ->
                        scope.launch {
                            // The component is paused, destroyed and cleared before the result is
                            // delivered, so a later doFilter works on a component whose resources
                            // were released.
                            filterComponent?.onPause()
                            filterComponent?.onDestory()
                            filterComponent?.clearRes()
                            finisBlock(bitmap, taskUid)
                        }
                    }
                }
            }
        }
    }

    override fun doVideoSegment(
        videosegment: VideoSegmentEditParam,
        finisBlock: (SegmentResult) -> Unit
    ) {
        with(videosegment) {
            if(inputBitmap.isRecycled) {
                return
            }
            // The cell lookup and the segmentation run off the main thread; a missing cell or a
            // cell without a local image path ends the work silently.
            CoroutineScope(Dispatchers.Default).launch {
                findCellView(layerId)?.let { cellView ->
                    cellView.staticElement?.getLocalImageSrcPath()?.let {
                        var path = it
                        // Non-image sources are turned into an image before segmenting
                        if (!isImageSuffix(it)) {
                            // The original source path stays the map value, so each result can be
                            // matched back to it; resolveImagePath is given 540 as its size
                            // argument.
                            path = VideoFrameUtil.resolveImagePath(context, it, 540)
                        }
                        val videoSegment = VideoSegment(
                            context,
                            hashMapOf(Pair(path, it))
                        )
                        videoSegment.segmentMask { results ->
                            if (results[0].path == path) {
                                CoroutineScope(Dispatchers.Main).launch {
                                    finisBlock(results[0])
                                    videoSegment.destroy()
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    override fun doCutout(
        cutoutEditParam: CutoutEditParam,
        finisBlock: (Bitmap?, Bitmap?, Bitmap?, FaceFusionResult?) -> Unit
    ) {
        // The cached segmentComponent and the local component are both read from ComponentFactory;
        // the config is set on the local one, and the segmentation call goes through the cached
        // field.
        if (segmentComponent == null) {
            segmentComponent = ComponentFactory.instance.segmentComponent
        }
        with(cutoutEditParam) {
            if (inputBitmap.isRecycled) {
                return
            }
            // The non-null assertion throws if the factory has no segment component.
            val component = ComponentFactory.instance.segmentComponent!!
            val segmentHost = HostConfig.getInstance().segmentHost
            // The blur kernel size is worked out from the input bitmap and kSizeLevel, then placed
            // in the config with the segment host.
            val kSize =
                component.getSmoothBlurKsize(inputBitmap, kSizeLevel)
            // The same maskColor is passed for all three colour slots of the config.
            val segmentConfig = SegmentConfig(
                context,
                maskColor,
                maskColor,
                maskColor,
                31.25f,
                segmentHost,
                kSize
            )
            component.setSegmentConfig(segmentConfig)
            segmentComponent?.simpleSegmentWithoutUI(
                context,
                inputBitmap,
                maskColor,
                kSizeLevel,
                1,
                false
            ) { cutout, mask, fullMask, result ->
                scope.launch {
                    finisBlock(cutout, mask, fullMask, result)
                }
            }
        }
    }


    override fun doST(stEditParam: STEditParam, finisBlock: (Bitmap?, Bitmap?) -> Unit) {
        with(stEditParam) {
            if(inputBitmap.isRecycled) {

                return
            }
            // A mutable ARGB_8888 copy is processed, so the caller's inputBitmap is never touched
            // by the algorithms.
            val dstBmp = inputBitmap.copy(Bitmap.Config.ARGB_8888, true)

            CoroutineScope(Dispatchers.Default).launch {
                // AI_AND_SEGMENT actions go through the cloud combination, the rest run locally
                if (stEditParam.createActionFromStParam().type != ActionType.AI_AND_SEGMENT.type) {
                    // A null result is reported to finisBlock as a null bitmap.
                    val result = processLocalAlgo(context, dstBmp, stEditParam)
                    withContext(Dispatchers.Main) {
                        // The local path has no mask, so the second argument is always null.
                        finisBlock(result?.bitmap, null)
                    }
                } else {
                    val cloudResult = cloudFilter(context, dstBmp, stEditParam)
                    withContext(Dispatchers.Main) {
                        // The cloud path can return a mask bitmap together with the result; if
                        // cloudResult is null, both arguments are null.
                        finisBlock(cloudResult?.bitmap, cloudResult?.maskBitmap)
                    }
                }
            }

        }
    }

    /**
     * Builds the action from the parameter, takes faceIndex from resolveActionParams and sends a
     * further copy of the bitmap to CloudCombination with the mask colour.
     */
    private fun cloudFilter(context: Context, dstBmp: Bitmap, stEditParam: STEditParam): CloudAlgoCombinationResult? {
        val action = stEditParam.createActionFromStParam()
        // getActionType must not return null here, or the assertion throws.
        val actionType = action.getActionType()!!
        val (faceIndex, combination, hashParams) = action.resolveActionParams(actionType)
        var cloudParam: JSONObject? = null
        // Empty or null action params leave cloudParam null instead of being parsed as JSON.
        if (!TextUtils.isEmpty(action.params)) {
            cloudParam = JSONObject(action.params)
        }
        return CloudCombination.doFilter(stEditParam.maskColor, context, dstBmp.copy(Bitmap.Config.ARGB_8888, true), faceIndex, cloudParam)
    }

    /**
     * Runs on the calling thread, which in doST is Dispatchers.Default, and returns null when the
     * processor gives no result.
     */
    private fun processLocalAlgo(context: Context, dstBmp: Bitmap, stEditParam: STEditParam): FaceFusionResult? {
        val action = stEditParam.createActionFromStParam()
        val actionType = action.getActionType()!!
        val (faceIndex, combination, hashParams) = action.resolveActionParams(actionType)
        return if (actionType == ActionType.FACE_CARTOON_PIC) {
            // The boolean flag is true only when faceIndex converts to 0; a null faceIndex makes
            // it false.
            CartoonProcessor.createCartoonPic(context, dstBmp, faceIndex?.toInt() == 0, false)
        } else {
            FaceEffectProcessor.createFaceEffect(
                context,
                dstBmp,
                faceIndex,
                combination,
                hashParams,
                stEditParam.cloudalgoPath
            )
        }
    }

    override fun doBgReplace(
        bgEditParam: BgEditParam,
        finisBlock: (Bitmap?, Bitmap?) -> Unit
    ) {
        // Without a segment bitmap the call returns and finisBlock is never called.
        if (bgEditParam.segmentBitmap == null) {
            return
        }

        with(bgEditParam) {

            val replacedBmp = BackgroundReplacer.replace(inputBitmap, segmentBitmap!!)
            // Runs synchronously on the caller's thread; the segment bitmap comes first and the
            // replaced image second.
            finisBlock(segmentBitmap, replacedBmp)
        }
    }

    override fun doBoken(
        bokehEditParam: BokehEditParam,
        finisBlock: (Bitmap, String?) -> Unit
    ) {
        with(bokehEditParam) {
            if(inputBitmap.isRecycled) {
                return
            }
            // The copy is made before the mask check, so a recycled mask still costs one copy
            // before the early return.
            val bmp = inputBitmap.copy(Bitmap.Config.ARGB_8888, true)
            if(maskBitmap.isRecycled) {
                return
            }
            if (blurComponent == null) {
                blurComponent = ComponentFactory.instance.blurComponent
            }

            CoroutineScope(Dispatchers.Default).launch {
                // The mask and the copied image are handed to the blur component together with
                // bokehType and level.
                blurComponent?.getBlurWithoutUI(context, bokehType, maskBitmap, bmp, level) {
                    scope.launch {
                        // Blur resources are cleared before finisBlock runs, while the component
                        // instance stays cached.
                        blurComponent?.clearRes()
                        finisBlock(it, taskUid)
                    }
                }
            }
        }
    }

    override fun doStroke(
        strokeEditParam: StrokeEditParam,
        finisBlock: (Bitmap?, String?) -> Unit
    ) {
        if (strokeComponent == null) {
            strokeComponent = ComponentFactory.instance.strokeComponent
        }

        // Unlike the other edits, there is no recycled check here; the whole parameter goes to the
        // component, and taskUid is added to the callback.
        strokeComponent?.getStrokeWithoutUI(strokeEditParam) {
            scope.launch {
                finisBlock(it, strokeEditParam.taskUid)
            }
        }
    }

    override fun doFlip(flipEditParam: FlipEditParam) {

    }

    override fun doFrame(frameEditParam: FrameEditParam) {

    }

    override fun doCrop(cropEditParam: CropEditParam) {

    }
    override fun doDoubleExposure(
        doubleExposureParam: DoubleExposureParam,
        finishBlock: (rstBmp: Bitmap, taskId: String?) -> Unit
    ) {
        val filter = Filter(doubleExposureParam.context, doubleExposureParam.filterPath)
        val bitmap = doubleExposureParam.inputBitmap
        val intensity = doubleExposureParam.strength

        // Each optional input becomes a named pair ("mat" or "mask"), or null when that input is
        // absent.
        val meshPointsPair = if(doubleExposureParam.mat == null) null else Pair("mat",doubleExposureParam.mat!!)
        val maskPair = if(doubleExposureParam.maskBitmap == null) null else Pair("mask", doubleExposureParam.maskBitmap!!)

        if (multiExpComponent == null) {
            multiExpComponent = ComponentFactory.instance.multiExpComponent
        }
        // strength must be non-null, because the intensity!! assertion throws otherwise.
        multiExpComponent?.handleMultiExpWithoutUI(
            filter,
            bitmap,
            intensity!!,
            meshPointsPair,
            maskPair,
        ) {
           scope.launch {
               // As in doFilter, the component is paused, destroyed and cleared before the result
               // and taskUid reach finishBlock.
               multiExpComponent?.onPause()
               multiExpComponent?.onDestory()
               multiExpComponent?.clearRes()
               finishBlock(it, doubleExposureParam.taskUid)
           }
        }
    }

    /**
     * Looks layerId up in the MelleZa component's current root view. Returns null when there is no
     * root view or no cell matches layerId.
     */
    protected fun findCellView(layerId: String): IStaticCellView? {
        // The safe cast leaves modelRootView null when the MelleZa view is missing or is not a
        // StaticModelRootView.
        modelRootView = ComponentFactory.instance.melleZaComponent?.getMelleZaView() as? StaticModelRootView
        return modelRootView?.findCellView(layerId)
    }

}
