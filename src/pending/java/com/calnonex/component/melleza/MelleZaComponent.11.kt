package com.calnonex.component.melleza

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Rect
import android.view.View
import com.calnonex.component.base.LayerData
import com.calnonex.component.base.component.music.IMusicConfig
import com.calnonex.component.base.component.static_edit.ActionType
import com.calnonex.component.base.component.static_edit.BitmapType
import com.calnonex.component.base.component.static_edit.CellTypeEnum
import com.calnonex.component.base.component.static_edit.IStaticCellView
import com.calnonex.component.base.component.static_edit.IMelleZaCallback
import com.calnonex.component.base.component.static_edit.IMelleZaComponent
import com.calnonex.component.base.component.static_edit.IMelleZaConfig
import com.calnonex.component.base.component.static_edit.MelleZaError
import com.calnonex.component.base.component.sticker.IStickerConfig
import com.calnonex.component.base.component.stroke.StrokeType
import com.calnonex.component.base.component.text.IDynamicTextConfig
import com.calnonex.component.melleza.bean.Layout
import com.calnonex.component.melleza.extension.dispatchParamEdit
import com.calnonex.component.melleza.extension.dispatchParamEditNoIO
import com.calnonex.component.melleza.extension.notifyEditError
import com.calnonex.component.melleza.view.EditTouchView
import com.calnonex.component.melleza.view.RectView
import com.calnonex.component.melleza.view.StaticModelCellView
import com.calnonex.component.melleza.view.StaticModelRootView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import bitmaputil.SizedBitmapLoader

/**
 * Static edit component: it drives per-layer edits (stroke, background, text and others) on the
 * cells of the root view and reports failures through notifyEditError.
 */
