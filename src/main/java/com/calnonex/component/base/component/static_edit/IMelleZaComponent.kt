/*
 * Defines the contract for a layered static editor component that is configured through
 * IMelleZaConfig and addresses its layers, cells and text views by string layer ids. Because it
 * extends BitmapPoolHolder and IMelleZaInterface, one object answers layer and view queries and
 * also takes the per-effect edit calls. Finished effect bitmaps come back through the
 * save...Result methods, which report completion through optional lambdas. Some results, such as
 * layout ratios and retry outcomes, arrive through callbacks instead of return values. The few
 * default methods are built only on getLayers, getCellViewViaLayerId, getCurrentEditCellView and
 * setCurrentLayerId, so their answers follow whatever those return.
 */
package com.calnonex.component.base.component.static_edit

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Point
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup

import com.cydelor.facesegment.FaceSegmentView
import com.calnonex.component.base.BitmapPoolHolder
import com.calnonex.component.base.EnumComponentType
import com.calnonex.component.base.LayerData
import com.calnonex.component.base.component.edit.SplitColorEditParam
import com.calnonex.component.base.component.music.IMusicConfig
import com.calnonex.component.base.component.segment.KSizeLevel
import com.calnonex.component.base.component.static_edit.icellview.IAction
import com.calnonex.component.base.component.static_edit.icellview.ILayer
import com.calnonex.component.base.component.static_edit.icellview.ITypeface
import com.calnonex.component.base.component.sticker.IStickerConfig
import com.calnonex.component.base.component.stroke.StrokeResultInfo
import com.calnonex.component.base.component.text.IAeTextLayerData
import com.calnonex.component.base.component.text.IAeTextView
import com.calnonex.component.base.component.text.IDyTextLayerData
import com.calnonex.component.base.component.text.IDynamicTextConfig
import com.calnonex.component.base.component.text.IDynamicTextView
import com.calnonex.component.base.res.Res

import java.io.IOException

import kotlin.Pair

import listener.AsyncActionListener

/**
 * Implementations must satisfy BitmapPoolHolder and IMelleZaInterface as well, so one type
 * carries both the layer and view operations and the per-effect edit operations.
 */
interface IMelleZaComponent : BitmapPoolHolder, IMelleZaInterface {
    /**
     * The config is nullable here, so callers must handle null, while setConfig only accepts a
     * non-null IMelleZaConfig.
     */
    fun getConfig(): IMelleZaConfig?
    fun setConfig(config: IMelleZaConfig)

    //获取当前动作的Id
    fun getTaskUid(layerId: String): String?

    fun releaseLayerBitmap(layerId: String? = "")

    /**
     * The image and its mask are separate non-null arguments, and the completion block may be
     * null.
     */
    fun updateBackground(layerId: String, bitmap: Bitmap, maskBitmap: Bitmap, block: (() -> Unit)?)
    /**
     * Takes a nullable callback of the same (Boolean) -> Unit shape used by autoProcessEffect and
     * processEffectByLayerId.
     */
    fun setAutoProcessBlock(block: ((Boolean) -> Unit)?)

    /**
     * smooth and whiten default to 0f but come before the required bitmap, so a caller that skips
     * them must name it, as in saveBeautyResult(id, bitmap = bmp) { }, where the trailing lambda
     * fills block.
     */
    fun saveBeautyResult(layerId: String, smooth: Float = 0f, whiten: Float = 0f, bitmap: Bitmap, block: (() -> Unit)?)
    fun updateDyTextLayer(layerId: String, dyTextConfig: IDynamicTextConfig)
    /**
     * setRect, updateRectBorderWidth and updateRectColor each set one value, while
     * refreshLayerRect further down takes the rect, border width, degree and border color in a
     * single call.
     */
    fun setRect(rect: Rect)
    fun updateRectBorderWidth(borderWidth: Int)
    fun updateRectColor(borderColor: Int)

