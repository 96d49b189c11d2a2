package com.calnonex.component.melleza

import android.graphics.Bitmap
import android.view.View
import android.view.ViewGroup
import com.google.gson.JsonParseException
import com.cydelor.common.utils.Logger2
import com.calnonex.component.base.EnumComponentType
import com.calnonex.component.base.component.edit.param.ISTEditParam
import com.calnonex.component.base.component.edit.param.ISplitColorsEditParam
import com.calnonex.component.base.component.edit.param.IStrokeEditParam
import com.calnonex.component.base.component.edit.param.IVideoSegmentEditParam
import com.calnonex.component.base.component.music.IMusicConfig
import com.calnonex.component.base.component.static_edit.ActionType
import com.calnonex.component.base.component.static_edit.CellTypeEnum
import com.calnonex.component.base.component.static_edit.ILayerImageData
import com.calnonex.component.base.component.static_edit.ILayerModel
import com.calnonex.component.base.component.static_edit.IMelleZaCallback
import com.calnonex.component.base.component.static_edit.IMelleZaComponent
import com.calnonex.component.base.component.static_edit.IMelleZaConfig
import com.calnonex.component.base.component.static_edit.IStoryConfig
import com.calnonex.component.base.component.static_edit.icellview.IAction
import com.calnonex.component.base.component.sticker.IStickerConfig
import com.calnonex.component.base.component.text.IDyTextLayerData
import com.calnonex.component.base.component.text.IDynamicTextConfig
import com.calnonex.component.melleza.bean.LayerModel
import com.calnonex.component.melleza.extension.attachTouchView
import com.calnonex.component.melleza.extension.buildMelleZaStoryConfig
import com.calnonex.component.melleza.extension.buildStoryConfig
import com.calnonex.component.melleza.view.EditTouchView
import com.calnonex.component.melleza.view.RectView
import com.calnonex.component.melleza.view.StaticModelCellView
import com.calnonex.component.melleza.view.StaticModelRootView
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import listener.AsyncActionListener
import bitmaputil.SizedBitmapLoader

