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
    fun addDyTextLayer(screenAutoFit: Boolean, config: IDynamicTextConfig, finishBlock: Function1<String, Unit>?)
    fun autoProcessEffect(finishBlock: Function1<Boolean, Unit>?)
    fun getOnePixelGroup(): ViewGroup?
    fun setOnePixelGroup(value: ViewGroup?)
    fun cancelAIGC(cellView: IStaticCellView, action: IAction)
    fun cancelAdjustEdit()
    fun cancelTencentFaceDriven(cellView: IStaticCellView, action: IAction)
    fun clearAdjustSource()
    fun clearSource()
    fun copyTextLayerData(missFont: Boolean, srcPath: String, targetPath: String, finish: Function1<Boolean, Unit>?)
    fun deleteDyText(layerId: String)
    fun enableLayerViaId(layerId: String, isActive: Boolean)
    fun getActionState(layerId: String, actionType: ActionType): ActionResult?
    fun getAeTextLayerData(): List<IAeTextLayerData>
    fun getAeTextLayers(): List<ILayer>?
    fun getAeTextViewByLayerId(layerId: String): IAeTextView?
    fun getAeTypeface(): List<ITypeface>?
    fun getAllEditableLayerData(): List<ILayerImageData>
    fun getAllLayerData(): List<ILayerImageData>
    fun getBgCellViewViaFrontLayerId(layerId: String): IStaticCellView?
    fun getBgColor(): Int
    fun getBgMusicConfig(): IMusicConfig?
    fun getCanvasSize(): Point
    fun getCellViewViaLayerId(layerId: String): IStaticCellView?
    fun getConfig(): IMelleZaConfig?
    fun getCurrentEditCellView(): IStaticCellView?
    fun getCurrentLayerId(): String?
    fun getDyTextViewConfigsForPreview(): List<IDynamicTextConfig>
    fun getDyTextViewsViaLayerId(layerId: String): IDynamicTextView?
    fun getDynamicTextConfig(): List<IDynamicTextConfig>?
    fun getEditBitmap(maxW: Int = 0, maxH: Int = 0): Bitmap?
    fun getEditableMediaId(): List<String>
    fun getEnabledLayers(): List<ILayer>
    fun getLayerActionsResultList(layerId: String): List<ActionResult>
    fun getLayerActionsState(layerId: String): Boolean
    fun getLayerBitmap(layerId: String, width: Int = 0, height: Int = 0): Bitmap?
    fun getLayerBitmapForManualEdit(layerId: String): Bitmap?
    fun getLayerBitmapRect(layerId: String): Rect?
    fun getLayerCount(): Int
    fun getLayerData(layerId: String): ILayerImageData?
    fun getLayerRatios(): Map<String, Point>
    fun getLayerScreenRect(layerId: String): Rect?
    fun getLayers(): List<ILayer>
    fun getLayoutRatios(context: Context, layoutPath: String, isLocal: Boolean, finishBlock: Function1<List<LayerRatiosSize>, Unit>)
    fun getMediaImageCount(): Int
    fun getMediaImageLayers(): List<ILayerModel>
    fun getMediaLayerBitmapWithBlend(layerId: String): Bitmap?
    fun getModelDuration(): Long
    fun getMyStoryConfig(): IStoryConfig?
    fun getMelleZaStoryConfig(): IStoryConfig?
    fun getMelleZaView(): View?
    fun getStickerConfig(): List<IStickerConfig>?
    fun getTargetMediaLayerData(layerId: String): List<ILayerImageData>
    fun getTaskUid(layerId: String): String?
    fun getTemplateUnsupportedFeature(layerId: String): List<EnumComponentType>
    fun getTextLayerData(): List<IDyTextLayerData>
    fun hideLayers(excludeLayerId: String)
    fun hideLayersExcludeRefLayers(excludeLayerId: String)
    fun hideTargetLayer(layerId: String)
    fun initManualMelleZaView(melleZaViewContainer: ViewGroup, melleZaTouchViewContainer: ViewGroup, selectedRectContainer: ViewGroup)
    fun isAIGCAction(action: IAction): Boolean
    fun isAboveMediaLayer(layerId: String): Boolean
    fun isAdjustChanged(): Boolean
    fun isBelowMediaLayer(layerId: String): Boolean
    fun processEffectByLayerId(layerId: String, finishBlock: Function1<Boolean, Unit>?)
    fun recoverTextEffectFile(copyConfig: IDynamicTextConfig?, srcConfig: IDynamicTextConfig?, finish: Function1<Boolean, Unit>?)
    fun refreshLayerRect(rect: Rect, angle: Int = 1, ratio: Float = 0f, offseX: Int = 0)
    fun releaseAllStaticCellView(layerId: String?)
    fun releaseEditParamP2_1()
    fun releaseLayerBitmap(layerId: String? = "")
    fun releaseLayerBitmapViaLayerId(layerId: String)
    fun releaseView()
    fun replaceFloatSource(newSource: FloatSource, layerId: String, isEditBmp: Boolean)
    fun resetEditableMediaLayerViaId(layerId: String)
    fun resetTouchViewPivot(view: View)
    fun retryActions(layerId: String, finishBlock: Function1<Boolean, Unit>)
    fun saveAdjustEdit()
    fun saveBackgroundResult(layerId: String, frontBmp: Bitmap, newBackground: Bitmap, finishBlock: Function0<Unit>?)
    fun saveBeautyResult(layerId: String, faceRadius: Float = 0f, beautyEyeStrength: Float = 0f, beautyBitmap: Bitmap, finishBlock: Function0<Unit>?)
    fun saveBlurResult(layerId: String, blurType: FaceSegmentView.BokehType, blurLevel: Float, blurBitmap: Bitmap, isTmp: Boolean = true, finishBlock: Function0<Unit>?)
    fun saveBokehResult(layerId: String, blurType: FaceSegmentView.BokehType, bokehEffect: Float, blurBitmap: Bitmap, maskBmp: Bitmap, needSaveFile: Boolean = true, finishBlock: Function0<Unit>?)
    fun saveCombinationBmpResult(layerId: String, combinationSourceBmp: Bitmap, combinationMaskBmp: Bitmap, combinationBmp: Bitmap, sourceBmp: Bitmap, combinationName: String, combinationParams: String, needSaveFile: Boolean, finishBlock: Function0<Unit>?)
    fun saveFilterResult(layerId: String, filterPath: String, needAlpha: Float = 0f, filterBitmap: Bitmap, needSaveFile: Boolean = true, finishBlock: Function0<Unit>?)
    fun saveMakeupResult(layerId: String, res: Res?, alpha: Float = 0f, makeupBitmap: Bitmap, finishBlock: Function0<Unit>?)
    fun saveMultiExpResult(layerId: String, filterPath: String?, strength: Float?, mat: FloatArray, resultBmp: Bitmap, needSave: Boolean = true, finishBlock: Function0<Unit>?)
    fun saveSTResult(layerId: String, stBmp: Bitmap, sourceBmp: Bitmap, iAction: IAction, isTryOn: Boolean = true, finishBlock: Function0<Unit>?)
    fun saveSegmentResult(layerId: String, maskBitmap: Bitmap, orgmaskBitmap: Bitmap, segmentBitmap: Bitmap, sourceBitmap: Bitmap, kSizeLevel: KSizeLevel, needSaveFile: Boolean = true, finishBlock: Function0<Unit>?)
    fun saveSplitColorsResult(layerId: String, editParam: SplitColorEditParam, splitColorsBitmap: Bitmap, needSaveFile: Boolean = true, finishBlock: Function0<Unit>?)
    fun saveMelleZaStoryConfig(storyDir: String?, storyConfig: IStoryConfig?): String?
    fun saveStrokeResult(layerId: String, strokeResultInfo: StrokeResultInfo, bitmap: Bitmap?, needSaveFile: Boolean = true, finishBlock: Function0<Unit>?)
    fun setAIGCHost(host: String)
    fun setAiVideoLtxHost(host: String)
    fun setAsyncActionListener(listenr: AsyncActionListener)
    fun setAutoProcessBlock(autoProcessBlock: Function1<Boolean, Unit>?)
    fun setBitmapToLayer(imgPath: String, layerId: String)
    fun setCallback(callback: IMelleZaCallback?)
    fun setConfig(config: IMelleZaConfig)
    fun setCurrentLayerId(layerId: String)
    fun setDyTextLayerVisible(layerId: String, isVisible: Boolean)
    fun setEditSaveBlockForCutout(editSaveBlock: Function0<Unit>?)
    fun setLivePortraitHost(host: String)
    fun setRect(rect: Rect)
    fun setResToLayer(imgPaths: List<Pair<String, String>>, finishBlock: Function0<Unit>)
    fun setSuperResolutionHost(host: String)
    fun setTencentFaceDriverHost(host: String)
    fun showAllLayerBitmap()
    fun showAllLayers()
    fun showTargetLayer(layerId: String)
    fun startAIGCByJobId(jobId: String, cellView: IStaticCellView, action: IAction)
    fun updateAeTextView(aetext: String, layerId: String)
    fun updateBackground(layerId: String, frontBmp: Bitmap, newBackground: Bitmap, finishBlock: Function0<Unit>?)
    fun updateDyTextLayer(layerId: String, editConfig: IDynamicTextConfig)
    fun updateRectBorderWidth(width: Int)
    fun updateRectColor(color: Int)
    fun updateSelectedLayer(layerData: LayerData)
    fun updateTargetLayerImg(bitmap: Bitmap, layerId: String, type: BitmapType)
    fun getLayerData(): List<ILayerImageData>
    fun setBitmapToLayer(imgPaths: List<String>)
    fun setResToLayer(imgPath: Pair<String, String>, layerId: String, finishBlock: Function0<Unit>)
    fun updateTargetLayerImg(bitmap: Bitmap, localPath: String, layerId: String, type: BitmapType)

    /** Whether the layer's cell holds its picture. */
    fun isCellReady(layerId: String): Boolean = getCellViewViaLayerId(layerId)?.isViewFilled == true

    /** Whether the layer is a sticker (an image put over the others). */
    fun isStickerLayer(layerId: String): Boolean = getLayers().firstOrNull { it.id == layerId }?.type == "sticker"

    /** Whether the layer is a text layer. */
    fun isTextLayer(layerId: String): Boolean = getLayers().firstOrNull { it.id == layerId }?.type.let { it == "text" || it == "dyText" }

    /** Makes the layer whose cutout mask (or, before it is saved, picture) is at [path] the one being edited. */
    fun applyCutoutPath(path: String) {
        getLayers().mapNotNull { getCellViewViaLayerId(it.id) }
            .firstOrNull { it.maskImgPath == path || it.staticElement?.localImageSrcPath == path }?.let { setCurrentLayerId(it.layerId) }
    }

    /** The cell of the layer being cut out. */
    fun obtainCutoutLayer(): IStaticCellView? = getCurrentEditCellView()
}
