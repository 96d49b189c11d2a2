package com.calnonex.component.melleza

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Point
import android.util.Log
import android.view.ViewGroup
import com.cydelor.common.utils.Logger2
import com.cydelor.facesegment.FaceSegmentView
import com.calnonex.component.base.component.edit.SplitColorEditParam
import com.calnonex.component.base.component.edit.param.BgEditParam
import com.calnonex.component.base.component.edit.param.ICutoutEditParam
import com.calnonex.component.base.component.edit.param.IDoubleExposureParam
import com.calnonex.component.base.component.edit.param.IFilterEditParam
import com.calnonex.component.base.component.music.IMusicConfig
import com.calnonex.component.base.component.static_edit.ActionResult
import com.calnonex.component.base.component.static_edit.ActionType
import com.calnonex.component.base.component.static_edit.IStaticCellView
import com.calnonex.component.base.component.static_edit.IMelleZaCallback
import com.calnonex.component.base.component.static_edit.IMelleZaComponent
import com.calnonex.component.base.component.static_edit.IMelleZaConfig
import com.calnonex.component.base.component.static_edit.MelleZaError
import com.calnonex.component.base.component.static_edit.icellview.IAction
import com.calnonex.component.base.component.stroke.StrokeType
import com.calnonex.component.base.component.text.IDynamicTextConfig
import com.calnonex.component.melleza.bean.Layout
import com.calnonex.component.melleza.extension.checkAutoActions
import com.calnonex.component.melleza.extension.dispatchActionResult
import com.calnonex.component.melleza.extension.dispatchParamEdit
import com.calnonex.component.melleza.extension.dispatchParamEditNoIO
import com.calnonex.component.melleza.extension.notifyEditError
import com.calnonex.component.melleza.view.EditTouchView
import com.calnonex.component.melleza.view.StaticModelRootView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import bitmaputil.BitmapScaler
import com.cydelor.common.util.BitmapUtil

/**
 * Where more than one of these interfaces supplies a body for the same member, Kotlin requires an
 * override here. The super<...> call in each forwarding override below picks which interface's
 * body actually runs.
 */
