package com.calnonex.component.melleza

import android.content.Context
import android.graphics.Bitmap
import android.text.TextUtils
import android.view.ViewGroup
import com.lanrovo.compoent.cloudalgo.common.CloudErrorCode
import com.cydelor.common.utils.Logger2
import com.calnonex.component.base.ComponentBaseConfig
import com.calnonex.component.base.component.edit.param.IBaseEditParam
import com.calnonex.component.base.component.segment.KSizeLevel
import com.calnonex.component.base.component.static_edit.ActionType
import com.calnonex.component.base.component.static_edit.ComposeBean
import com.calnonex.component.base.component.static_edit.IParamEditCallback
import com.calnonex.component.base.component.static_edit.IStaticCellView
import com.calnonex.component.base.component.static_edit.IMelleZaCallback
import com.calnonex.component.base.component.static_edit.IMelleZaComponent
import com.calnonex.component.base.component.static_edit.IMelleZaConfig
import com.calnonex.component.base.component.static_edit.MelleZaError
import com.calnonex.component.base.component.text.IDynamicTextConfig
import com.calnonex.component.base.component.text.IDynamicTextView
import com.calnonex.component.melleza.bean.Layer
import com.calnonex.component.melleza.bean.Layout
import com.calnonex.component.melleza.extension.dispatchParamEdit
import com.calnonex.component.melleza.extension.dispatchParamEditNoIO
import com.calnonex.component.melleza.extension.notifyEditError
import com.calnonex.component.melleza.view.EditTouchView
import com.calnonex.component.melleza.view.RectView
import com.calnonex.component.melleza.view.StaticModelCellView
import com.calnonex.component.melleza.view.StaticModelRootView
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import listener.AsyncActionListener
import facefusion.FaceFusionResult2

