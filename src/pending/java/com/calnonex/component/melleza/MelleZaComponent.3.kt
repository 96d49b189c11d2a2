package com.calnonex.component.melleza

import android.content.Context
import android.graphics.Bitmap
import android.view.ViewGroup
import android.widget.FrameLayout
import com.cydelor.common.utils.LogUtils
import com.calnonex.component.base.ComponentFactory
import com.calnonex.component.base.component.static_edit.ActionResult
import com.calnonex.component.base.component.static_edit.ActionType
import com.calnonex.component.base.component.static_edit.CellTypeEnum
import com.calnonex.component.base.component.static_edit.IParamEditCallback
import com.calnonex.component.base.component.static_edit.IStaticCellView
import com.calnonex.component.base.component.static_edit.IMelleZaCallback
import com.calnonex.component.base.component.static_edit.IMelleZaComponent
import com.calnonex.component.base.component.sticker.IStickerConfig
import com.calnonex.component.base.component.text.IDynamicTextConfig
import com.calnonex.component.melleza.bean.Layout
import com.calnonex.component.melleza.param.EditParamManager
import com.calnonex.component.melleza.view.StaticModelCellView
import com.calnonex.component.melleza.view.StaticModelRootView
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import listener.AsyncActionListener

class MelleZaComponent : IMelleZaComponent, StaticModelRootView.RootViewListener,
    StrokeEditInterface,
    FilterEditInterface,
    DoubleExposEditInterface, STEditInterface, CutoutEditInterface, BgEditInterface,
    BokehEditInterface, BlurEditInterface,
    TextEditInterface, FloatEditInterface, SplitColorEditInterface, VideoSegmentInterface,
    TencentFaceDriverEditInterface,
    TencentFaceFusionEditInterface, SuperResolutionEditInterface, LivePortraitEditInterface,
    AiVideoLtxEditInterface, AIGCEditInterface {

    private var finishCallback: (() -> Unit)? = null

    private var actionIndex = 0

    private var asyncActionListener: AsyncActionListener? = null

    private var onePixelGroup: ViewGroup? = null

    private var callback: IMelleZaCallback? = null

    private var rootView: StaticModelRootView? = null

    private lateinit var stickerConfigs: List<IStickerConfig>

    private var bgColor = 0

    private var layerCount = 0

    private var layout: Layout? = null

    private var context: Context? = null

    private var editEnabled = false

    private var autoProcessBlock: ((Boolean) -> Unit)? = null

    private var textConfigMap: MutableMap<String, IDynamicTextConfig> = mutableMapOf()

    private lateinit var layerIds: MutableList<String>

    private lateinit var executor: ExecutorService
    private lateinit var actionResults: MutableMap<String, MutableList<ActionResult>>
    private lateinit var actionFlags: ConcurrentHashMap<String, Boolean>
    private lateinit var layerIndexMap: MutableMap<String, Int>

    //记录对应layerId生成的多次的taskUid
    private var taskUidMap: ConcurrentHashMap<String, String> = ConcurrentHashMap()

    private lateinit var actionTypes: MutableList<ActionType>

    private lateinit var editParamManager: EditParamManager

    //参数编辑的回调集合
    private val paramEditCallbacks = CopyOnWriteArrayList<IParamEditCallback>()

    private lateinit var coroutineDispatcher: ExecutorCoroutineDispatcher

    fun saveEngineBmp(p2Bmp: Bitmap, cellView: IStaticCellView, strokeBitmap: Bitmap?) {
        // Without a config nothing is written and the stored paths stay unchanged.
        if (getMelleZaConfig() == null) {
            return
        }
        val dir = getPath()
        val param = getParamManager().getLayerEditParam(cellView.layerId)
        val layerId = cellView.layerId
        var enginePath = param.enginePath
        LogUtils.d("edit_param", "start save layer:" + layerId + " " + cellView.viewType + "`s engine bmp")
        LogUtils.d("edit_param", "current enginePath path = $enginePath")
        if (enginePath.isEmpty()) {
            // The name carries the layer id and a millis timestamp, so the first save of each
            // layer gets its own file. Later saves reuse the path stored in the param and
            // overwrite it.
            enginePath = dir + "engine_thumb_" + layerId + "_" + System.currentTimeMillis() + ".png"
            LogUtils.d("edit_param", "layer " + layerId + " " + cellView.viewType + "`s engine bmp path: " + enginePath)
        }
        // the stroke, when present, is drawn over the P2 bitmap before saving
        val bitmap = if (strokeBitmap != null && !strokeBitmap.isRecycled) {
            combineStrokeBitmap(p2Bmp, strokeBitmap)
        } else {
            p2Bmp
        }
        // The doubled slash is collapsed only for the write. The cell view and param keep the path
        // as built.
        saveBitmapToLocal(enginePath.replace("//", "/"), bitmap)
        cellView.engineImgPath = enginePath
        param.enginePath = enginePath
        LogUtils.d("edit_param", "finish save layer:" + layerId + " " + cellView.viewType + "`s engine bmp")
    }

    fun setContext(c: Context?) {
        this.context = c
    }

    fun setEditCallback(l: IMelleZaCallback?) {
        this.callback = l
    }

    fun deleteLayer(layerId: String) {
        val cellView = getCellViewViaLayerId(layerId)
        if (cellView != null) {
            // copy and background layers belong to this cell and are deleted with it
            for (view in cellView.imgTypeLayerViews) {
                val layerView = getCellViewViaLayerId(view.layerId)
                // Only COPY and BG sub-layers are deleted along with the cell. Other image-type
                // layers are left in place.
                if (layerView == null || layerView.viewType != CellTypeEnum.COPY.viewType
                    && layerView.viewType != CellTypeEnum.BG.viewType
                ) {
                    continue
                }
                layerView.onDelete()
                getParamManager().removeLayerEditParam(view.layerId)
            }
        }
        cellView?.onDelete()
        // The layer's params are removed even when no cell view matches the id.
        getParamManager().removeLayerEditParam(layerId)
    }

    fun setRootView(v: StaticModelRootView?) {
        this.rootView = v
    }

    fun setActionIndex(i: Int) {
        actionIndex = i
    }

    /**
     * Readiness is just the editEnabled flag.
     */
    override fun isReady(): Boolean = editEnabled

    fun getTemplateLayerKey(layerId: String): String {
        if (getMelleZaConfig() == null) {
            // With no config the key is the bare layer id, so it has no template prefix.
            return layerId
        }
        val config = getMelleZaConfig()
        return config!!.templateId + layerId
    }

    fun syncBgLayerP2(cellView: IStaticCellView, p2_1Bitmap: Bitmap, isNeedIOResult: Boolean) {
        val imgTypeLayerViews = cellView.imgTypeLayerViews
        // Nothing is synced when there are no image-type layers, no config, or the source bitmap
        // is already recycled.
        if (imgTypeLayerViews.isNullOrEmpty() || getMelleZaConfig() == null || p2_1Bitmap.isRecycled) {
            return
        }
        // One mutable ARGB_8888 copy is shared by every BG layer below, so none of them hold the
        // caller's bitmap.
        val bitmap = p2_1Bitmap.copy(Bitmap.Config.ARGB_8888, true)
        for (index in imgTypeLayerViews.indices) {
            val view = imgTypeLayerViews[index]
            val layerId = view.layerId
            if (view.viewType == CellTypeEnum.BG.viewType) {
                val param = getParamManager().getLayerEditParam(layerId)
                var p2_1Path = param.p2_1Path
                val dir = getPath()
                if (getMelleZaConfig() != null && getMelleZaConfig()!!.isFromMyStory) {
                    // a story always gets a fresh path
                    val path = dir + "thumb_valid_p2_1_" + (System.currentTimeMillis() + 10) + ".png"
                    p2_1Path = path
                    param.p2_1Path = path
                } else if (p2_1Path.isEmpty()) {
                    val path = dir + "thumb_valid_p2_1_" + (System.currentTimeMillis() + 10) + ".png"
                    p2_1Path = path
                    param.p2_1Path = path
                }
                param.p2_1 = bitmap
                // Layers with pending bitmap edits reapply them through keepBmpEdit instead of
                // taking the raw bitmap, and they are not saved here.
                if (getParamManager().hasBmpEdit(layerId)) {
                    keepBmpEdit(layerId)
                } else {
                    view.p2Bitmap = bitmap
                    if (getMelleZaConfig() == null) {
                        return
                    }
                    // In this branch the path is written back to the param only after the file
                    // save finishes on the IO dispatcher.
                    if (isNeedIOResult) {
                        uiScope.launch {
                            withContext(Dispatchers.IO) {
                                saveBitmapToLocal(p2_1Path, bitmap)
                            }
                            param.p2_1Path = p2_1Path
                        }
                    } else {
                        uiScope.launch {
                            withContext(Dispatchers.IO) {
                                saveBitmapToLocal(p2_1Path, bitmap)
                            }
                        }
                    }
                }
            }
        }
    }

    override fun getParamManager(): EditParamManager = editParamManager

    fun generateTaskUid(layerId: String): String? {
        // drop task uids that belong to other templates
        val iterator = taskUidMap.entries.iterator()
        while (iterator.hasNext()) {
            val entry = iterator.next()
            // Stale-template entries are pruned only while a config exists. Removal through the
            // iterator is allowed on the ConcurrentHashMap.
            if (getMelleZaConfig() != null) {
                val key = entry.key
                val config = getMelleZaConfig()
                if (!key.startsWith(config!!.templateId)) {
                    iterator.remove()
                }
            }
        }
        val map = taskUidMap
        val key = getTemplateLayerKey(layerId)
        val config = getMelleZaConfig()
        // Requires a static edit config, because the !! throws without one. The key is templateId
        // + layerId. The value appends the current millis, so template "t1", layer "L2" at 1700 ms
        // gives "t1L21700".
        map[key] = "${config!!.templateId}$layerId${System.currentTimeMillis()}"
        LogUtils.d("task_tag", "generateTaskUid:" + taskUidMap[getTemplateLayerKey(layerId)])
        return taskUidMap[getTemplateLayerKey(layerId)]
    }

    fun getLayerIndexMap(): MutableMap<String, Int> {
        return layerIndexMap
    }

    override fun getDynamicTextConfigs(): Map<String, IDynamicTextConfig> {
        return textConfigMap
    }

    fun getActionFlags(): ConcurrentHashMap<String, Boolean> {
        return actionFlags
    }

    fun isCategory100(): Boolean {
        return getMelleZaConfig() != null && getMelleZaConfig()!!.tCategory == 100
    }

    fun getActionResultsMap(): MutableMap<String, MutableList<ActionResult>> {
        return actionResults
    }

    fun isCategory80To89(): Boolean {
        // The range is inclusive, so categories 80 through 89 all match.
        return getMelleZaConfig() != null && getMelleZaConfig()!!.tCategory in 80..89
    }

    fun getActionTypes(): MutableList<ActionType> {
        return actionTypes
    }

    fun resolveResultCallback() = autoProcessBlock

    fun releaseEffectComponents(cellView: IStaticCellView) {
        val actions = cellView.layer.actions
        if (actions != null) {
            for (action in actions) {
                val type = action.type
                val splitColors = ActionType.SPLITCOLORS
                // Only split-color, multi-exposure and filter actions hold effect components that
                // need releasing. Every other action is skipped.
                if (type != splitColors.type
                    && action.type != ActionType.MULTIEXP.type
                    && action.type != ActionType.FILTER.type
                    && action.type != ActionType.FILTER_BUILT_IN.type
                ) {
                    continue
                }
                // The cast throws if the cell view is not a StaticModelCellView.
                val view = cellView as StaticModelCellView
                val onePixelFrame: FrameLayout
                // A cell with no grandparent uses the config's shared one-pixel frame, and both
                // the config and that frame must be non-null. Otherwise a new 1x1 frame is
                // attached to the cell itself.
                if (view.parent.parent == null) {
                    onePixelFrame = getMelleZaConfig()!!.onePixelFrame!!
                } else {
                    onePixelFrame = FrameLayout(cellView.context)
                    val params = ViewGroup.LayoutParams(1, 1)
                    onePixelFrame.layoutParams = params
                    view.addView(onePixelFrame, params)
                }
                if (action.type == ActionType.MULTIEXP.type) {
                    val component = ComponentFactory.instance.getMultiExpComponent()
                    component?.onPause()
                    component?.onDestory()
                    component?.clearRes()
                    component?.setEffectConfig(onePixelFrame, true, null)
                    continue
                }
                if (action.type != ActionType.FILTER.type && action.type != ActionType.FILTER_BUILT_IN.type) {
                    if (action.type == splitColors.type) {
                        val component = ComponentFactory.instance.getSplitColorsComponent()
                        component?.onPause()
                        component?.onDestory()
                        component?.clearRes()
                        component?.setEffectConfig(onePixelFrame, true, null)
                    }
                    continue
                }
                val component = ComponentFactory.instance.getFilterComponent()
                component?.onPause()
                component?.onDestory()
                component?.clearRes()
                // Filter uses the two-argument setEffectConfig, while the other components take a
                // third null argument.
                component?.setEffectConfig(onePixelFrame, true)
            }
        }
    }

    fun getLayerCount(): Int = layerCount

    override val layerIdList: MutableList<String>
        get() = layerIds

    fun getExecutorService(): ExecutorService {
        return executor
    }

    override fun getContext() = context

    fun resolveCoroutineDispatcher() = coroutineDispatcher
}