class MelleZaComponent : IMelleZaComponent, StaticModelRootView.RootViewListener, StrokeEditInterface,
    FilterEditInterface, DoubleExposEditInterface, STEditInterface, CutoutEditInterface,
    BgEditInterface, BokehEditInterface, BlurEditInterface, TextEditInterface, FloatEditInterface,
    SplitColorEditInterface, VideoSegmentInterface, TencentFaceDriverEditInterface,
    TencentFaceFusionEditInterface,
    SuperResolutionEditInterface, LivePortraitEditInterface, AiVideoLtxEditInterface,
    AIGCEditInterface {

    private var callback: IMelleZaCallback? = null
    private var config: IMelleZaConfig? = null

    private var stickerConfigs: List<IStickerConfig>? = null
    private var musicConfig: IMusicConfig? = null
    private var taskUidMap = ConcurrentHashMap<String, String>()

    /**
     * Coroutines launched from getUiScope run on the main thread.
     */
    private var scope: CoroutineScope = MainScope()
    private var lastUpdateTime = 0L
    private val logTag: String = "MelleZaComponent"

    private var touchView: EditTouchView? = null
    private var rectView: RectView? = null
    private var job: Job? = null

    private var onePixelGroup: ViewGroup? = null
    private var textConfigMap: Map<String, IDynamicTextConfig>? = null
    private lateinit var asyncActionListener: AsyncActionListener

    override fun getOnePixelGroup(): ViewGroup? {
        return onePixelGroup
    }

    override fun getUiScope(): CoroutineScope {
        return scope
    }

    override fun getMediaImageCount(): Int {
        val mediaLayers = mutableListOf<ILayerModel>()
        val staticModelRootView = getRootView()
        staticModelRootView?.getModelCells()?.forEach {
            // Counts only editable (editbale == 1) cells of type "media", the same filter
            // getMediaImageLayers uses.
            if (it.staticElement.editbale == 1 && it.layer.type == "media") {
                mediaLayers.add(it.layer)
            }
        }
        return mediaLayers.size
    }

    override fun getMediaImageLayers(): List<ILayerModel> {
        val result = mutableListOf<ILayerModel>()
        val staticModelRootView = getRootView()
        staticModelRootView?.getModelCells()?.forEach {
            with(it.staticElement) {
                if (editbale == 1 && it.layer.type == "media") {
                    // Throws if an editable media cell has no layerId.
                    val layerModel = LayerModel(layerId!!)
                    layerModel.layerSrcPath = localImageSrcPath
                    layerModel.layerPath = localImageTargetPath
                    // The thumbnail is an immutable copy, so the returned model does not share the
                    // cell's front bitmap.
                    layerModel.thumbBitmap = it.frontBitmap.copy(Bitmap.Config.ARGB_8888, false)
                    result.add(layerModel)
                }
            }
        }
        return result
    }

    override fun getMelleZaView(): View? {
        return getRootView()
    }

    override fun getStickerConfig(): List<IStickerConfig>? {
        return stickerConfigs
    }

    override fun getTargetMediaLayerData(layerId: String): List<ILayerImageData> {
        val result = mutableListOf<ILayerImageData>()
        val mediaLayers = getRootView()?.getModelCells() ?: return result
        if (mediaLayers.isEmpty()) return result
        val targetMediaLayer = getRootView()?.u(layerId) ?: return result
        // Only FRONT cells yield data. Other types and unknown ids give an empty list.
        if (targetMediaLayer.getViewType() != CellTypeEnum.FRONT.viewType) {
            return result
        }
        result.add(buildBasicLayerImageData(targetMediaLayer))
        //查找前景图关联的参考图片
        val translationLayers = targetMediaLayer.getTranslationTypeLayerIds()
        for (translationLayerId in translationLayers) {
            val translationLayerView = getRootView()?.u(translationLayerId)
            // Linked layers that are missing or are not FLOAT are skipped.
            if (translationLayerView != null && translationLayerView.getViewType() == CellTypeEnum.FLOAT.viewType) {
                val data = buildLayerImageDataWithRef(translationLayerView)
                //排除重复的参考图
                if (data.referenceId == "" || result.none { it.id == data.referenceId }) {
                    result.add(data)
                }
            }
        }
        return result
    }

    override fun hideLayers(excludeLayerId: String) {
        getRootView() ?: return
        // Every cell is set, so visibility left by an earlier hide call is fully overwritten.
        getRootView()!!.getModelCells().forEach {
            val cellView = it as StaticModelCellView
            if (it.getLayerId() == excludeLayerId) {
                cellView.visibility = View.VISIBLE
            } else {
                cellView.visibility = View.INVISIBLE
            }
        }
    }

    override fun hideLayersExcludeRefLayers(excludeLayerId: String) {
        val targetMediaLayer = getRootView()?.u(excludeLayerId) ?: return
        val refLayerList = mutableListOf<String?>()
        refLayerList.addAll(targetMediaLayer.getImgTypeLayerIds())
        refLayerList.addAll(targetMediaLayer.getTranslationTypeLayerIds())
        getRootView()!!.getModelCells().forEach {
            val cellView = it as StaticModelCellView
            // COPY cells are hidden even when they are the target or one of its reference layers.
            // Any other cell stays visible only if it is the target or is referenced by it.
            if (it.getViewType() == CellTypeEnum.COPY.viewType ||
                (!refLayerList.contains(it.getLayerId()) && it.getLayerId() != excludeLayerId)
            ) {
                cellView.visibility = View.INVISIBLE
            } else {
                cellView.visibility = View.VISIBLE
            }
        }
    }

    override fun hideTargetLayer(layerId: String) {
        getRootView() ?: return
        val targetLayer = getCellViewViaLayerId(layerId)
        targetLayer?.let {
            (targetLayer as StaticModelCellView).visibility = View.INVISIBLE
        }
    }

    override fun getTemplateUnsupportedFeature(layerId: String): List<EnumComponentType> {
        val targetLayer = getRootView()?.u(layerId) ?: return listOf()
        var withBg = false
        var withRmWatermark = false
        val result = mutableListOf<EnumComponentType>()
        // Only FRONT layers report unsupported features. Other types and unknown ids give an empty
        // list.
        if (targetLayer.getViewType() == CellTypeEnum.FRONT.viewType) {
            targetLayer.getTranslationTypeLayerViews().forEach {
                if (it.getViewType() == CellTypeEnum.BG.viewType) {
                    withBg = true
                }
                if (it.getViewType() == CellTypeEnum.COPY.viewType) {
                    withRmWatermark = true
                }
            }
            //未混合且无背景层的图层不支持背景替换和背景虚化
            if (targetLayer.getLayer().blend == 0 && !withBg) {
                result.add(EnumComponentType.BACKGROUND)
                result.add(EnumComponentType.BLUR)
            }
            if (withBg || withRmWatermark) {
                //含背景层或复制层时不支持3D卡通、性别及年龄转换
                result.add(EnumComponentType.CARTOON3D)
                result.add(EnumComponentType.GENDERCHANGE)
                result.add(EnumComponentType.AGECHANGE)
            }
        }
        return result
    }

    override fun getTextLayerData(): List<IDyTextLayerData>? {
        return getTextLayerDyData()
    }

    override fun isAdjustChanged(): Boolean {
        // Returns false when no touch view is attached.
        return touchView?.isTouchActive() ?: false
    }

    override fun isBelowMediaLayer(layerId: String): Boolean {
        return getLayerIds().contains(layerId)
    }

    override fun isAboveMediaLayer(layerId: String): Boolean {
        return getLayerIds2().contains(layerId)
    }

    override fun getMyStoryConfig(): IStoryConfig {
        return buildStoryConfig()
    }

    override fun getMelleZaStoryConfig(): IStoryConfig {
        return buildMelleZaStoryConfig()
    }

    override fun getModelDuration(): Long {
        return lastUpdateTime
    }

    /**
     * Returns a bitmap the caller owns. Every intermediate is a mutable ARGB_8888 copy, and any
     * copy that is not returned is recycled before returning. Returns null when the layer id is
     * unknown.
     */
    override fun getMediaLayerBitmapWithBlend(layerId: String): Bitmap? {
        var finalBitmap: Bitmap?
        val targetLayer: StaticModelCellView = getRootView()?.u(layerId) ?: return null
        val layerP2Bitmap =
            targetLayer.getP2Bitmap()?.copy(Bitmap.Config.ARGB_8888, true)
        // A blended layer is returned without merging any background or stroke.
        if (targetLayer.isBlend()) {
            finalBitmap = layerP2Bitmap
        } else {
            //查找背景图层
            val imgTypeList = targetLayer.getImgTypeLayerIds()
            val bgBitmap: Bitmap? = if (!imgTypeList.isNullOrEmpty()) {
                val bgLayerId = imgTypeList.first()
                val bgLayerView = getRootView()?.u(bgLayerId)
                bgLayerView?.getP2Bitmap()?.copy(Bitmap.Config.ARGB_8888, true)
            } else {
                null
            }
            //背景图与前景图尺寸不一致时废弃该背景图
            val bgWidthIsEquals = bgBitmap == null || layerP2Bitmap == null ||
                (layerP2Bitmap.width == bgBitmap.width && layerP2Bitmap.height == bgBitmap.height)
            var finalBgBitmap = if (bgWidthIsEquals) {
                bgBitmap
            } else {
                bgBitmap?.recycle()
                null
            }

            //查找描边图层
            var finalStrokeBitmap =
                getLayerP2_1BmpViaId(targetLayer.getLayerId())?.copy(Bitmap.Config.ARGB_8888, true)
            // The merge used depends on which of the background and stroke bitmaps are still
            // present. With neither, the layer's own copy is returned.
            finalBitmap = if (finalBgBitmap != null) {
                if (finalStrokeBitmap != null) {
                    mergeBitmaps(finalBgBitmap, finalStrokeBitmap, layerP2Bitmap)
                } else {
                    mergeStrokeBitmap(finalBgBitmap, layerP2Bitmap)
                }
            } else if (finalStrokeBitmap != null) {
                mergeStrokeBitmap(finalStrokeBitmap, layerP2Bitmap)
            } else {
                layerP2Bitmap
            }
            //recycle finalStrokeBitmap when it is not be used.
            if (finalBitmap != finalStrokeBitmap) SizedBitmapLoader.recycleBitmap(finalStrokeBitmap)
            //recycle finalBgBitmap when it is not be used.
            if (finalBitmap != finalBgBitmap && finalBgBitmap != null && !finalBgBitmap.isRecycled) {
                SizedBitmapLoader.recycleBitmap(finalBgBitmap)
            }
        }

        //contrast finalBitmap and layerP2Bitmap, they maybe has two bitmap instance.
        if (finalBitmap != layerP2Bitmap) {
            SizedBitmapLoader.recycleBitmap(layerP2Bitmap)
        }
        return finalBitmap
    }

    override fun getVideoSegmentParam(layerId: String): IVideoSegmentEditParam? {
        return getVideoSegmentEditParam(layerId)
    }

    override fun getStEditParam(layerId: String): ISTEditParam? {
        return this.findStEditParam(layerId)
    }

    override fun isAIGCAction(action: IAction): Boolean {
        return (action.type == ActionType.CLOUDALGO.type && action.style == "aiGenerate")
    }

    override fun getTaskUid(layerId: String): String? {
        if (getMelleZaConfig() != null) {
            // The key is templateId concatenated with layerId, so template "T1" and layer "L2"
            // give "T1L2". Returns null without a config or when no uid is stored.
            Logger2.d(logTag, "getTaskUid:${taskUidMap[getMelleZaConfig()!!.templateId + layerId]}")
            return taskUidMap[getMelleZaConfig()!!.templateId + layerId]
        }
        return null
    }

    override fun getStrokeEditParam(layerId: String): IStrokeEditParam? {
        return getStrokeEditParam2(layerId)
    }

    override fun getMelleZaCallback(): IMelleZaCallback? {
        return callback
    }

    override fun getSplitColorParam(layerId: String): ISplitColorsEditParam? {
        return getSplitColorsEditParam(layerId)
    }

    // Resolves a class by name, reporting a missing class as a JSON parse error.
    fun getClassByName(className: String): Class<*> {
        return try {
            Class.forName(className)
        } catch (e: ClassNotFoundException) {
            throw JsonParseException(e.message)
        }
    }

    override fun initManualMelleZaView(
        melleZaViewContainer: ViewGroup,
        melleZaTouchViewContainer: ViewGroup,
        selectedRectContainer: ViewGroup
    ) {
        // Requires both the root view and the config; either being null throws.
        val melleZaView: View = getRootView()!!
        val context = getMelleZaConfig()!!.context
        // The container's size is read now, so a container that has not been laid out yet gives 0
        // by 0.
        val layoutParams = ViewGroup.LayoutParams(
            melleZaViewContainer.width,
            melleZaViewContainer.height
        )
        // A view can have only one parent, and adding it while it is still attached elsewhere
        // throws, so it is detached first.
        if (melleZaView.parent != null) {
            (melleZaView.parent as ViewGroup).removeView(melleZaView)
        }
        melleZaViewContainer.addView(melleZaView, layoutParams)
        melleZaView.setOnClickListener(null)
        melleZaView.requestLayout()
        attachTouchView(melleZaTouchViewContainer, context)
        // Each call creates a new RectView and replaces the stored reference.
        val selectedRectView = RectView(context)
        rectView = selectedRectView
        selectedRectContainer.addView(selectedRectView)
    }

}