class MelleZaComponent : IMelleZaComponent, StaticModelRootView.RootViewListener,
    StrokeEditInterface, FilterEditInterface, DoubleExposEditInterface,
    STEditInterface, CutoutEditInterface, BgEditInterface, BokehEditInterface, BlurEditInterface,
    TextEditInterface,
    FloatEditInterface, SplitColorEditInterface, VideoSegmentInterface,
    TencentFaceDriverEditInterface, TencentFaceFusionEditInterface, SuperResolutionEditInterface,
    LivePortraitEditInterface, AiVideoLtxEditInterface, AIGCEditInterface {

    private var rootView: StaticModelRootView? = null
    private var scope: CoroutineScope? = null
    private var mode: Int = 0

    private var callback: IMelleZaCallback? = null
    private var context: Context? = null
    private var config: IMelleZaConfig? = null
    private var layout: Layout? = null
    private var textConfigMap: Map<String, IDynamicTextConfig> = HashMap()
    private val layerIds2 = mutableListOf<String>()
    private var layerCount = 0
    private var actionTypes = mutableListOf<ActionType?>()
    private var autoProcessBlock: ((Boolean) -> Unit)? = null
    private val logTag = ""
    /**
     * CopyOnWriteArrayList lets callbacks be added or removed while the list is being iterated,
     * without a ConcurrentModificationException.
     */
    private val paramEditCallbacks = CopyOnWriteArrayList<IParamEditCallback>()
    private var job: Job? = null
    private var actionIndex = 0
    private var touchView: EditTouchView? = null
    private var rectView: RectView? = null
    private var asyncActionListener: AsyncActionListener? = null

    private var dynamicTextConfigs: List<IDynamicTextConfig> = ArrayList()

    /**
     * 图像元素素材抠图
     */
    override fun checkMask(
        layerId: String,
        masterColor: Int?,
        kSizeLevel: KSizeLevel,
        finishBlock: (FaceFusionResult2) -> Unit
    ) {
        val maskCache = getParamManager().getLayerEditParam(layerId)
        // Re-cutout happens only when the bitmap, the mask path and the original mask path are all
        // empty. Any one of them counts as a cache.
        if (maskCache.maskBmp == null && maskCache.maskPath.isEmpty() && maskCache.orgmaskPath.isEmpty()) {
            //没有抠图缓存，需要重新抠图
            val cellView = getCellViewViaLayerId(layerId) ?: kotlin.run {
                // Each early exit closes the layer's mask check before reporting failure, so the
                // caller's finishBlock always runs once.
                getParamManager().finishMaskCheck(layerId)
                finishBlock(FaceFusionResult2(null, false, CloudErrorCode.CONTEXT_IS_NULL))
                return
            }
            val inputBitmap = cellView.uerInputBmp
            if (inputBitmap != null && !inputBitmap.isRecycled) {
                // Throws if the element has no local source path. This is reached only after a
                // usable input bitmap was found.
                val srcId = cellView.staticElement.localImageSrcPath!!
                applyCutoutWithContext(
                    cellView.context,
                    layerId,
                    srcId,
                    inputBitmap,
                    masterColor,
                    kSizeLevel
                ) { ret2 ->
                    val editParam = getParamManager().getLayerEditParam(layerId)
                    // Clearing p2_1 makes later filter and double exposure edits load their input
                    // again from a path instead of reusing a bitmap made before this cutout.
                    editParam.p2 = null
                    editParam.p2_1 = null
                    saveParamEdit(layerId, true)
                    finishBlock(ret2)
                }
                // Return here so the INPUT_BITMAP_IS_NULL failure below is reached only when the
                // input bitmap is null or recycled.
                return
            }
            getParamManager().finishMaskCheck(layerId)
            getParamManager().finishMaskCheck(layerId)
            finishBlock(FaceFusionResult2(null, false, CloudErrorCode.INPUT_BITMAP_IS_NULL))
            return
        }
        //直接使用抠图缓存
        getParamManager().finishMaskCheck(layerId)
        // An in-memory mask is used first. The mask path is read from disk only when no bitmap is
        // held.
        if (maskCache.maskBmp != null) {
            finishBlock(FaceFusionResult2(maskCache.maskBmp, true, null))
        } else {
            finishBlock(
                FaceFusionResult2(
                    BitmapLoader.loadBitmap(getAppContext(), maskCache.maskPath),
                    true,
                    null
                )
            )
        }
    }

    override fun clearAdjustSource() {
        // Views are only detached here. Edit params, callbacks and the running job stay, unlike in
        // clearSource.
        if (getRootView()?.parent != null) {
            (getRootView()?.parent as ViewGroup).removeView(getRootView())
        }
        if (touchView?.parent != null) {
            (touchView?.parent as ViewGroup).removeView(touchView)
            // reset runs before the reference is dropped, so the touch view is cleared while it is
            // still reachable.
            touchView?.reset()
            touchView = null
        }
        if (rectView?.parent != null) {
            (rectView?.parent as ViewGroup).removeView(rectView)
            rectView = null
        }
    }

    override fun clearLayerBmpForReplace(layerId: String) {
        getParamManager().clearLayerBmpForReplace(layerId)
    }

    //清空编辑参数
    override fun clearLayerEditParam(layerId: String) {
        getParamManager().clearLayerEditParam(layerId)
    }

    //清空资源
    override fun clearResForDefaultAction() {
        // Null entries in actionTypes are skipped. Only real action types have their resources
        // cleared.
        for (actionType in actionTypes) {
            if (actionType != null) {
                clearActionRes(actionType)
            }
        }
    }

    //清空暴露对象
    override fun clearSource() {
        if (getRootView()?.parent != null) {
            (getRootView()?.parent as ViewGroup).removeView(getRootView())
        }
        if (onePixelGroup?.parent != null) {
            // Children are removed first, then the group is detached from its parent and the
            // reference is dropped.
            onePixelGroup?.removeAllViews()
            val parent = onePixelGroup?.parent
            (parent as ViewGroup).removeView(onePixelGroup)
            onePixelGroup = null
        }
        if (touchView?.parent != null) {
            (touchView?.parent as ViewGroup).removeView(touchView)
            touchView?.reset()
            touchView = null
        }
        if (rectView?.parent != null) {
            (rectView?.parent as ViewGroup).removeView(rectView)
            rectView = null
        }
        // Views are detached before release. Then the callback, the job, the config, the shared
        // view size and the params are cleared, leaving no state for the next session.
        releaseView()
        setEditCallback(null)
        autoProcessBlock = null
        job?.cancel()
        setConfig2(null)
        // These sizes are held on ComponentBaseConfig rather than on this instance, so they are
        // zeroed by hand.
        ComponentBaseConfig.viewHeight = 0
        ComponentBaseConfig.viewWidth = 0
        getParamManager().clearAll()
        paramEditCallbacks.clear()
    }

    override fun copyTextLayerData(
        b: Boolean,
        srcPath: String,
        targetPath: String,
        finishBlock: ((Boolean) -> Unit)?
    ) {
        // config为空时直接回调失败
        if (getMelleZaConfig() == null) {
            finishBlock?.invoke(false)
            return
        }

        confirmTextAction(b, srcPath, targetPath) { finishBlock?.invoke(it) }
    }

    override fun cutOutEdit(layId: String, kSizeLevel: KSizeLevel, autoSave: Boolean) {
        val cellView = getCellViewViaLayerId(layId) ?: kotlin.run {
            notifyEditError(ActionType.SEGMENT, MelleZaError.LAYER_ID_ERROR)
            return
        }
        val inputBmp = cellView.uerInputBmp
        if (inputBmp == null || inputBmp.isRecycled) {
            notifyEditError(ActionType.SEGMENT, MelleZaError.SOURCE_BMP_NULL)
            return
        }
        // The uid is read before the cutout starts, and the callback compares the returned uid
        // with the layer's current one.
        val taskUid = getTaskUid(layId)
        applyCutoutWithListener(
            taskUid,
            cellView,
            layId,
            inputBmp,
            getMelleZaConfig()?.maskColor,
            kSizeLevel,
            autoSave
        ) { threeDTaskUid, _ ->
            if (threeDTaskUid != getTaskUid(layId)) {
                Logger2.log("task_tag", "threedTaskUid:$threeDTaskUid")
                Logger2.log("task_tag", "currentTaskUid:${getTaskUid(layId)}")
                notifyEditError(
                    ActionType.SEGMENT, MelleZaError.TASK_UID_ERROR
                )
                return@applyCutoutWithListener
            }
            //抠图结果后续处理
            val id = getParamManager().resolveActionType(layId, ActionType.SEGMENT)
            dispatchParamEdit(layId, id)
        }
    }

    override fun getStrokeResultPath(
        path: String,
        layerId: String,
        bitmap: Bitmap,
        materialDir: String
    ): String {
        // The qualified super call picks StrokeEditInterface's default body. Kotlin needs this
        // form when more than one supertype declares the member.
        return super<StrokeEditInterface>.getStrokeResultPath(path, layerId, bitmap, materialDir)
    }

    override fun refreshLayerFilter(
        srcPath: String,
        layerId: String,
        progress: Float,
        bitmap: Bitmap,
        saveToFile: Boolean,
        onComplete: (() -> Unit)?
    ) {
        super<FilterEditInterface>.refreshLayerFilter(srcPath, layerId, progress, bitmap, saveToFile, onComplete)
    }

    override fun getDynamicTextView(layerId: String): IDynamicTextView? {
        return super<TextEditInterface>.getDynamicTextView(layerId)
    }

    override fun deleteDyText(layerId: String) {
        // config为空时不处理
        if (getMelleZaConfig() == null) {
            return
        }

        // rootView为空时不处理
        if (getRootView() == null) {
            return
        }

        // The query runs for its side effects only. Its result is ignored.
        queryTextLayerData(layerId) { }
    }

    override fun doubleExposureEdit(
        viewGroup: ViewGroup,
        layId: String,
        filterPath: String,
        value: Float,
        mat: FloatArray,
        needSave: Boolean
    ) {
        val cellView = getCellViewViaLayerId(layId) ?: kotlin.run {
            notifyEditError(ActionType.MULTIEXP, MelleZaError.LAYER_ID_ERROR)
            return
        }
        var inputBmp =
            getParamManager().getLayerEditParam(layId).p2_1
        if (inputBmp == null || inputBmp.isRecycled) {
            val res = getParamManager().getActionInputPath(
                cellView.layerId, ActionType.MULTIEXP
            )
            inputBmp = BitmapLoader.loadBitmap(cellView.context, res)
        }

        if (inputBmp == null || inputBmp.isRecycled) {
            notifyEditError(ActionType.MULTIEXP, MelleZaError.SOURCE_BMP_NULL)
            return
        }
        runDoubleExposureEdit(
            getTaskUid(layId),
            cellView.context,
            viewGroup,
            layId,
            filterPath,
            value,
            inputBmp,
            mat,
            needSave
        ) { taskUid ->
            if (taskUid != getTaskUid(layId)) {
                notifyEditError(
                    ActionType.MULTIEXP, MelleZaError.TASK_UID_ERROR
                )
                return@runDoubleExposureEdit
            }
            //后续数据处理
            val id = getParamManager().resolveActionType(
                layId, ActionType.MULTIEXP
            )
            // needSave picks dispatchParamEdit. Unsaved edits go through dispatchParamEditNoIO.
            if (needSave) {
                dispatchParamEdit(layId, id)
            } else {
                dispatchParamEditNoIO(layId, id)
            }
        }
    }

    override fun getTextLayerValue(layerId: String): String? {
        return super<TextEditInterface>.getTextLayerValue(layerId)
    }

    override fun getStrokeBitmapKey(bitmap: Bitmap): String {
        return super<StrokeEditInterface>.getStrokeBitmapKey(bitmap)
    }

    fun getLayerInputBitmap(appContext: Context, layerId: String): Bitmap? {
        var inputBmpPath = getParamManager().getLayerEditParam(layerId).inputBmpPath
        //编辑参数中没有输入图路径时，使用图层素材路径
        if (inputBmpPath.isEmpty()) {
            inputBmpPath = getCellViewViaLayerId(layerId)?.staticElement?.localImageTargetPath.toString()
        }
        if (!TextUtils.isEmpty(inputBmpPath)) {
            return BitmapLoader.loadBitmap(appContext, inputBmpPath)
        }
        return null
    }

    override fun applyStEdit(
        taskUid: String,
        context: Context,
        layerId: String,
        editParam: IBaseEditParam,
        bitmap: Bitmap,
        finishBlock: (String) -> Unit
    ) {
        super<STEditInterface>.applyStEdit(taskUid, context, layerId, editParam, bitmap, finishBlock)
    }

    override fun enableLayerViaId(layerId: String, enable: Boolean) {
        // The listener hears about disabling even when no cell view is found below. Enabling sends
        // no notification.
        if (!enable) {
            onLayerEnableChanged(layerId, enable)
        }
        // Returns quietly if there is no root view or no cell view for this id.
        val cellView = getRootView()?.findCellView(layerId) ?: return
        cellView.isEnabled = enable
        for (view in cellView.translationTypeLayerViews) {
            (view as StaticModelCellView).isEnabled = false
        }
    }

    override fun getStrokeOutputPath(
        path: String,
        layerId: String,
        bitmap: Bitmap,
        materialDir: String
    ): String {
        return super<StrokeEditInterface>.getStrokeOutputPath(path, layerId, bitmap, materialDir)
    }

    override fun applyComposeBean(
        bean: ComposeBean,
        config: IMelleZaConfig,
        layout: Layout,
        layers: MutableList<Layer>
    ) {
        super<TextEditInterface>.applyComposeBean(bean, config, layout, layers)
    }

    fun getLayerRenderer(): AsyncActionListener? {
        return asyncActionListener
    }

    override fun setTextVisible(layerId: String, visible: Boolean) {
        super<TextEditInterface>.setTextVisible(layerId, visible)
    }

    override fun filterEdit(
        layId: String,
        filterPath: String,
        strength: Float,
        onePixelGroup: ViewGroup,
        needSave: Boolean,
        isRefreshOnly: Boolean,
    ) {
        val cellView = getCellViewViaLayerId(layId) ?: kotlin.run {
            notifyEditError(ActionType.FILTER, MelleZaError.LAYER_ID_ERROR)
            return
        }
        val sp = getParamManager().getLayerEditParam(layId)
        var p2_1 = sp.p2_1
        val p2 = sp.p2
        // The bitmap is loaded again from inputBmpPath only when p2_1 is gone and a path exists.
        // p2 is passed on as-is and may be null.
        if ((p2_1 == null || p2_1.isRecycled) && !TextUtils.isEmpty(sp.inputBmpPath)) {
            p2_1 = BitmapLoader.loadBitmap(cellView.context, sp.inputBmpPath)
        }
        if (p2_1 == null || p2_1.isRecycled) {
            notifyEditError(ActionType.FILTER, MelleZaError.SOURCE_BMP_NULL)
            return
        }
        runFilterEdit(
            getTaskUid(layId),
            layId,
            filterPath,
            strength,
            onePixelGroup,
            isRefreshOnly,
            cellView.context,
            p2_1,
            p2,
            needSave
        ) { taskUid ->
            if (taskUid != getTaskUid(layId)) {
                notifyEditError(
                    ActionType.FILTER, MelleZaError.TASK_UID_ERROR
                )
                return@runFilterEdit
            }
            //后续数据处理
            val id = getParamManager().resolveActionType(
                layId, ActionType.FILTER
            )
            if (needSave) {
                dispatchParamEdit(layId, id)
            } else {
                dispatchParamEditNoIO(layId, id)
            }
        }
    }

    override fun getStrokeEditPath(
        path: String,
        layerId: String,
        bitmap: Bitmap,
        materialDir: String
    ): String {
        return super<StrokeEditInterface>.getStrokeEditPath(path, layerId, bitmap, materialDir)
    }

    override fun saveSegmentBitmap(bitmap: Bitmap, materialDir: String): String? {
        return super<CutoutEditInterface>.saveSegmentBitmap(bitmap, materialDir)
    }

    override fun getCellBitmap(cellView: IStaticCellView): Bitmap? {
        return super<StrokeEditInterface>.getCellBitmap(cellView)
    }

    override fun setDynamicTextConfig(configId: String, config: IDynamicTextConfig) {
        super<TextEditInterface>.setDynamicTextConfig(configId, config)
    }
}