    fun deleteDyText(layerId: String)
    /**
     * The two overloads differ only in the path argument, and both tag the bitmap with a
     * BitmapType.
     */
    fun updateTargetLayerImg(bitmap: Bitmap, layerId: String, path: String, type: BitmapType)
    fun updateTargetLayerImg(bitmap: Bitmap, layerId: String, type: BitmapType)
    fun hideLayersExcludeRefLayers(layerId: String)
    fun hideLayers(layerId: String)
    /**
     * Returns null when no rect is given, so callers must check it; getLayerScreenRect has the
     * same nullable shape.
     */
    fun getLayerBitmapRect(layerId: String): Rect?
    fun getCellViewViaLayerId(layerId: String): IStaticCellView?
    fun getBgCellViewViaFrontLayerId(layerId: String): IStaticCellView?

    fun saveBackgroundResult(layerId: String, bitmap: Bitmap, maskBitmap: Bitmap, finishBlock: (() -> Unit)?)
    /**
     * needSaveParam defaults to true and finishBlock is last, so a call can skip the flag and
     * still pass the block as a trailing lambda; saveBokehResult below adds a mask bitmap to the
     * same shape.
     */
    fun saveBlurResult(layerId: String, maskColor: FaceSegmentView.BokehType, strength: Float, bitmap: Bitmap, needSaveParam: Boolean = true, finishBlock: (() -> Unit)?)
    fun saveBokehResult(layerId: String, maskColor: FaceSegmentView.BokehType, strength: Float, bitmap: Bitmap, maskBitmap: Bitmap, needSaveParam: Boolean = true, finishBlock: (() -> Unit)?)

    /**
     * Unlike the other savers, this one also receives the IAction that produced the result.
     */
    fun saveSTResult(layerId: String, bitmap: Bitmap, maskBitmap: Bitmap, action: IAction, needSaveParam: Boolean = true, finishBlock: (() -> Unit)?)

    /**
     * strength defaults to 0f but precedes bitmap, so leaving it out forces bitmap to be named;
     * maskColor is a String here, not the BokehType used by the blur and bokeh savers.
     */
    fun saveFilterResult(layerId: String, maskColor: String, strength: Float = 0f, bitmap: Bitmap, needSaveParam: Boolean = true, finishBlock: (() -> Unit)?)

    fun setAsyncActionListener(listener: AsyncActionListener?)
    /**
     * cancelAIGC and cancelTencentFaceDriven take the same IStaticCellView and IAction pair as
     * this call.
     */
    fun startAIGCByJobId(jobId: String, cellView: IStaticCellView, action: IAction)

    fun setSuperResolutionHost(host: String)

    fun setLivePortraitHost(host: String)

    fun setAIGCHost(host: String)

    fun setAiVideoLtxHost(host: String)

    fun setTencentFaceDriverHost(host: String)

    fun cancelAIGC(cellView: IStaticCellView, action: IAction)

    fun cancelTencentFaceDriven(cellView: IStaticCellView, action: IAction)

    /**
     * Unlike most callbacks in this interface, the block is non-null, so callers must always
     * supply one.
     */
    fun retryActions(layerId: String, block: ((Boolean) -> Unit))

    fun clearSource()
    //获取当前所有Action处理的状态
    fun getLayerActionsState(layerId: String): Boolean
    //获取当前所有Action的结果和顺序
    fun getLayerActionsResultList(layerId: String): List<ActionResult>
    /**
     * Nullable, so a caller asking for an ActionType with no result must handle null.
     */
    fun getActionState(layerId: String, actionType: ActionType): ActionResult?
    //是否支持Action(裁剪、贴纸、文字除外)
    fun getTemplateUnsupportedFeature(layerId: String): List<EnumComponentType>?
    //替换本地图片
    fun setBitmapToLayer(path: String, layerId: String)

    /**
     * This overload takes only a list of paths and no layer ids, unlike the single-path form
     * above.
     */
    fun setBitmapToLayer(editPaths: List<String>)

    /**
     * Both setResToLayer overloads need a non-null completion block; the single-pair form also
     * takes a separate path.
     */
    fun setResToLayer(pairs: List<Pair<String, String>>, block: () -> Unit)

    fun setResToLayer(pair: Pair<String, String>, path: String, block: () -> Unit)
    /**
     * layerId is nullable here, unlike most layer-keyed calls.
     */
    fun releaseAllStaticCellView(layerId: String?)

    //判断对应动作是否为AIGC动作
    fun isAIGCAction(action: IAction): Boolean

    fun setCallback(callback: IMelleZaCallback?)

