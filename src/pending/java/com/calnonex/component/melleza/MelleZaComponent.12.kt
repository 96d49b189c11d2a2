package com.calnonex.component.melleza

import android.graphics.Bitmap
import android.text.TextUtils
import com.calnonex.component.base.component.edit.AbsBmpEdit
import com.calnonex.component.base.component.static_edit.ActionType
import com.calnonex.component.base.component.static_edit.BitmapType
import com.calnonex.component.base.component.static_edit.CellTypeEnum
import com.calnonex.component.base.component.static_edit.ILayerImageData
import com.calnonex.component.base.component.static_edit.IStaticCellView
import com.calnonex.component.base.component.static_edit.IMelleZaCallback
import com.calnonex.component.base.component.static_edit.IMelleZaComponent
import com.calnonex.component.base.component.static_edit.IMelleZaConfig
import com.calnonex.component.base.component.static_edit.MelleZaError
import com.calnonex.component.base.component.sticker.IStickerConfig
import com.calnonex.component.base.component.text.IDynamicTextConfig
import com.calnonex.component.melleza.bean.Layout
import com.calnonex.component.melleza.extension.dispatchParamEdit
import com.calnonex.component.melleza.extension.dispatchParamEditNoIO
import com.calnonex.component.melleza.extension.notifyEditError
import com.calnonex.component.melleza.view.StaticModelCellView
import com.calnonex.component.melleza.view.StaticModelRootView
import java.util.concurrent.ExecutorService
import kotlin.Pair
import kotlinx.coroutines.CoroutineScope

