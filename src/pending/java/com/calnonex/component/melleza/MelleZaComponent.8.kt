package com.calnonex.component.melleza

import android.graphics.Rect
import android.util.Log
import android.view.View
import com.cydelor.common.utils.Logger2
import com.calnonex.component.base.component.static_edit.CellTypeEnum
import com.calnonex.component.base.component.static_edit.FloatSource
import com.calnonex.component.base.component.static_edit.IParamEditCallback
import com.calnonex.component.base.component.static_edit.IStaticCellView
import com.calnonex.component.base.component.static_edit.IMelleZaCallback
import com.calnonex.component.base.component.static_edit.IMelleZaComponent
import com.calnonex.component.base.component.static_edit.IMelleZaConfig
import com.calnonex.component.base.component.sticker.IStickerConfig
import com.calnonex.component.base.component.text.IDynamicTextConfig
import com.calnonex.component.melleza.extension.dispatchParamEdit
import com.calnonex.component.melleza.extension.processEffectForLayer
import com.calnonex.component.melleza.extension.realRecoverFromLastEditState
import com.calnonex.component.melleza.view.EditTouchView
import com.calnonex.component.melleza.view.RectView
import com.calnonex.component.melleza.view.StaticModelCellView
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MelleZaComponent : IMelleZaComponent, StaticModelRootView.RootViewListener, StrokeEditInterface,
    FilterEditInterface, DoubleExposEditInterface, STEditInterface, CutoutEditInterface, BgEditInterface,
    BokehEditInterface, BlurEditInterface, TextEditInterface, FloatEditInterface,
    SplitColorEditInterface, VideoSegmentInterface,
    TencentFaceDriverEditInterface,
    TencentFaceFusionEditInterface,
    SuperResolutionEditInterface,
    LivePortraitEditInterface, AiVideoLtxEditInterface,AIGCEditInterface {

    private val logTag = ""

    private var rectView: RectView? = null
    private var config: IMelleZaConfig? = null
    private var callback: IMelleZaCallback? = null
    private var touchView: EditTouchView? = null
    private var bgColor = 0
    private var mode = 0
    private var stickerConfigs: List<IStickerConfig>? = null
    private var layerIds: List<String>? = null
    private var layerIds2: List<String>? = null
    private var currentTaskId = ""
    /**
     * Iterators see a snapshot, so a callback can be removed while the list is being dispatched
     * without a ConcurrentModificationException.
     */
    private val paramEditCallbacks = CopyOnWriteArrayList<IParamEditCallback>()

    override fun keepBmpEdit(layerId: String) {
        // The task uid is generated before the param is read and dispatched.
        generateTaskUid(layerId)
        val type = getParamManager().getActionType(layerId)
        val baseEditParam = getParamManager().getEditParam(layerId)
        getCellViewViaLayerId(layerId)?.let { cell ->
            baseEditParam.inputBmpPath =
                cell.staticElement.localImageSrcPath ?: ""
            if (cell.viewType == CellTypeEnum.FRONT.viewType) {
                // the front cell counts itself even when it is not among its image layers
                var count = cell.imgTypeLayerViews.size
                if (!cell.imgTypeLayerViews.contains(cell)) {
                    count += 1
                }
                // Only a FRONT cell updates this count; any other cell type leaves the previous
                // value, which getTakeEffectCount() then returns. Example: a front cell with 3
                // image layers, none of them itself, gives 4.
                mode = count
                Log.d("edit_param", "keepBmpEdit takeEffectCount = $mode")
            }
        }
        dispatchParamEdit(layerId, type)
    }

    override fun replaceFloatSource(newSource: FloatSource, layerId: String, flag: Boolean) {
        applyFloatSource(newSource, layerId, flag)
    }

    override fun getCurrentLayerId(): String {
        return currentTaskId
    }

    override fun getMelleZaConfig(): IMelleZaConfig? {
        return config
    }

    override fun recoverTextEffectFile(
        textConfig: IDynamicTextConfig?,
        recoverTextConfig: IDynamicTextConfig?,
        sourceReady: ((isTextLayerEmpty: Boolean?) -> Unit)?,
    ) {
        // A missing config or missing text config is reported as an empty text layer (true), and
        // nothing is applied.
        if (getMelleZaConfig() == null || textConfig == null || recoverTextConfig == null) {
            sourceReady?.invoke(true)
        } else {
            applyTextEdit(
                textConfig,
                recoverTextConfig,
                { sourceReady?.invoke(it) }
            )
        }
    }

    override fun removeStEdit(layId: String) {
        getStEditParam(layId)?.let {
            it.stName = ""
            it.stP2Path = ""
            it.stP2_1Path = ""
            it.gender = ""
            it.age = ""
            it.emotion = ""
            it.modId = ""
            it.isIfAgeParse = false
            it.isIfBarbieFace = false
            // Cartoon goes back to global (true) rather than false when the ST edit is cleared.
            it.isGlobalCartoon = true
            it.setCombinationSegment(false)
            it.combinationParams = ""
            it.combinationMaskPath = ""
            it.combinationSourcePath = ""

        }
        // Save the cleared params before the redraw below so the layer is rendered without the ST
        // effect. The root view must exist here or the !! throws.
        saveParamEdit(layId, true)
        val cell = getRootView()!!.findCellView(layId)
        // The redraw runs on the main dispatcher and only when the layer has a cell view.
        getUiScope().launch(Dispatchers.Main) {
            // redraw the layer without the removed ST effect
            cell?.let { processEffectByLayerId(layId, null) }
        }
    }

    override fun resetEditableMediaLayerViaId(layerId: String) {
        getRootView()?.resetMediaLayer(layerId)
    }

    override fun resetTouchViewPivot(view: View) {
        touchView?.normalizePivot(view)
    }

    fun getLogTag(): String = logTag

    override fun refreshLayerRect(rect: Rect, center: Int, rotate: Float, width: Int) {
        rectView?.run {
            setRotate(rotate)
            setRotateCenter(center)
            // A width of 0 falls back to the default resize size. Any other value gives a square
            // width x width.
            if (width != 0) {
                setResizeSize(width, width)
            } else {
                setResizeSize()
            }
            setRect(rect)
        }
    }

    fun getParamEditCallbacks() = paramEditCallbacks

    override fun processEffectByLayerId(layerId: String, function: ((Boolean?) -> Unit)?) {
        processEffectForLayer(layerId, function)
    }

    fun getTakeEffectCount(): Int {
        return mode
    }

    override fun recoverBmpFromLastEditParam(layerId: String) {
        realRecoverFromLastEditState(layerId)
    }

    override fun recoverEditParamsFromJson(editPath: String, actionPath: String) {
        getParamManager().run {
            // Edit params are loaded before the actions that refer to them.
            loadEditParams(editPath)
            loadActions(actionPath)
        }
    }

    override fun releaseAllStaticCellView(currentLayerId: String?) {
        // This only runs for category-100 templates. For other templates no views or params are
        // released.
        if (isTemplateCategory100()) {
            getRootView()!!.let { root ->
                for (index in 0 until root.childCount) {
                    val child = getRootView()!!.getChildAt(index)
                    if (child is StaticModelCellView) {
                        val cell = child as StaticModelCellView
                        // the current layer and the layers linked to it are kept
                        var isKeepViews =
                            currentLayerId == cell.getLayerId()
                        val translationTypeTtList: List<IStaticCellView> =
                            cell.getTranslationTypeLayerViews()
                        val imgTypeLayerViews: List<IStaticCellView> = cell.getImgTypeLayerViews()
                        if (currentLayerId != null) {
                            getCellViewViaLayerId(currentLayerId)
                                ?.let { view ->
                                    view.getTranslationTypeLayerViews()?.forEach { v ->
                                        if (v.getLayerId() == cell.getLayerId()) {
                                            isKeepViews = true
                                        }
                                    }
                                }
                            getCellViewViaLayerId(currentLayerId)
                                ?.let { view ->
                                    view.getImgTypeLayerViews()
                                        ?.forEach { v ->
                                            if (v.getLayerId() == cell.getLayerId()) {
                                                isKeepViews = true
                                            }
                                        }
                                }
                        }
                        if (!isKeepViews) {
                            Logger2.debug(logTag, "release layer:" + cell.getLayerId())
                            cell.releaseElement()
                            cell.releaseBitmap()
                            // Linked views are released only when the owning cell is released, and
                            // only BG and COPY views. Other linked types keep their elements and
                            // bitmaps.
                            translationTypeTtList.forEach {
                                if (it.getViewType() == CellTypeEnum.BG.getViewType()
                                    || it.getViewType() == CellTypeEnum.COPY.getViewType()
                                ) {
                                    it.releaseElement()
                                    it.releaseBitmap()
                                }
                            }
                            imgTypeLayerViews.forEach {
                                if (it.getViewType() == CellTypeEnum.BG.getViewType()
                                    || it.getViewType() == CellTypeEnum.COPY.getViewType()
                                ) {
                                    it.releaseElement()
                                    it.releaseBitmap()
                                }
                            }
                        }
                    }
                }
            }
            // All params are released after the loop, including those of the kept layers.
            getParamManager().releaseAllParams()
        }
    }

    override fun releaseEditParamP2_1() {
        getParamManager().releaseP2_1()
    }

    override fun releaseLayerBitmap(currentLayerId: String?) {
        val cellsList = getRootView()?.getModelCells()
        val cell : IStaticCellView? = if (currentLayerId == null)null else getCellViewViaLayerId(currentLayerId)
        var imgTypeList:List<String>? = null
        cell?.let {
            imgTypeList = it.getImgTypeLayerIds()
        }
        // Nothing is released unless the current layer id resolves to a cell. With a null id or an
        // unknown layer, imgTypeList stays null and the condition below is always false.
        cellsList?.forEach {
            // FLOAT and STATIC cells, the layers linked to the current cell, and the current cell
            // itself keep their bitmaps.
            if (it.getViewType() != CellTypeEnum.FLOAT.getViewType()
                && it.getViewType() != CellTypeEnum.STATIC.getViewType()
                && imgTypeList != null && !imgTypeList!!.contains(it.getLayerId())) {
                if (currentLayerId == null || it.getLayerId() != currentLayerId) {
                    it.releaseBitmap()
                }
            }
        }
    }

    override fun releaseLayerBitmapViaLayerId(layerId: String) {
        val cell: IStaticCellView? = getCellViewViaLayerId(layerId)
        cell?.let {
            // Linked FLOAT and STATIC views keep their bitmaps. An unknown layer id does nothing.
            it.getImgTypeLayerViews()?.forEach { cellChild ->
                if (cellChild.getViewType() != CellTypeEnum.FLOAT.getViewType() &&
                    cellChild.getViewType() != CellTypeEnum.STATIC.getViewType()) {
                    cellChild.releaseBitmap()
                }
            }
        }
        cell?.releaseBitmap()
    }

    override fun releaseView() {
        // Release the root view first, then drop the reference so it is not used again.
        getRootView()?.release()
        setRootView(null)
    }

    override fun removeEditParamCallback(callbackI: IParamEditCallback) {
        paramEditCallbacks.remove(callbackI)
    }
}