    fun getCurrentEditCellView(): IStaticCellView?

    fun getCurrentLayerId(): String?
    fun setCurrentLayerId(layerId: String)

    fun releaseEditParamP2_1()

    fun resetEditableMediaLayerViaId(layerId: String)

    /**
     * Takes no layer id, unlike updateDyTextLayer, and hands a String to the nullable finishBlock.
     */
    fun addDyTextLayer(needSave: Boolean, dyTextConfig: IDynamicTextConfig, finishBlock: ((String) -> Unit)?)

    fun autoProcessEffect(block: ((Boolean) -> Unit)?)

    fun cancelAdjustEdit()

    fun clearAdjustSource()

    /**
     * The outcome arrives as a Boolean through the nullable finishBlock rather than as a return
     * value.
     */
    fun copyTextLayerData(isAeText: Boolean, sourceLayerId: String, targetLayerId: String, finishBlock: ((Boolean) -> Unit)?)

    fun enableLayerViaId(layerId: String, enable: Boolean)

    fun getAeTextLayerData(): List<IAeTextLayerData>

    /**
     * Unlike getAeTextLayerData, this list is nullable.
     */
    fun getAeTextLayers(): List<ILayer>?

    fun getAeTextViewByLayerId(layerId: String): IAeTextView?

    fun getAeTypeface(): List<ITypeface>?

    fun getAllEditableLayerData(): List<ILayerImageData>

    fun getAllLayerData(): List<ILayerImageData>

    fun getBgColor(): Int

    fun getBgMusicConfig(): IMusicConfig?

    fun getCanvasSize(): Point

    fun getDyTextViewConfigsForPreview(): List<IDynamicTextConfig>

    fun getDyTextViewsViaLayerId(layerId: String): IDynamicTextView?

    fun getDynamicTextConfig(): List<IDynamicTextConfig>?

    fun getEditBitmap(w: Int = 0, h: Int = 0): Bitmap?

    fun getEditableMediaId(): List<String>

    /**
     * The list is non-null, like getLayers.
     */
    fun getEnabledLayers(): List<ILayer>

    /**
     * width and height default to 0, so getLayerBitmap(id) is a valid call.
     */
    fun getLayerBitmap(layerId: String, width: Int = 0, height: Int = 0): Bitmap?

    fun getLayerBitmapForManualEdit(layerId: String): Bitmap?

    fun getLayerCount(): Int

    /**
     * The overload without arguments returns a list for all layers instead of one nullable entry.
     */
    fun getLayerData(layerId: String): ILayerImageData?

    fun getLayerData(): List<ILayerImageData>

    fun getLayerRatios(): Map<String, Point>

    fun getLayerScreenRect(layerId: String): Rect?

    fun getLayers(): List<ILayer>

    /**
     * Ratios are delivered to block instead of being returned, so code placed after the call
     * cannot rely on them being available yet.
     */
    fun getLayoutRatios(context: Context, path: String, isFromMyStory: Boolean, block: (List<LayerRatiosSize>) -> Unit)

    fun getMediaImageCount(): Int

    fun getMediaImageLayers(): List<ILayerModel>

    fun getMediaLayerBitmapWithBlend(layerId: String): Bitmap?

    fun getModelDuration(): Long

    /**
     * Both story-config getters return nullable IStoryConfig values.
     */
    fun getMyStoryConfig(): IStoryConfig?

    fun getMelleZaStoryConfig(): IStoryConfig?

    fun getMelleZaView(): View?

    fun getStickerConfig(): List<IStickerConfig>?

    fun getTargetMediaLayerData(layerId: String): List<ILayerImageData>

    fun getTextLayerData(): List<IDyTextLayerData>

    fun hideTargetLayer(layerId: String)

    fun initManualMelleZaView(parent: ViewGroup, editContainer: ViewGroup, touchContainer: ViewGroup)

    fun isAboveMediaLayer(layerId: String): Boolean

    fun isAdjustChanged(): Boolean

    fun isBelowMediaLayer(layerId: String): Boolean

    fun processEffectByLayerId(layerId: String, block: ((Boolean) -> Unit)?)

    fun recoverTextEffectFile(oldConfig: IDynamicTextConfig?, newConfig: IDynamicTextConfig?, finishBlock: ((Boolean) -> Unit)?)