class MelleZaComponent : IMelleZaComponent, StaticModelRootView.RootViewListener,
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
    lateinit var config: IMelleZaConfig
    var callback: IMelleZaCallback? = null
    var stickerConfigs: List<IStickerConfig?>? = null
    var colorLayerId = 0
    var actionIndex = 0
    var bgColor = 0
    var layout: Layout? = null
    var editEnabled = false
    var autoProcessBlock: ((Boolean) -> Unit)? = null
    val TAG = ""
    var retryCount = 0
    var coroutineScope: CoroutineScope? = null
    var dynamicTextConfigs: List<IDynamicTextConfig> = emptyList()
    var textConfigMap: Map<String, IDynamicTextConfig>? = null
    var currentTaskId: String? = null
    private lateinit var bmpEdit: AbsBmpEdit
    private var executorService: ExecutorService? = null

    override fun videoSegmentEdit(layId: String,isSave : Boolean) {
        val cellView = getCellViewViaLayerId(layId)
        if (cellView == null) {
            notifyEditError(ActionType.VIDEO_SEGMENT, MelleZaError.LAYER_ID_ERROR)
            return
        }
        val videoParams = getEditParamManager().getLayerEditParam(layId)
        var bitmap:Bitmap? = null
        if(!TextUtils.isEmpty(videoParams.inputBmpPath)){
            bitmap = BitmapLoader.decodeBitmap(cellView.context, videoParams.inputBmpPath)
        }

        // True only for a decoded, non-recycled bitmap. An empty inputBmpPath or a failed decode
        // leaves it null and ends in SOURCE_BMP_NULL.
        if (bitmap?.isRecycled == false) {
            // The result is applied only if the uid reported back still equals the layer's current
            // task uid. A newer task started meanwhile makes this one report TASK_UID_ERROR
            // instead of overwriting newer params.
            startVideoSegment(getTaskUid(layId),cellView.context,cellView,layId,bitmap){
                lastUid ->
                if(lastUid == getTaskUid(layId)){
                    val params = getEditParamManager().resolveActionType(layId, ActionType.VIDEO_SEGMENT)
                    // isSave picks dispatchParamEdit; otherwise the NoIO variant is used for the
                    // same resolved params.
                    if(isSave){
                        dispatchParamEdit(layId,params)
                    }else{
                        dispatchParamEditNoIO(layId,params)
                    }
                }else{
                    notifyEditError(ActionType.VIDEO_SEGMENT, MelleZaError.TASK_UID_ERROR)
                }

            }
        } else {
            notifyEditError(ActionType.VIDEO_SEGMENT, MelleZaError.SOURCE_BMP_NULL)
        }
    }

    fun setResultCallback(callback: ((status: Boolean) -> Unit)?) {
        this.autoProcessBlock = callback
    }

    fun setLayerOrder(index: Int) {
        this.bgColor = index
    }

    fun setExecutorService(service: ExecutorService?) {
        this.executorService = service
    }

    fun setTextConfigs(list: List<IDynamicTextConfig>) {
        this.dynamicTextConfigs = list
    }

    override fun setResToLayer(
        imgPaths: List<Pair<String, String>>,
        finishBlock: (() -> Unit)
    ) {
        val rootView = getRootView() ?: return
        val modelCellViews = rootView.modelCells
        var index = 0
        var finishedCount = 0
        // Paths are consumed in cell order, one per editable media cell only, so imgPaths[0] goes
        // to the first such cell. Extra paths beyond the number of those cells are never loaded.
        modelCellViews.forEachIndexed { cellIndex, cellView ->
            val staticElement = cellView.staticElement
            if (staticElement.type == "media" && staticElement.editbale == 1 && index < imgPaths.size) {
                val localPair = imgPaths[index]
                rootView.loadResToLayer(
                    staticElement.layerId,
                    localPair
                ) {
                    // Record the loaded image path and finish once every given resource has been set
                    val loadedCell = modelCellViews[cellIndex]
                    getEditParamManager().setLayerImagePath(
                        loadedCell.layerId,
                        loadedCell.staticElement.localImageTargetPath ?: ""
                    )
                    finishedCount++
                    if (finishedCount == imgPaths.size) {
                        finishBlock()
                    }
                }
                index++
            }
        }
    }

    override fun setBitmapToLayer(imgPaths: List<String>) {
        val rootView = getRootView() ?: return
        val modelCellViews = rootView.modelCells
        var index = 0
        modelCellViews.forEach {
            val staticElement = it.staticElement
            if (staticElement.type == "media" && staticElement.editbale == 1 && index < imgPaths.size) {
                val localPair = imgPaths[index]
                rootView.loadImageToLayer(
                    staticElement.layerId,
                    localPair
                )
                index++
            }
        }
        // Unlike the load loop, this records a path for every cell, using an empty string when the
        // cell has no target path.
        modelCellViews.forEach {
            getEditParamManager().setLayerImagePath(it.layerId,it.staticElement.localImageTargetPath ?: "")
        }

        // Image-type child layers take their parent cell's target path as inputBmpPath, so later
        // edits on a child start from the parent's image.
        modelCellViews.forEach{
            val cell = it as? StaticModelCellView?:return@forEach
            cell.imgTypeLayerViews?.apply {
                forEach {
                    val layerCell = it as IStaticCellView
                    val layerCellViewData = getEditParamManager().getLayerEditParam(layerCell.layerId)
                    layerCellViewData.inputBmpPath= cell.staticElement.localImageTargetPath ?: ""
                    getEditParamManager().saveLayerEditParam(layerCell.layerId,layerCellViewData)
                }
            }
        }
    }

    override fun getLayerData(layerId: String): ILayerImageData {
        // Throws if there is no root view or the layer id matches no cell.
        val cellView = getRootView()!!.findCellView(layerId)!!
        return when (cellView.viewType) {
            CellTypeEnum.FRONT.viewType -> {
                getFrontLayerData(cellView)
            }

            CellTypeEnum.FLOAT.viewType -> {
                getFloatLayerData(cellView)
            }

            // BG and any unrecognised view type both fall back to the default layer data.
            CellTypeEnum.BG.viewType -> {
                getDefaultLayerData(layerId)
            }

            CellTypeEnum.COPY.viewType -> {
                getCopyLayerData(layerId)
            }

            else -> {
                getDefaultLayerData(layerId)
            }
        }

    }

    override fun keepBmpEdit(layerId: String, actionType: ActionType, isSave: Boolean) {
        // A fresh task uid is generated before dispatch, so results still tagged with the layer's
        // earlier uid no longer match it.
        generateTaskUid(layerId)
        val params = getEditParamManager().resolveActionType(layerId, actionType)
        if (isSave)
            // The third argument tells the dispatch whether this action type carries no
            // parameters.
            dispatchParamEdit(layerId,params,actionType.isNotParamAction())
        else
            dispatchParamEditNoIO(layerId,params,actionType.isNotParamAction())
    }

    override fun updateTargetLayerImg(bitmap: Bitmap, layerId: String, type: BitmapType) {
        val rootView = getRootView() ?: return
        val cellView = rootView.findCellView(layerId)
        when (type) {
            BitmapType.STROKE -> {
                cellView?.strokeImageView?.setImageBitmap(bitmap)
            }

            BitmapType.FRONT -> {
                val oldBmp = cellView?.frontStaticImageView?.imageBitmap
                // The new bitmap is set before the old one is recycled, so the view never holds a
                // recycled bitmap. Only the FRONT case recycles.
                cellView?.frontStaticImageView?.setImageBitmap(bitmap)
                if (oldBmp != null && !oldBmp.isRecycled) {
                    oldBmp.recycle()
                }
            }

            BitmapType.BG -> {
                // The bitmap goes to the background cell found by this cell's layer id, not to the
                // cell itself.
                getRootView()?.findBgCellView(cellView?.staticElement?.layerId)?.frontStaticImageView?.setImageBitmap(
                    bitmap
                )
            }

            else -> {
            }
        }
    }

    // Forwards a click on the current editable media layer to the edit callback
    override fun onMediaLayerClicked(layerId: String) {
        getRootView()?.currentElementId?.let {
            getMelleZaCallback()?.editAbleMediaLayerClicked(it)
        }
    }

}
