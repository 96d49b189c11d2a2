package com.calnonex.component.melleza

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Point
import android.graphics.Rect
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import com.calnonex.component.base.ComponentBaseConfig
import com.calnonex.component.base.component.edit.SplitColorEditParam
import com.calnonex.component.base.component.edit.param.IBaseEditParam
import com.calnonex.component.base.component.segment.KSizeLevel
import com.calnonex.component.base.component.static_edit.ActionType
import com.calnonex.component.base.component.static_edit.CellTypeEnum
import com.calnonex.component.base.component.static_edit.IParamEditCallback
import com.calnonex.component.base.component.static_edit.IStaticCellView
import com.calnonex.component.base.component.static_edit.IMelleZaCallback
import com.calnonex.component.base.component.static_edit.IMelleZaComponent
import com.calnonex.component.base.component.static_edit.IMelleZaConfig
import com.calnonex.component.base.component.static_edit.IStoryConfig
import com.calnonex.component.base.component.static_edit.MelleZaError
import com.calnonex.component.base.component.static_edit.icellview.IAction
import com.calnonex.component.base.component.sticker.IStickerConfig
import com.calnonex.component.base.component.stroke.StrokeResultInfo
import com.calnonex.component.base.component.text.IDynamicTextConfig
import com.calnonex.component.melleza.bean.Layout
import com.calnonex.component.melleza.extension.LayerPathResolver
import com.calnonex.component.melleza.extension.dispatchParamEdit
import com.calnonex.component.melleza.extension.dispatchParamEditNoIO
import com.calnonex.component.melleza.extension.getActionType
import com.calnonex.component.melleza.extension.notifyEditError
import com.calnonex.component.melleza.extension.saveStoryConfig
import com.calnonex.component.melleza.view.RectView
import com.calnonex.component.melleza.view.StaticModelCellView
import com.calnonex.component.melleza.view.StaticModelRootView
import pool.BmpPool
import listener.AsyncActionListener
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import kotlinx.coroutines.Job
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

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

    companion object {
        internal const val MODE_INIT = 0
    }

    private val logTag = ""

    private var mode = MODE_INIT

    private var config: IMelleZaConfig? = null
    private var callback: IMelleZaCallback? = null
    private var context: Context? = null
    private var autoProcessBlock: ((Boolean) -> Unit)? = null
    private var stickerConfigs: List<IStickerConfig>? = null
    private var dynamicTextConfigs: List<IDynamicTextConfig>? = null
    private var textConfigMap: MutableMap<String, IDynamicTextConfig>? = null
    private var canvasSize: Point? = null

    private var executor: ExecutorService? = null
    private var job: Job? = null
    private var scope: CoroutineScope? = null
    /** 页面根 View */
    private var rootView: StaticModelRootView? = null
    private var currentTaskId: String? = null
    private var lastUpdateTime = 0L
    private var layerCount = 0
    private var layerCount2 = 0
    private var actionFlags = ConcurrentHashMap<String, Boolean>()
    private var taskUidMap = ConcurrentHashMap<String, String>()

    private var actionTypes: MutableList<ActionType> = mutableListOf()
    private var actionIndex = 0

    private var asyncActionListener: AsyncActionListener? = null

    private var rectView: RectView? = null

    private var layout: Layout? = null
    private var editSaveBlockForCutout: (() -> Unit)? = null
    private var onePixelGroup: ViewGroup? = null
    /**
     * Copy-on-write lets callbacks be added while others are being iterated. The same callback
     * added twice is held twice.
     */
    private val paramEditCallbacks = CopyOnWriteArrayList<IParamEditCallback>()

    override fun setEditParamCallback(callbackI: IParamEditCallback) {
        paramEditCallbacks.add(callbackI)
    }

    /** AIGC Host */
    override fun setAIGCHost(host: String) {
        // ComponentBaseConfig fields are global, so this host and the ones below apply to every
        // instance.
        ComponentBaseConfig.aigcHost = host
    }

    override fun setAutoProcessBlock(block: ((Boolean) -> Unit)?) {
        autoProcessBlock = block
    }

    override fun setBmpPool(bmpPool: BmpPool?) {
        super<IMelleZaComponent>.setBmpPool(bmpPool)
    }

    override fun setRect(rect: Rect) {
        // Setting a rect also forces the rect view visible.
        rectView?.setRect(rect)
        rectView?.visibility = View.VISIBLE
    }

    override fun setConfig(config: IMelleZaConfig) {
        // This must come first, because the following lines read the stored config through
        // getMelleZaConfig()!!.
        setConfig2(config)
        ComponentBaseConfig.previewScaleHeight = config.previewScaleHeight
        ComponentBaseConfig.previewScaleWith = config.previewScaleWith
        ComponentBaseConfig.seqImageLimit = config.seqImageLimit
        setEditEnabled(getMelleZaConfig()!!.isFromMyStory)
        // Stores the application context derived from the config's context, not the config's
        // context itself.
        setContext(getMelleZaConfig()!!.context.applicationContext)
        ComponentBaseConfig.setViewSize(config.viewWith.toInt(), config.viewHeight.toInt())
        initCondition()
        // Every setConfig call resets the component to MODE_INIT.
        mode = MODE_INIT
    }

    override fun setCallback(callback: IMelleZaCallback?) {
        setEditCallback(callback)
    }

    override fun saveSegmentResult(
        layerId: String,
        maskBitmap: Bitmap,
        orgmaskBitmap: Bitmap,
        segmentBitmap: Bitmap,
        sourceBitmap: Bitmap,
        kSizeLevel: KSizeLevel,
        isFinal: Boolean,
        finalCb: (() -> Unit)?,
    ) {
        // If either the root view or the cell for layerId is missing, this returns without calling
        // finalCb, so callers must not rely on it always firing.
        val rootView = getRootView() ?: return
        val cellView = rootView.getCellView(layerId) ?: let {
            return
        }
        applyCutoutResult(
            layerId, maskBitmap, orgmaskBitmap, segmentBitmap, sourceBitmap,
            cellView.staticElement.localImageSrcPath ?: "",
            kSizeLevel,
            isFinal
        ) {
            finalCb?.invoke()
        }
    }

    override fun setEditSaveBlockForCutout(function: (() -> Unit)?) {
        editSaveBlockForCutout = function
    }

    override fun setCurrentLayerId(layerId: String) {
        getRootView()?.setCurrentElementId(layerId)
    }

    override fun setOnePixelGroup(value: ViewGroup?) {
        // Children of the previous group are cleared before the reference is replaced. The new
        // group's existing children are left untouched.
        onePixelGroup?.removeAllViews()
        onePixelGroup = value
    }

    override fun saveStrokeResult(
        layerId: String,
        strokeResultInfo: StrokeResultInfo,
        bitmap: Bitmap?,
        isFinal: Boolean,
        finalCb: (() -> Unit)?,
    ) {
        saveStrokeResultAsync(layerId, strokeResultInfo, bitmap, isFinal) {
            finalCb?.invoke()
        }
    }

    override fun setSuperResolutionHost(host: String) {
        ComponentBaseConfig.superResolutionHost = host
    }

    override fun setTencentFaceDriverHost(host: String) {
        ComponentBaseConfig.tencentFaceDriverHost = host
    }

    override fun setLivePortraitHost(host: String) {
        ComponentBaseConfig.livePortraitHost = host
    }

    override fun setAiVideoLtxHost(host: String) {
        ComponentBaseConfig.aiVideoLtxHost = host
    }

    override fun setAsyncActionListener(listenr: AsyncActionListener) {
        this.asyncActionListener = listenr
    }

    @Throws(IOException::class)
    override fun saveMelleZaStoryConfig(storyDir: String?, storyConfig: IStoryConfig?): String {
        return saveStoryConfig(storyDir, storyConfig)
    }

    override fun setResToLayer(imgPath: Pair<String, String>, layerId: String, finishBlock: () -> Unit) {
        val rootView = getRootView() ?: return
        rootView.setResource(layerId, imgPath) {
            val param = getParamManager().getParam(layerId)
            param.inputBmpPath = imgPath.first
            getParamManager().setParam(layerId, param)

            val cell = getCellViewViaLayerId(layerId)
            // A null cell also counts as empty here, so finishBlock still runs once after the
            // resource is set even when the layer has no cell.
            if (cell?.imgTypeLayerViews?.isEmpty() != false) {
                finishBlock.invoke()
            }
            // 所有图片类型子图层都更新后再回调
            var i = 0
            cell?.imgTypeLayerViews?.forEach {
                val param = getParamManager().getParam(it.layerId)
                param.inputBmpPath = it.staticElement.localImageSrcPath ?: ""
                getParamManager().setParam(it.layerId, param)
                i++
                if (i == cell.imgTypeLayerViews.size) {
                    finishBlock.invoke()
                }
            }
        }
    }

    override fun setBitmapToLayer(imgPath: String, layerId: String) {
        getRootView()?.setImagePath(layerId, imgPath)
        val param = getParamManager().getParam(layerId)
        // Keeps the param's input path in step with the image just set on the view, so later edits
        // reload from the new path.
        param.inputBmpPath = imgPath
        getParamManager().setParam(layerId, param)
    }

    override fun showAllLayers() {
        val rootView = getRootView() ?: return
        for (view in rootView.modelCells) {
            (view as StaticModelCellView).visibility = View.VISIBLE
        }
    }

    override fun showAllLayerBitmap() {
        getRootView()?.modelCells?.forEach {
            // FLOAT cells are excluded. Only other cell types have p2Bitmap read.
            if (it.viewType != CellTypeEnum.FLOAT.viewType) {
                it.p2Bitmap
            }
        }
    }

    override fun showTargetLayer(layerId: String) {
        getRootView() ?: return
        when (val cellView = getCellViewViaLayerId(layerId)) {
            null -> return
            else -> (cellView as StaticModelCellView).visibility = View.VISIBLE
        }
    }

    override fun setDyTextLayerVisible(layerId: String, visible: Boolean) {
        setTextVisible(layerId, visible)
    }

    override fun saveSplitColorsResult(layerId: String, editParam: SplitColorEditParam, splitColorsBitmap: Bitmap, isFinal: Boolean, finalCb: (() -> Unit)?) {
        applySplitColorEdit(layerId, editParam, splitColorsBitmap, true) {
            finalCb?.invoke()
        }
    }

    override fun splitColorEdit(
        layerId: String,
        colorAlpha: Float,
        r: Float,
        b: Float,
        filterPath: String,
        onePixelGroup: ViewGroup,
    ) {
        val cell = getCellViewViaLayerId(layerId)
        val param = getParamManager().getParam(layerId)
        // The cell must exist. An unknown layerId throws here, before any error callback is sent.
        val context = cell!!.context
        val maskBmp =
            if (param.maskPath.isEmpty()) null else BitmapLoader.load(context, param.maskPath)
        // A mask is required. An empty maskPath skips loading and reports SOURCE_BMP_NULL rather
        // than running without a mask.
        if (maskBmp == null || maskBmp.isRecycled) {
            notifyEditError(ActionType.SPLITCOLORS, MelleZaError.SOURCE_BMP_NULL)
            return
        }

        var srcBmp = param.p2_1
        // Prefers the in-memory p2_1 and falls back to reloading the split-colors edit path when
        // it is absent or recycled.
        if (srcBmp == null || srcBmp.isRecycled) {
            srcBmp = BitmapLoader.load(context, getParamManager().getEditPath(layerId, ActionType.SPLITCOLORS))
        }

        if (srcBmp == null || srcBmp.isRecycled) {
            notifyEditError(ActionType.SPLITCOLORS, MelleZaError.SOURCE_BMP_NULL)
            return
        }
        val editParam2 = SplitColorEditParam(filterPath, 1f, b, colorAlpha, r)
        // The uid is captured when the task starts. If another edit on this layer regenerates the
        // uid before this one finishes, the stale result is reported as TASK_UID_ERROR instead of
        // being dispatched.
        runSplitColorEdit(getTaskUid(layerId), cell.context, onePixelGroup, layerId, editParam2, srcBmp, maskBmp) { uid ->
            if (uid == getTaskUid(layerId)) {
                dispatchParamEdit(layerId, getParamManager().getActionType(layerId, ActionType.SPLITCOLORS))
            } else {
                notifyEditError(ActionType.SPLITCOLORS, MelleZaError.TASK_UID_ERROR)
            }
        }
    }

    override fun stEdit(layId: String, stName: IBaseEditParam, useIo: Boolean) {
        val view = getCellViewViaLayerId(layId)
        if (view == null) {
            notifyEditError(ActionType.STYLE_TRANSFORM, MelleZaError.LAYER_ID_ERROR)
            return
        }

        val param = getParamManager().getParam(layId)
        var inputBmp = param.p2_1
        // Only reloads from disk when inputBmpPath is non-empty. Otherwise a missing p2_1 falls
        // straight through to the SOURCE_BMP_NULL error.
        if ((inputBmp == null || inputBmp.isRecycled) && !TextUtils.isEmpty(param.inputBmpPath)) {
            inputBmp = BitmapLoader.load(view.context, param.inputBmpPath)
        }
        if (inputBmp == null || inputBmp.isRecycled) {
            notifyEditError(ActionType.STYLE_TRANSFORM, MelleZaError.SOURCE_BMP_NULL)
            return
        }

        applySegmentEdit(getTaskUid(layId), view.context, layId, stName, inputBmp) { uid ->
            if (uid == getTaskUid(layId)) {
                val actionType = getParamManager().getActionType(layId, ActionType.STYLE_TRANSFORM)
                // useIo selects whether the param edit is dispatched through the IO path or
                // handled without it.
                if (useIo) dispatchParamEdit(layId, actionType) else dispatchParamEditNoIO(layId, actionType)
            } else {
                notifyEditError(ActionType.STYLE_TRANSFORM, MelleZaError.TASK_UID_ERROR)
            }
        }
    }

    override fun startAIGCByJobId(jobId: String, cellView: IStaticCellView, action: IAction) {
        // A new uid is generated first, so results from any earlier task on this layer no longer
        // match and get rejected by uid checks.
        generateTaskUid(cellView.layerId)
        // The flag stays false while the AIGC job runs and is set to true only in the completion
        // callback.
        actionFlags[cellView.layerId] = false
        val actionType = action.getActionType()
        if (actionType != null) {
            // Action types are recorded once each, with no duplicates.
            if (!actionTypes.contains(actionType))
                actionTypes.add(actionType)
        }
        CoroutineScope(Dispatchers.Main).launch {
            // The bitmap is loaded on IO, while runAigcAction is started back on Main.
            val bitmap = async(Dispatchers.IO) {
                val param = getParamManager().getParam(cellView.layerId)
                BitmapLoader.load(cellView.context, param.inputBmpPath)
            }.await()
            val taskUid = getTaskUid(cellView.layerId)
            // This requires setConfig to have run, because that is where the context is set.
            val context = getContext()!!
            runAigcAction(
                jobId, taskUid, bitmap,
                LayerPathResolver.resolve(this@MelleZaComponent, context, cellView.layerId),
                cellView, action, getAsyncActionListener()
            ) { _, _, _ ->
                actionFlags[cellView.layerId] = true
            }
        }
    }
}
