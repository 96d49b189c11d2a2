package com.calnonex.component.melleza

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Point
import android.graphics.Rect
import android.view.View
import bitmaputil.SizedBitmapLoader
import com.cydelor.common.utils.Logger2
import com.calnonex.component.base.component.edit.param.IBgEditParam
import com.calnonex.component.base.component.edit.param.IBokehEditParam
import com.calnonex.component.base.component.edit.param.ICutoutEditParam
import com.calnonex.component.base.component.edit.param.IDoubleExposureParam
import com.calnonex.component.base.component.edit.param.IFilterEditParam
import com.calnonex.component.base.component.music.IMusicConfig
import com.calnonex.component.base.component.static_edit.ActionResult
import com.calnonex.component.base.component.static_edit.ActionType
import com.calnonex.component.base.component.static_edit.CellTypeEnum
import com.calnonex.component.base.component.static_edit.ILayerImageData
import com.calnonex.component.base.component.static_edit.IStaticCellView
import com.calnonex.component.base.component.static_edit.IMelleZaComponent
import com.calnonex.component.base.component.static_edit.IMelleZaConfig
import com.calnonex.component.base.component.static_edit.LayerRatiosSize
import com.calnonex.component.base.component.static_edit.icellview.ILayer
import com.calnonex.component.base.component.static_edit.icellview.ITypeface
import com.calnonex.component.base.component.text.IAeTextLayerData
import com.calnonex.component.base.component.text.IAeTextView
import com.calnonex.component.base.component.text.IDynamicTextConfig
import com.calnonex.component.base.component.text.IDynamicTextView
import com.calnonex.component.melleza.bean.Layout
import com.calnonex.component.melleza.extension.LayerPathResolver
import com.calnonex.component.melleza.view.StaticModelCellView
import com.calnonex.component.melleza.view.StaticModelRootView
import java.util.HashSet
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class MelleZaComponent : IMelleZaComponent, StaticModelRootView.RootViewListener,
    StrokeEditInterface,
    FilterEditInterface,
    DoubleExposEditInterface, STEditInterface, CutoutEditInterface, BgEditInterface, BokehEditInterface, BlurEditInterface,
    TextEditInterface, FloatEditInterface, SplitColorEditInterface, VideoSegmentInterface,
    TencentFaceDriverEditInterface, TencentFaceFusionEditInterface, SuperResolutionEditInterface,
    LivePortraitEditInterface, AiVideoLtxEditInterface, AIGCEditInterface {

    private var config: IMelleZaConfig? = null
    private var dynamicTextConfigs: List<IDynamicTextConfig>? = null
    private var bgColor: Int = 0
    private var layerCount2: Int = 0
    private var canvasSize: Point? = null
    private var layout: Layout? = null
    private var actionIndex: Int = 0
    private var musicConfig: IMusicConfig? = null

    private var actionResults = mutableMapOf<String, List<ActionResult>>()
    /**
     * Once a layer has any recorded results, only those are searched; the layer's declared actions
     * are the fallback and are reported as not successful. The first match by type wins, and null
     * means neither source has the type.
     */
    override fun getActionState(layerId: String, actionType: ActionType): ActionResult? {
        if (actionResults.containsKey(layerId)) {
            actionResults[layerId]!!.forEach {
                if (it.action.type == actionType.type) return it
            }
        } else {
            getCellViewViaLayerId(layerId)?.layer?.actions?.forEach {
                if (it.type == actionType.type) return ActionResult(false, it)
            }
        }
        return null
    }

    override fun getAeTextLayerData(): List<IAeTextLayerData>? {
        return getTextLayerAeData()
    }

    override fun getAeTextLayers(): List<ILayer>? {
        return getRootView()?.aeTextLayers
    }

    override fun getAeTextViewByLayerId(layerId: String): IAeTextView? {
        var ret: IAeTextView? = null
        // The loop does not stop early, so when several views share the id, the last one wins.
        getRootView()?.aeTextViews?.forEach {
            if (it.aeTextLayer?.id == layerId) {
                ret = it
            }
        }
        return ret
    }

    override fun getAeTypeface(): List<ITypeface>? {
        return layout?.ae_FT
    }

    override fun getAllEditableLayerData(): List<ILayerImageData> {
        val result = mutableListOf<ILayerImageData>()
        // Only editable FLOAT and FRONT cells are included, and FLOAT cells are built with their
        // reference data.
        val views = getRootView()?.modelCells?.takeIf { it.isNotEmpty() } ?: return result
        views.forEach {
            val viewType = it.viewType
            if (it.isEditable) {
                if (viewType == CellTypeEnum.FLOAT.viewType) {
                    result.add(buildLayerImageDataWithRef(it))
                } else if (viewType == CellTypeEnum.FRONT.viewType) {
                    result.add(buildBasicLayerImageData(it))
                }
            }
        }
        return result
    }

    override fun getAllLayerData(): List<ILayerImageData> {
        val result = mutableListOf<ILayerImageData>()
        // Editability is ignored here. FRONT, FLOAT, COPY and BG cells are included in modelCells
        // order, and other types are dropped.
        val views = getRootView()?.modelCells?.takeIf { it.isNotEmpty() } ?: return result
        views.forEach {
            if (it.viewType == CellTypeEnum.FRONT.viewType) {
                result.add(buildBasicLayerImageData(it))
            } else if (it.viewType == CellTypeEnum.FLOAT.viewType) {
                result.add(buildLayerImageDataWithRef(it))
            } else if (it.viewType == CellTypeEnum.COPY.viewType) {
                result.add(buildCopyLayerImageData(it.layerId))
            } else if (it.viewType == CellTypeEnum.BG.viewType) {
                result.add(buildBgLayerImageData(it.layerId))
            }
        }
        return result
    }

    override fun getBgCellViewViaFrontLayerId(layerId: String): IStaticCellView? {
        val root = getRootView() ?: return null
        return root.findBgCellView(layerId)
    }

    override fun getBgColor(): Int {
        return bgColor
    }

    override fun getBgEditParam(layerId: String): IBgEditParam? {
        return getBgEditParam2(layerId)
    }

    override fun getBgMusicConfig(): IMusicConfig? {
        return musicConfig
    }

    override fun getBokehEditParam(layerId: String): IBokehEditParam? {
        return getBokehEditParam2(layerId)
    }

    override fun getCanvasSize(): Point? {
        return canvasSize
    }

    override fun getCellViewViaLayerId(layerId: String): IStaticCellView? {
        return getRootView()?.findCellView(layerId)
    }

    override fun getConfig(): IMelleZaConfig? {
        return getMelleZaConfig()
    }

    override fun getCurrentEditCellView(): IStaticCellView? {
        val root = getRootView() ?: return null
        return root.findCellView(root.currentElementId)
    }

    override fun getCurrentLayerId(): String? {
        return getRootView()?.currentElementId
    }

    override fun getCutoutEditParam(layerId: String): ICutoutEditParam? {
        return getCutoutParam(layerId)
    }

    override fun getCutoutOrginEditParam(layerId: String): ICutoutEditParam? {
        return getCutoutEditParam2(layerId)
    }

    override fun getDoubleExposureEditParam(layerId: String): IDoubleExposureParam? {
        return getDoubleExposureParam(layerId)
    }

    override fun getDyTextViewConfigsForPreview(): List<IDynamicTextConfig>? {
        return getDynamicTextConfigs2()
    }

    override fun getDyTextViewsViaLayerId(layerId: String): IDynamicTextView? {
        return getDynamicTextView(layerId)
    }

    override fun getDynamicTextConfig(): List<IDynamicTextConfig>? {
        return getDynamicTextConfigs()
    }

    override fun getDynamicTextConfigs(): List<IDynamicTextConfig>? {
        return dynamicTextConfigs
    }

    override fun getEditBitmap(width: Int, height: Int): Bitmap? {
        val view = getRootView()
        if (view != null) {
            // Hide unfilled image cells while the root view is captured
            for (childAt in view.modelCells) {
                // Assumes every model cell is a StaticModelCellView; any other implementation
                // throws ClassCastException here.
                val childAt = childAt as StaticModelCellView
                if (childAt.viewType == CellTypeEnum.COPY.viewType || childAt.viewType == CellTypeEnum.BG.viewType || childAt.viewType == CellTypeEnum.FRONT.viewType) {
                    if (!childAt.isViewFilled) {
                        childAt.visibility = View.INVISIBLE
                    }
                }
            }
            val createBitmap = SizedBitmapLoader.createBitmapFromView(view)
            // Runs only after the capture. Every unfilled cell is set back to VISIBLE, whatever
            // its type.
            for (childAt in view.modelCells) {
                val childAt = childAt as StaticModelCellView
                if (!childAt.isViewFilled) {
                    childAt.visibility = View.VISIBLE
                }
            }
            return if (width > 0 && height > 0) null else createBitmap
        }
        return null
    }

    override fun getEditableMediaId(): MutableList<String> {
        val result = mutableListOf<String>()
        getRootView()?.modelCells?.forEach {
            // Only media layers with editbale == 1 count, and a null layerId skips the cell.
            if (it.staticElement.type == "media" && it.staticElement.editbale == 1) {
                result.add(it.staticElement.layerId ?: return@forEach)
            }
        }
        return result
    }


    override fun getEnabledLayers(): List<ILayer> {
        val list = mutableListOf<ILayer>()
        val layerIds = HashSet<String>()
//        float
        getRootView()?.floatMediaCells?.forEach {
            if (!it.translationTypeLayerIds.isNullOrEmpty()) {
                if (getLayerIds2().contains(it.layerId)) {
                    layerIds.add(it.layerId)
                }
            } else {
                layerIds.add(it.layerId)
            }

        }
        // FRONT layers are always returned and FLOAT layers only if collected above; other types
        // never are. The order follows modelCells.
        getRootView()?.modelCells?.forEach {
            val layer = it.layer
            if (it.viewType == CellTypeEnum.FRONT.viewType) {
                list.add(layer)
            } else if (it.viewType == CellTypeEnum.FLOAT.viewType && layerIds.contains(it.layerId)) {
                list.add(layer)
            }
        }
        return list
    }

    override fun getFilterEditParam(layerId: String, isNeedBmp: Boolean): IFilterEditParam? {
        return getFilterEditParam2(layerId, isNeedBmp)
    }

    override fun getLayerActionsResultList(layerId: String): List<ActionResult> {
        return if (actionResults.containsKey(layerId)) {
            actionResults[layerId]!!
        } else {
            mutableListOf<ActionResult>()
        }
    }

    override fun getLayerActionsState(layerId: String): Boolean {
        // An unknown layer or an empty result list counts as true; the answer is false as soon as
        // one recorded result failed.
        return actionResults[layerId]?.any { !it.success }?.not() ?: true
    }

    override fun getLayerBitmap(layerId: String, width: Int, height: Int): Bitmap? {
        if (getRootView() == null) return null
        val layerView = getRootView()!!.findCellView(layerId) ?: return null
        val result = when {
            layerView.viewType == CellTypeEnum.FLOAT.viewType -> {
                buildLayerBitmap(layerId)
            }
            layerView.viewType == CellTypeEnum.FRONT.viewType -> {
                getMediaLayerBitmapWithBlend(layerId)
            }
            else -> {
                // Returns a mutable ARGB_8888 copy, so the caller (and the pool) never holds the
                // cell's own bitmap.
                layerView.p2Bitmap?.copy(Bitmap.Config.ARGB_8888, true)
            }
        }
        // Scaling applies only when both sizes are positive; the unscaled bitmap then goes back to
        // the pool and must not be used after this point. Zero or negative sizes return it as is.
        return result?.let { origin ->
            if (width > 0 && height > 0) {
                val scaled = SizedBitmapLoader.scaleBitmap(origin, width, height)
                getBmpPool().put(origin)
                scaled
            } else {
                origin
            }
        }
    }

    override fun getLayerBitmapForManualEdit(layerId: String): Bitmap? {
        // The root view must exist and the layerId must resolve to a cell; otherwise this throws
        // NullPointerException.
        val layerView = getRootView()!!.findCellView(layerId)!!
        return if (layerView.isBlend) {
            getLayerP2_1BmpViaId(layerView.layerId)?.copy(Bitmap.Config.ARGB_8888, true)
        } else {
            // The non-blend path needs the first image-type child, its bitmap and the cell's own
            // bitmap. If any is missing it returns null, and both inputs are merged as mutable
            // copies.
            val imgLayerView = layerView.imgTypeLayerViews.takeIf { it.isNotEmpty() }?.first() ?: return null
            val original = imgLayerView.p2Bitmap ?: return null
            val blur = layerView.p2Bitmap ?: return null
            mergeStrokeBitmap(original.copy(Bitmap.Config.ARGB_8888, true), blur.copy(Bitmap.Config.ARGB_8888, true))
        }
    }

    override fun getLayerBitmapRect(layerId: String): Rect? {
        val root = getRootView() ?: return null
        val view = root.findCellView(layerId)?.frontStaticImageView
        val rect = Rect()

        val location = IntArray(2)
        view?.getLocationOnScreen(location)

        // The size includes view scale: a width of 200 at scaleX 1.5 gives a rect 300 wide. If no
        // view is found, the result is an empty rect at 0,0 rather than null.
        val viewWidth: Float = if (view == null) 0f else view.width * view.scaleX
        val viewHeight: Float = if (view == null) 0f else view.height * view.scaleY
        rect.set(
            location[0], location[1], location[0] + viewWidth.toInt(), location[1] + viewHeight.toInt()
        )
        return rect
    }

    override fun getLayerCount(): Int {
        return layerCount2
    }

    override fun getLayerData(): List<ILayerImageData> {
        val result = mutableListOf<ILayerImageData>()

        if (getRootView() == null) return result
        // 将bg放在第一图层
        getRootView()!!.modelCells.forEach {
            // Cells whose id contains "_ref" never appear in this list.
            if (it.layerId.contains("_ref")) {
                return@forEach
            }
            // Each insert goes to index 0, so the result is reversed against modelCells: cells A,
            // B, C come out as C, B, A.
            if (it.viewType == CellTypeEnum.FRONT.viewType) {
                result.add(0, buildBasicLayerImageData(it))
            } else if (getRootView()!!.layoutVersion < 1.9f) {
                if (it.viewType == CellTypeEnum.BG.viewType) {
                    result.add(0, buildBgLayerImageData(it.layerId))
                }
            } else {
                if (it.viewType == CellTypeEnum.COPY.viewType) {
                    result.add(0, buildCopyLayerImageData(it.layerId))
                }
            }
        }
        return result
    }

    override fun getLayerP2_1BmpViaId(layerId: String): Bitmap? {
        // Requires a non-null context, or this throws NullPointerException.
        return LayerPathResolver.getP2_1Bitmap(this, getContext()!!, layerId).let {
            Logger2.log("edit_param", " finish get p2_1Bitmap")
            it
        }
    }

    override fun getLayerRatios(): Map<String, Point> {
        // Only "media" layers are included, keyed by layerId, and a repeated id keeps the last
        // cell. Sizes are the views' current pixel sizes, which stay 0 until the views are laid
        // out.
        return getRootView()!!.modelCells.filter {
            it.layer.type == "media"
        }.associate {
            it.layerId to Point((it as StaticModelCellView).width, (it as StaticModelCellView).height)
        }
    }

    override fun getLayerScreenRect(layerId: String): Rect? {
        var root = getRootView() ?: return null
        var view = root.findCellView(root.currentElementId) ?: return null
        val location = IntArray(2)
        view.getLocationOnScreen(location)
        val left = location[0]
        val top = location[1]
        // Unlike getLayerBitmapRect, the width and height here ignore the view's scale.
        val right = left + view.width
        val bottom = top + view.height
        return Rect(left, top, right, bottom)
    }

    override fun getLayers(): List<ILayer> {
        // Throws if no layout has been set yet.
        return layout!!.layers
    }

    override fun getLayoutRatios(
        context: Context,
        layoutPath: String,
        isLayoutEdit: Boolean,
        finishBlock: (List<LayerRatiosSize>) -> Unit
    ) {
        // The coroutine starts on Dispatchers.Default and is not cancelled with any screen.
        // finishBlock is called from loadLayoutRatios, not necessarily on the main thread.
        GlobalScope.launch {
            loadLayoutRatios(context, layoutPath, isLayoutEdit, finishBlock)
        }
    }

}