class MelleZaComponent : IMelleZaComponent,
    StaticModelRootView.RootViewListener,
    StrokeEditInterface,
    FilterEditInterface,
    DoubleExposEditInterface,
    STEditInterface,
    CutoutEditInterface,
    BgEditInterface,
    BokehEditInterface,
    BlurEditInterface,
    TextEditInterface,
    FloatEditInterface,
    SplitColorEditInterface,
    VideoSegmentInterface,
    TencentFaceDriverEditInterface,
    TencentFaceFusionEditInterface,
    SuperResolutionEditInterface,
    LivePortraitEditInterface,
    AiVideoLtxEditInterface,
    AIGCEditInterface {
    private val tag = "MelleZaComponent"
    private lateinit var scope: CoroutineScope
    private var context: Context? = null
    private var rootView: StaticModelRootView? = null
    private var touchView: EditTouchView? = null
    private var musicConfig: IMusicConfig? = null
    private var dynamicTextConfigList: MutableList<IDynamicTextConfig>? =
        null
    private var dynamicTextConfigMap: Map<String, IDynamicTextConfig>? = null

    //子view相关
    private var imgCount: Int = 0
    private var dyTextCount: Int = 0
    private var currentActionIndex: Int = 0
    private var layout: Layout? = null
    private var canvasSize: Point? = null
    /**
     * Starts empty and is what getLayerIds2 returns.
     */
    private var dyLayerIds = listOf<String>()

    private var mode: Int = 0
    private var config: IMelleZaConfig? = null
    private var callback: IMelleZaCallback? = null

    /**
     * 监听finish事件
     */
    private var onFinish: (() -> Unit)? = null

    private var currentTaskUid: String? = null

    override fun runBlurEdit(
        uid: String,
        context: Context,
        layerId: String,
        srcBitmap: Bitmap,
        blurType: FaceSegmentView.BokehType,
        strength: Int,
        withIO: Boolean,
        onResult: (layerId: String) -> Unit
    ) {
        super<BlurEditInterface>.runBlurEdit(uid, context, layerId, srcBitmap, blurType, strength, withIO, onResult)
    }

    override fun mergeStrokeBitmap(srcBitmap: Bitmap, bMap: Bitmap): Bitmap {
        return super<StrokeEditInterface>.mergeStrokeBitmap(srcBitmap, bMap)
    }

    override fun getCutoutParam(layerId: String?): ICutoutEditParam? {
        return super<CutoutEditInterface>.getCutoutParam(layerId)
    }

    override fun runBokehEdit(
        uid: String,
        context: Context,
        layerId: String,
        srcBitmap: Bitmap,
        maskBitmap: Bitmap,
        bokehType: FaceSegmentView.BokehType,
        strength: Float,
        withIO: Boolean,
        onResult: (layerId: String) -> Unit
    ) {
        super<BokehEditInterface>.runBokehEdit(
            uid, context, layerId, srcBitmap, maskBitmap, bokehType, strength, withIO, onResult
        )
    }

    override fun resetStrokeEdit() {
        super<StrokeEditInterface>.resetStrokeEdit()
    }

    override fun getCutoutEditParam2(layerId: String?): ICutoutEditParam? {
        return super<CutoutEditInterface>.getCutoutEditParam2(layerId)
    }

    override fun runFilterEdit(
        uid: String,
        layerId: String,
        filterPath: String,
        strength: Float,
        parent: ViewGroup,
        useOriginal: Boolean,
        context: Context,
        srcBitmap: Bitmap,
        maskBitmap: Bitmap,
        withIO: Boolean,
        onResult: (layerId: String) -> Unit
    ) {
        super<FilterEditInterface>.runFilterEdit(
            uid, layerId, filterPath, strength, parent, useOriginal, context, srcBitmap, maskBitmap, withIO, onResult
        )
    }

    override fun convertBitmapToPath(surfaceBitmap: Bitmap): String {
        return super<StrokeEditInterface>.convertBitmapToPath(surfaceBitmap)
    }

    override fun getDoubleExposureParam(layerId: String?): IDoubleExposureParam? {
        return super<DoubleExposEditInterface>.getDoubleExposureParam(layerId)
    }

    override fun runSplitColorEdit(
        uid: String,
        context: Context,
        parent: ViewGroup,
        layerId: String,
        param: SplitColorEditParam,
        srcBitmap: Bitmap,
        maskBitmap: Bitmap,
        onResult: (layerId: String) -> Unit
    ) {
        super<SplitColorEditInterface>.runSplitColorEdit(
            uid, context, parent, layerId, param, srcBitmap, maskBitmap, onResult
        )
    }

    override fun saveSplitColorResult(
        layerId: String,
        param: SplitColorEditParam,
        bitmap: Bitmap,
        withIO: Boolean,
        finishBlock: () -> Unit
    ) {
        super<SplitColorEditInterface>.saveSplitColorResult(layerId, param, bitmap, withIO, finishBlock)
    }

    /**
     * A null layerId is ignored and no callback fires.
     */
    override fun clickEmptyCell(layerId: String?) {
        if (layerId != null) {
            getMelleZaCallback()?.clickEmptyCellToAddImg(layerId)
        }
    }

    fun getOnFinish(): (() -> Unit)? {
        return onFinish
    }

    override fun runStrokeEdit(
        uid: String,
        layerId: String,
        strokeType: StrokeType,
        strokeRes: String,
        strokeWidth: Float,
        strokeScale: Float?,
        strokeOffset: Float?,
        strokeColor: String,
        maskPath: String,
        srcBitmap: Bitmap,
        context: Context,
        onResult: (layerId: String) -> Unit
    ) {
        super<StrokeEditInterface>.runStrokeEdit(
            uid, layerId, strokeType, strokeRes, strokeWidth, strokeScale, strokeOffset,
            strokeColor, maskPath, srcBitmap, context, onResult
        )
    }

    override fun addDyTextLayer(
        isNewLayer: Boolean,
        dyConfig: IDynamicTextConfig,
        finishBlock: ((String) -> Unit)?
    ) {
        // Takes the last path segment, e.g. "effects/neon/glow" gives "glow". A path without "/"
        // is kept whole, and a null path gives null.
        val effectName = dyConfig.effectPath?.substringAfterLast("/")
        // A layer is added only when the text is non-empty and both the config and the root view
        // exist.
        if (!dyConfig.text.isNullOrEmpty() && getMelleZaConfig() != null && getRootView() != null) {
            val view = getRootView()!!
            // A new id is generated even when isNewLayer is false. It reaches finishBlock only
            // after updateTextLayout completes.
            val viewId = view.generateLayerId()
            updateTextLayout(isNewLayer, viewId, effectName, layout, dyConfig) {
                finishBlock?.invoke(viewId)
            }
            return
        }
        // "-1" tells the caller that no layer was added.
        finishBlock?.invoke("-1")
    }

    override fun autoProcessEffect(finishBlock: ((Boolean) -> Unit)?) {
        // This runs on a fresh IO scope that is independent of the component's scope field, so
        // cancelling that scope does not stop it.
        CoroutineScope(Dispatchers.IO).launch {
            this@MelleZaComponent.checkAutoActions(finishBlock)
        }
    }

    override fun getRootView(): StaticModelRootView? {
        return rootView
    }

    override fun updateBokehLayer(
        layerId: String,
        bokehType: FaceSegmentView.BokehType,
        intensity: Float,
        segmentBitmap: Bitmap?
    ) {
        super<BokehEditInterface>.updateBokehLayer(layerId, bokehType, intensity, segmentBitmap)
    }

    fun getEditTouchView(): EditTouchView? {
        return touchView
    }

    override fun runDoubleExposureEdit(
        uid: String,
        context: Context,
        parent: ViewGroup,
        layerId: String,
        materialPath: String,
        strength: Float,
        srcBitmap: Bitmap,
        matrixValues: FloatArray,
        withIO: Boolean,
        onResult: (layerId: String) -> Unit
    ) {
        super<DoubleExposEditInterface>.runDoubleExposureEdit(
            uid, context, parent, layerId, materialPath, strength, srcBitmap, matrixValues, withIO, onResult
        )
    }

    override fun bgEdit(layId: String, bgPath: String, withIO: Boolean) {
        val param = paramManager.getParam(layId)
        // With no new path and no cached background there is nothing to apply. The step is skipped
        // by dispatching with a null action, as every skip branch here does.
        if (bgPath.isEmpty() && param.bgBmp == null) {
            Logger2.info("edit_param", "bgPath is null,start to next Action")
            dispatchParamEdit(layId, null)
        } else {
            Logger2.info("edit_param", "Ready to do BG")
            // The path is stored before any validation, so it stays in the param even when a later
            // check skips or fails the BG step.
            param.bgPath = bgPath
            val cellView = getCellViewViaLayerId(layId)
            if (cellView == null) {
                notifyEditError(ActionType.BG, MelleZaError.LAYER_ID_ERROR)
                return
            }
            val p2 = param.p2
            // p2 is the segment bitmap and also gives the target size. A recycled bitmap counts as
            // missing.
            if (p2 == null || p2.isRecycled) {
                notifyEditError(ActionType.BG, MelleZaError.SOURCE_BMP_NULL)
                return
            }
            // an empty path means the background bitmap kept in the param is reused
            val bgBmp = if (bgPath.isEmpty()) {
                param.bgBmp
            } else {
                BitmapLoader.loadBitmap(cellView.context, bgPath)
            }
            if (!BitmapUtil.isBitmapValid(bgBmp)) {
                Logger2.info("edit_param", "bgBitmap is not valid,start to next Action")
                dispatchParamEdit(layId, null)
                return
            }
            // The background is scaled to p2's width and height so it lines up with the segment
            // bitmap. For example, p2 of 1080x1440 gives an input of 1080x1440.
            val inputBitmap = BitmapScaler.scale(bgBmp, p2.width, p2.height)
            BgEditParam(inputBitmap, cellView.context, getTaskUid(layId), layId).segmentBitmap = p2
            if (!BitmapUtil.isBitmapValid(inputBitmap)) {
                Logger2.info("edit_param", "inputBitmap is not valid,start to next Action")
                dispatchParamEdit(layId, null)
                return
            }
            // A result counts only if its uid still equals the layer's current task uid. A stale
            // run recycles both p2 and inputBitmap and stops without dispatching, so no further
            // action runs for it.
            applyBgEditWithCallback(getTaskUid(layId), layId, p2, inputBitmap, withIO) { uid ->
                if (uid != getTaskUid(layId)) {
                    // outdated task: release the bitmaps of this run
                    BitmapUtil.recycleBitmap(p2, inputBitmap)
                    return@applyBgEditWithCallback
                }
                val nextAction = paramManager.nextAction(layId, ActionType.BG)
                Logger2.info("edit_param", "finish bgEdit,next Action ${nextAction?.name}")
                // The next action is dispatched through the same IO or non-IO variant this step
                // was called with.
                if (withIO) {
                    dispatchParamEdit(layId, nextAction)
                } else {
                    dispatchParamEditNoIO(layId, nextAction)
                }
            }
        }
    }

    override fun blurEdit(
        layerId: String,
        blurType: FaceSegmentView.BokehType,
        strength: Int,
        withIO: Boolean
    ) {
        val cellView = getCellViewViaLayerId(layerId)
        if (cellView == null) {
            notifyEditError(ActionType.BLUR, MelleZaError.LAYER_ID_ERROR)
            return
        }
        val param = paramManager.getParam(layerId)
        // Blur always reads its source from inputBmpPath on disk, never from a cached bitmap. An
        // empty path is treated the same as a failed load.
        val p2 =
            if (param.inputBmpPath.isNotEmpty()) BitmapLoader.loadBitmap(
                cellView.context, param.inputBmpPath
            ) else null
        if (p2 == null) {
            notifyEditError(ActionType.BLUR, MelleZaError.SOURCE_BMP_NULL)
            return
        }
        runBlurEdit(
            getTaskUid(layerId),
            cellView.context,
            layerId,
            p2, blurType, strength, withIO
        ) { nextLayerId ->
            if (nextLayerId != getTaskUid(layerId)) {
                notifyEditError(ActionType.BLUR, MelleZaError.TASK_UID_ERROR)
                return@runBlurEdit
            }
            val nextAction2 = paramManager.nextAction(layerId, ActionType.BLUR)
            Logger2.info("edit_param", "finish Blur Edit,next Action ${nextAction2?.name}")
            if(withIO) {
                dispatchParamEdit(layerId, nextAction2)
            } else {
                dispatchParamEditNoIO(layerId, nextAction2)
            }
        }
    }

    override fun bokenEdit(
        layId: String,
        bokenType: FaceSegmentView.BokehType,
        strength: Float,
        withIO: Boolean
    ) {
        val cellView = getCellViewViaLayerId(layId)
        if (cellView == null) {
            notifyEditError(ActionType.BOKEH, MelleZaError.LAYER_ID_ERROR)
            return
        }
        val param = paramManager.getParam(layId)
        var p2_1 = param.p2_1
        // The cached p2_1 is preferred. When it is null or recycled, the saved BOKEH result is
        // reloaded from disk instead.
        if (p2_1 == null || p2_1.isRecycled) {
            val path = paramManager.getEditResultPath(layId, ActionType.BOKEH)
            p2_1 = BitmapLoader.loadBitmap(cellView.context, path)
        }
        if (p2_1 != null && !p2_1.isRecycled) {
            // The mask from param.maskPath is required. A missing mask fails with SOURCE_BMP_NULL
            // even when p2_1 is valid.
            val maskBitmap = BitmapLoader.loadBitmap(cellView.context, param.maskPath)
            if (maskBitmap == null) {
                notifyEditError(ActionType.BOKEH, MelleZaError.SOURCE_BMP_NULL)
                return
            }
            runBokehEdit(
                getTaskUid(layId),
                cellView.context,
                layId,
                p2_1, maskBitmap, bokenType, strength, withIO
            ) { uid ->
                if (uid != getTaskUid(layId)) {
                    notifyEditError(ActionType.BOKEH, MelleZaError.TASK_UID_ERROR)
                    return@runBokehEdit
                }
                val nextAction = paramManager.nextAction(layId, ActionType.BOKEH)
                Logger2.info("edit_param", "finish bokenEdit,next Action ${nextAction?.name}")
                if (withIO) {
                    dispatchParamEdit(layId, nextAction)
                } else {
                    dispatchParamEditNoIO(layId, nextAction)
                }
            }
            return
        }
        // Reached when neither the cached p2_1 nor the file at the BOKEH result path yields a live
        // bitmap.
        notifyEditError(ActionType.BOKEH, MelleZaError.SOURCE_BMP_NULL)
    }

    override fun saveStrokeBitmap(bitmap: Bitmap, path: String): String {
        return super<StrokeEditInterface>.saveStrokeBitmap(bitmap, path)
    }

    /**
     * Returns the current list as held, with no copy made here.
     */
    override fun getLayerIds2(): List<String> {
        return dyLayerIds
    }

    override fun getFilterEditParam2(layerId: String?, withIO: Boolean): IFilterEditParam? {
        return super<FilterEditInterface>.getFilterEditParam2(layerId, withIO)
    }

    override fun getDynamicTextConfigs2(): List<IDynamicTextConfig>? {
        return super<TextEditInterface>.getDynamicTextConfigs2()
    }

    override fun cancelAIGC(cellView: IStaticCellView, action: IAction) {
        // Cancel runs through applyAigcEdit with the same action. Its result is dispatched with an
        // empty list only while the task uid is still current.
        applyAigcEdit(getTaskUid(cellView.layerId), cellView, action) { layerId, actionResult, taskUid ->
            // ignore results of outdated tasks
            if (getTaskUid(layerId) != taskUid) {
                return@applyAigcEdit
            }
            dispatchActionResult(cellView, ArrayList(), actionResult)
        }
    }

    override fun cancelAdjustEdit() {
        touchView?.apply {
            // Transforms are restored before the touch state is reset. Without a touch view
            // nothing happens.
            restoreInitialTransforms()
            reset()
        }
    }

    override fun cancelBmpEdit(layerId: String, actionType: ActionType) {
        // findParam is used rather than getParam, so a layer with no stored param is left
        // untouched. It only gets a log line and no error callback.
        val param = paramManager.findParam(layerId)
        if (param == null) {
            Log.d(tag, "Force finish CancelEdit for layerEditParam is null")
            return
        }
        // Bitmaps are rolled back first, then maskChanged is cleared and the param is written back
        // under the same layer id.
        recoverBmpFromLastEditParam(layerId)
        param.maskChanged = false
        paramManager.setParam(layerId, param)
    }

    override fun cancelTencentFaceDriven(cellView: IStaticCellView, action: IAction) {
        // Same pattern as cancelAIGC: the driver runs with the cancel action, and only a result
        // from the current task is dispatched.
        applyTencentFaceDriver(getTaskUid(cellView.layerId), cellView, action) { layerId, actionResult, taskUid ->
            // ignore results of outdated tasks
            if (getTaskUid(layerId) != taskUid) {
                return@applyTencentFaceDriver
            }
            dispatchActionResult(cellView, ArrayList(), actionResult)
        }
    }
}