class MelleZaComponent : IMelleZaComponent, StaticModelRootView.RootViewListener,
    StrokeEditInterface, FilterEditInterface, DoubleExposEditInterface, STEditInterface,
    CutoutEditInterface, BgEditInterface, BokehEditInterface, BlurEditInterface,
    TextEditInterface, FloatEditInterface, SplitColorEditInterface, VideoSegmentInterface,
    TencentFaceDriverEditInterface, TencentFaceFusionEditInterface, SuperResolutionEditInterface,
    LivePortraitEditInterface, AiVideoLtxEditInterface, AIGCEditInterface
{

    private var layerCount: Int = 0
    private var config: IMelleZaConfig? = null
    private var callback: IMelleZaCallback? = null
    private var job: Job? = null
    private var stickerConfigs: List<IStickerConfig>? = null
    private var musicConfig: IMusicConfig? = null
    private var rootViewWidth: Int = 0
    private var rootViewHeight: Int = 0
    private var layout: Layout? = null
    private var touchView: EditTouchView? = null
    private var rectView: RectView? = null
    private var context: Context? = null
    private val logTag: String
    private var uiCoroutineScope: CoroutineScope? = null
    private var dynamicTextConfigs: MutableList<IDynamicTextConfig>? = null
    private var textConfigMap: MutableMap<String, IDynamicTextConfig>? = null
    private var currentTaskId: String? = null


    // Builds a stroke for a layer from its mask. The result is applied only if the layer's task
    // uid is unchanged when the stroke finishes.
    override fun strokeEdit(
        layId: String,
        strokeType: StrokeType,
        strokeRes: String,
        strokeWith: Float,
        strokeScale: Float?,
        outWidth: Float?,
        outlinePath: String?,
        rootPath: String,
        flagInt: Boolean
    ) {
        // An unknown layer id is reported as LAYER_ID_ERROR and nothing else runs.
        val cellView = getCellViewViaLayerId(layId) ?: run {
            notifyEditError(ActionType.OUTLINE, MelleZaError.LAYER_ID_ERROR)
            return
        }
        val layerParam = getParamManager().getLayerParam(layId)
        // 空 mask 不加载
        val srcBitmap = if (layerParam.getMaskPath().isEmpty()) null
        else BitmapLoader.loadBitmap(cellView.getContext(), layerParam.getMaskPath())
        // An empty mask path, a failed load and an already recycled bitmap are all reported as
        // SOURCE_BMP_NULL.
        if (srcBitmap == null || srcBitmap.isRecycled) {
            notifyEditError(ActionType.OUTLINE, MelleZaError.SOURCE_BMP_NULL)
            return
        }
        // The layer's task uid is captured before the async stroke starts, so it can be compared
        // when the result arrives.
        val taskUid = getTaskUid(layId)
        runStrokeEdit(
            taskUid,
            layId,
            strokeType,
            strokeRes,
            strokeWith,
            strokeScale,
            outWidth,
            outlinePath,
            rootPath,
            srcBitmap,
            cellView.getContext()
        ) { resultTaskUid ->
            if (resultTaskUid != getTaskUid(layId)) {
                // The layer got a newer task while this stroke ran, so this result is stale and is
                // dropped instead of overwriting the newer edit.
                notifyEditError(ActionType.OUTLINE, MelleZaError.TASK_UID_ERROR)
                return@runStrokeEdit
            }
            val type = getParamManager().resolveActionType(layId, ActionType.OUTLINE)
            // flagInt picks dispatchParamEdit when true and dispatchParamEditNoIO when false.
            if (flagInt) {
                dispatchParamEdit(layId, type)
            } else {
                dispatchParamEditNoIO(layId, type)
            }
        }
    }

    // Stores the uid for the current task. A null value clears it.
    override fun setTaskUid(taskUid: String?) {
        currentTaskId = taskUid
    }

    override fun updateAeTextView(aetext: String, layerId: String) {
        mMelleZaRootView?.aeTextViews?.forEach {
            if(it.aeTextLayer?.id == layerId){
                it.setTextContent(aetext)
                // The layer property is updated too, so the model text matches the view. The
                // double-bang throws if the layer has no property.
                it.aeTextLayer!!.property!!.text = aetext
            }
        }
    }

    override fun updateBackground(
        layerId: String,
        frontBmp: Bitmap,
        newBackground: Bitmap,
        function: (() -> Unit)?
    ) {
        // An invalid background skips the edit, but the callback is still run on the UI scope, so
        // the caller is never left waiting.
        if(SizedBitmapLoader.isValid(newBackground)){
            applyBgEdit(getTaskUid(layerId), layerId, frontBmp, newBackground, true) {
                function?.invoke()
            }
        }else{
            getUiScope().launch {
                function?.invoke()
            }
        }

    }

    override fun updateDyTextLayer(layerId: String, editConfig: IDynamicTextConfig) {
        setDynamicTextConfig(layerId, editConfig)
    }

    override fun updateRectBorderWidth(width : Int) {
        rectView?.setBorderWidth(width)
    }

    override fun updateRectColor(color : Int) {
        rectView?.setBorderColor(color)
    }

    // Selects a layer. It sets up touch binding and the selection rect by layer type: FRONT and
    // FLOAT, or DYTEXT.
    override fun updateSelectedLayer(layerData: LayerData) {
        // release select layer image
        if (isTemplateCategory100()) {

            // In category 100 the selected layer gets its saved params and bitmaps back, including
            // its BG and COPY followers.
            val selectedCellView = getCellViewViaLayerId(layerData.getId())
            selectedCellView?.let {
                getParamManager().restoreLayerParam(it.getContext(), it.getLayerId())
                // 恢复底图显示
                it.recoverBitmap()
                // 恢复跟随的背景/复制层显示
                it.getTranslationTypeLayerViews().forEach {
                    if (it.getViewType() == CellTypeEnum.BG.getViewType()
                        || it.getViewType() == CellTypeEnum.COPY.getViewType()) {
                        it.recoverBitmap()
                    }
                }
                // 恢复图片类型的背景/复制层显示
                it.getImgTypeLayerViews().forEach {
                    if (it.getViewType() == CellTypeEnum.BG.getViewType()
                        || it.getViewType() == CellTypeEnum.COPY.getViewType()) {
                        it.recoverBitmap()
                    }
                }
            }
            // release old layer bitmap
            val rootView = mMelleZaRootView!!
            val childCount = rootView.childCount
            var i = 0
            // Releases every child cell that is neither the selected cell nor one of its
            // translation or image layer views. Nothing is released when the selected cell is not
            // found.
            if (childCount > 0) {
                do {
                    // 释放上一个图层
                    var releaseCurrent = false
                    val currLayerView = mMelleZaRootView!!.getChildAt(i)
                    if (currLayerView is StaticModelCellView && selectedCellView != null) {
                        val currStaticModelCellView = currLayerView
                        val currTypeLayerViews = currStaticModelCellView.getTranslationTypeLayerViews()
                        if (currStaticModelCellView.getLayerId() == selectedCellView.getLayerId()) {
                            releaseCurrent = true
                        }


                        selectedCellView.getTranslationTypeLayerViews().forEach {
                            if (it.getLayerId() == currStaticModelCellView.getLayerId()) {
                                releaseCurrent = true
                            }
                        }

                        selectedCellView.getImgTypeLayerViews().forEach {
                            if (it.getLayerId() == currStaticModelCellView.getLayerId()) {
                                releaseCurrent = true
                            }
                        }

                        if (!releaseCurrent) {
                            currStaticModelCellView.let {
                                it.releaseElement()
                                it.releaseBitmap()
                                // release translation layer element
                                currTypeLayerViews.forEach { transLayerView ->
                                    if (transLayerView.getViewType() == CellTypeEnum.BG.getViewType()
                                        || transLayerView.getViewType() == CellTypeEnum.COPY.getViewType()
                                    ) {
                                        // release element
                                        transLayerView.releaseElement()
                                        // release bitmap
                                        transLayerView.releaseBitmap()
                                    }
                                }

                                it.getImgTypeLayerViews().forEach {

                                    if (it.getViewType() == CellTypeEnum.BG.getViewType() || it.getViewType() == CellTypeEnum.COPY.getViewType()) {
                                        // release element
                                        it.releaseElement()
                                        // release bitmap
                                        it.releaseBitmap()
                                    }
                                }

                            }
                        }
                    }

                    // childCount is read once before the loop. Children added or removed while the
                    // loop runs are not taken into account.
                    i++
                } while (childCount > i)
            }
        }

        touchView?.bringToFront()
        touchView?.visibility = View.VISIBLE

        var layerViewList: List<IStaticCellView> = emptyList()

        // current selected cell view
        if (layerData.getType() == CellTypeEnum.FRONT.getViewType() || layerData.getType() == CellTypeEnum.FLOAT.getViewType()) {
            setCurrentLayerId(layerData.getId())
            // refresh rect
            val cellView = getCellViewViaLayerId(layerData.getId())
            // Touch is turned off on the layer itself while it is selected.
            enableLayerViaId(layerData.getId(), false)
            // 选中层时，携带背景/复制层一起触控
            if (cellView != null) {
                val copyStaticCellViewList: MutableList<IStaticCellView>
                if (cellView.getViewType() == CellTypeEnum.FRONT.getViewType()) {
                    copyStaticCellViewList = ArrayList()
                    cellView.getTranslationTypeLayerViews().forEach {
                        if (it.getViewType() == CellTypeEnum.BG.getViewType() || it.getViewType() == CellTypeEnum.COPY.getViewType()) {
                            copyStaticCellViewList.add(it)
                        }
                    }
                    // 选中的图层本身放在触控列表首位
                    copyStaticCellViewList.add(0, cellView)
                    getEditTouchView()?.bindLayerViews(cellView.getLayerId(), copyStaticCellViewList, false)
                } else {
                    copyStaticCellViewList = cellView.getTranslationTypeLayerViews()
                    getEditTouchView()?.bindLayerViews(cellView.getLayerId(), copyStaticCellViewList, true)
                }
                layerViewList = copyStaticCellViewList

                // FRONT layers use the screen rect and FLOAT layers use the bitmap rect.
                val layerRect: Rect? = if (cellView.getViewType() == CellTypeEnum.FRONT.getViewType()) {
                    getLayerScreenRect(layerData.getId())
                } else {
                    getLayerBitmapRect(layerData.getId())
                }
                layerRect?.let {
                    refreshLayerRect(it)
                    getEditTouchView()?.setLayerRect(it)
                }
            }

            touchView?.setRectCallback { rect: Rect ->
                val cellView1 = getCurrentEditCellView()
                cellView1?.let {
                    // For "image" layers the rect is recomputed from the layer's screen position.
                    // The double-bang throws if the id or rect is missing.
                    if (it.getLayer().getType() == "image") {
                        val headStickerRect = getLayerScreenRect(it.getLayerId()!!)!!
                        refreshLayerRect(headStickerRect)
                    } else {
                        refreshLayerRect(rect)
                    }
                }
                refreshLayerRect(rect)
            }
            val newList = ArrayList<String?>()
            layerViewList.forEach {
                newList.add(it.getLayerId())
            }
        } else if (layerData.getType() == CellTypeEnum.DYTEXT.getViewType()) {
            // The touch overlay is hidden, because dynamic text views handle their own touches.
            touchView?.visibility = View.GONE
            // if select dynamicText layer show edit bar
            mMelleZaRootView?.let {
                // Edit mode and touch are cleared on every dynamic text view first, so only the
                // selected one is left editable.
                it.dyTextViews.forEach {
                    it?.setInEdit(false)
                    it?.setHandleTouch(false)
                }

                val dyLayerView = it.getDyTextView(layerData.getId())
                dyLayerView?.setInEdit(true)
                dyLayerView?.setHandleTouch(true)
                // Throws if no dynamic text view matches the layer id.
                refreshLayerRect(dyLayerView!!.getBorderRectOnScreen())

            }
        }
    }

    // Swaps the bitmap of a layer's view and records the local path on its element, so the stored
    // state follows what is shown.
    override fun updateTargetLayerImg(bitmap: Bitmap, localPath: String, layerId: String, type: BitmapType) {
        mMelleZaRootView?.let {

            val cellView = it.getCellViewByLayerId(layerId)

            //update image view
            when (type) {
                BitmapType.FRONT -> {
                    cellView?.getFrontStaticImageView()?.setImageBitmap(bitmap)
                    cellView?.getStaticElement()?.setLocalImageSrcPath(localPath)

                }
                BitmapType.STROKE -> {
                    cellView?.getStrokeImageView()?.setImageBitmap(bitmap)
                    cellView?.getStaticElement()?.setStrokeImgPath(localPath)

                }

                BitmapType.BG -> {
                    // The BG target is looked up again from the element's layer id. Nothing
                    // changes if the first lookup found no cell.
                    val cellView = mMelleZaRootView?.let { it.findCellViewByLayerId(cellView?.getStaticElement()?.getLayerId()) }
                    cellView?.getFrontStaticImageView()?.setImageBitmap(bitmap)
                }

                else -> {
                }
            }
        }
    }

}