    /**
     * Only rect is required; borderWidth defaults to 1, degree to 0f and borderColor to 0.
     */
    fun refreshLayerRect(rect: Rect, borderWidth: Int = 1, degree: Float = 0f, borderColor: Int = 0)

    fun releaseLayerBitmapViaLayerId(layerId: String)

    fun releaseView()

    fun replaceFloatSource(floatSource: FloatSource, layerId: String, needSave: Boolean)

    fun resetTouchViewPivot(view: View)

    fun saveAdjustEdit()

    /**
     * This saver has no default arguments, so every bitmap, both paths and needSaveParam must be
     * given explicitly.
     */
    fun saveCombinationBmpResult(
        layerId: String,
        bitmap: Bitmap,
        maskBitmap: Bitmap,
        segmentBitmap: Bitmap,
        originBitmap: Bitmap,
        filterPath: String,
        bgPath: String,
        needSaveParam: Boolean,
        finishBlock: (() -> Unit)?
    )

    /**
     * res is nullable, and strength defaults to 0f ahead of the required bitmap.
     */
    fun saveMakeupResult(layerId: String, res: Res?, strength: Float = 0f, bitmap: Bitmap, finishBlock: (() -> Unit)?)

    /**
     * The default body does nothing, so finishBlock is not invoked unless an implementation
     * overrides this method.
     */
    fun saveMultiExpResult(
        layerId: String,
        filterPath: String?,
        strength: Float?,
        mat: FloatArray,
        resultBmp: Bitmap,
        needSave: Boolean = true,
        finishBlock: (() -> Unit)?
    ) {
    }

    /**
     * needSaveParam defaults to true, with finishBlock last so it can be a trailing lambda.
     */
    fun saveSegmentResult(
        layerId: String,
        bitmap: Bitmap,
        maskBitmap: Bitmap,
        segmentBitmap: Bitmap,
        originBitmap: Bitmap,
        kSizeLevel: KSizeLevel,
        needSaveParam: Boolean = true,
        finishBlock: (() -> Unit)?
    )

    fun saveSplitColorsResult(layerId: String, param: SplitColorEditParam, bitmap: Bitmap, needSaveParam: Boolean = true, finishBlock: (() -> Unit)?)

    @Throws(IOException::class)
    fun saveMelleZaStoryConfig(storyDir: String?, storyConfig: IStoryConfig?): String?

    fun saveStrokeResult(layerId: String, info: StrokeResultInfo, bitmap: Bitmap?, needSaveParam: Boolean = true, finishBlock: (() -> Unit)?)

    fun setDyTextLayerVisible(layerId: String, visible: Boolean)

    fun setEditSaveBlockForCutout(block: (() -> Unit)?)

    fun showAllLayerBitmap()

    fun showAllLayers()

    fun showTargetLayer(layerId: String)

    fun updateAeTextView(layerId: String, text: String)

    fun updateSelectedLayer(selectedLayer: LayerData)

    /** Whether the layer's cell holds its picture. */
    fun isCellReady(layerId: String): Boolean = getCellViewViaLayerId(layerId)?.isViewFilled == true

    /** Whether the layer is a sticker (an image put over the others). */
    fun isStickerLayer(layerId: String): Boolean = getLayers().firstOrNull { it.id == layerId }?.type == "sticker"

    /** Whether the layer is a text layer. */
    fun isTextLayer(layerId: String): Boolean = getLayers().firstOrNull { it.id == layerId }?.type.let { it == "text" || it == "dyText" }

    /** Makes the layer whose cutout mask (or, before it is saved, picture) is at [path] the one being edited. */
    fun applyCutoutPath(path: String) {
        // Walks layers in getLayers order, skips layers without a cell, and picks the first cell
        // whose mask path or element source path equals path; if none matches, the current layer
        // id stays unchanged.
        getLayers().mapNotNull { getCellViewViaLayerId(it.id) }
            .firstOrNull { it.maskImgPath == path || it.staticElement?.localImageSrcPath == path }?.let { setCurrentLayerId(it.layerId) }
    }

    /** The cell of the layer being cut out. */
    fun obtainCutoutLayer(): IStaticCellView? = getCurrentEditCellView()
}
