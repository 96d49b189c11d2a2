/*
 * Stands in for the editing component with a stateless implementation: edit, save, setter, release
 * and host calls return at once and leave their arguments untouched. Queries with a nullable
 * return type answer null, while non-null ones answer 0, false, a zero Point, or an empty list or
 * map, so their results can be iterated without null checks. The class has no fields, so calls may
 * come in any order and any number of times, and nothing passed to a setter is later read back by
 * a getter here. Completion lambdas handed to asynchronous entry points are dropped, so any work
 * placed inside them never runs.
 */
package app.melleza

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Point
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup

import com.cydelor.facesegment.FaceSegmentView
import com.calnonex.component.base.EnumComponentType
import com.calnonex.component.base.component.edit.SplitColorEditParam
import com.calnonex.component.base.component.edit.param.IBaseEditParam
import com.calnonex.component.base.component.edit.param.IBgEditParam
import com.calnonex.component.base.component.edit.param.IBokehEditParam
import com.calnonex.component.base.component.edit.param.ICutoutEditParam
import com.calnonex.component.base.component.edit.param.IDoubleExposureParam
import com.calnonex.component.base.component.edit.param.IFilterEditParam
import com.calnonex.component.base.component.edit.param.ISTEditParam
import com.calnonex.component.base.component.edit.param.ISplitColorsEditParam
import com.calnonex.component.base.component.edit.param.IStrokeEditParam
import com.calnonex.component.base.component.edit.param.IVideoSegmentEditParam
import com.calnonex.component.base.component.music.IMusicConfig
import com.calnonex.component.base.component.segment.KSizeLevel
import com.calnonex.component.base.component.static_edit.ActionResult
import com.calnonex.component.base.component.static_edit.ActionType
import com.calnonex.component.base.component.static_edit.BitmapType
import com.calnonex.component.base.component.static_edit.FloatSource
import com.calnonex.component.base.component.static_edit.ILayerImageData
import com.calnonex.component.base.component.static_edit.ILayerModel
import com.calnonex.component.base.component.static_edit.IParamEditCallback
import com.calnonex.component.base.component.static_edit.IStaticCellView
import com.calnonex.component.base.component.static_edit.IMelleZaCallback
import com.calnonex.component.base.component.static_edit.IMelleZaComponent
import com.calnonex.component.base.component.static_edit.IMelleZaConfig
import com.calnonex.component.base.component.static_edit.IStoryConfig
import com.calnonex.component.base.component.static_edit.LayerRatiosSize
import com.calnonex.component.base.component.static_edit.icellview.IAction
import com.calnonex.component.base.component.static_edit.icellview.ILayer
import com.calnonex.component.base.component.static_edit.icellview.ITypeface
import com.calnonex.component.base.component.sticker.IStickerConfig
import com.calnonex.component.base.component.stroke.StrokeResultInfo
import com.calnonex.component.base.component.stroke.StrokeType
import com.calnonex.component.base.component.text.IAeTextLayerData
import com.calnonex.component.base.component.text.IAeTextView
import com.calnonex.component.base.component.text.IDyTextLayerData
import com.calnonex.component.base.component.text.IDynamicTextConfig
import com.calnonex.component.base.component.text.IDynamicTextView
import com.calnonex.component.base.res.Res

import java.util.ArrayList

import com.calnonex.component.base.LayerData
import listener.AsyncActionListener
import facefusion.FaceFusionResult2
import pool.BmpPool

/**
 * No-op implementation of IMelleZaComponent. Edits, saves, setters and releases do nothing.
 * Getters return null, 0, false or an empty collection. No finishBlock or finish callback is ever
 * invoked. The only members that do anything are getBmpPool and setBmpPool, which defer to the
 * interface defaults.
 */
class EmptyMelleZaComponent : IMelleZaComponent {
    /**
     * No layer is created, so finishBlock never receives an id string; screenAutoFit and config
     * are ignored, and getTextLayerData still reports an empty list afterwards.
     */
    override fun addDyTextLayer(
        screenAutoFit: Boolean,
        config: IDynamicTextConfig,
        finishBlock: Function1<String, Unit>?
    ) {

    }

    /**
     * finishBlock is called with neither true nor false, so a caller cannot tell success from
     * failure; it simply receives no answer.
     */
    override fun autoProcessEffect(finishBlock: Function1<Boolean, Unit>?) {

    }

    /**
     * needSave changes nothing because nothing is applied or persisted, and getBgEditParam for the
     * same layId keeps returning null.
     */
    override fun bgEdit(layId: String, bgPath: String, needSave: Boolean) {

    }

    /**
     * blurLevel is an Int here, whereas bokenEdit takes a Float level; neither value is
     * range-checked or clamped, since both methods discard every argument.
     */
    override fun blurEdit(
        layId: String,
        blurType: FaceSegmentView.BokehType,
        blurLevel: Int,
        needSave: Boolean
    ) {

    }

    override fun bokenEdit(
        layId: String,
        bokenType: FaceSegmentView.BokehType,
        bokenLevel: Float,
        needSave: Boolean
    ) {

    }

    /**
     * Stays null even after setOnePixelGroup has been given a non-null group, because that setter
     * stores nothing.
     */
    override fun getOnePixelGroup(): ViewGroup? {
        return null
    }

    /**
     * A null group and a real group are treated alike: neither is kept.
     */
    override fun setOnePixelGroup(value: ViewGroup?) {

    }

    /**
     * 取消AIGC任务
     * @param cellView cellView
     * @param action 任务
     */
    override fun cancelAIGC(cellView: IStaticCellView, action: IAction) {

    }

    /**
     * 取消调节修改
     */
    override fun cancelAdjustEdit() {

    }

    /**
     * No edit is ever started, so there is nothing to cancel for any layerId or actionType,
     * including ids that were never added.
     */
    override fun cancelBmpEdit(layerId: String, actionType: ActionType) {

    }


    /**
     * Neither cellView nor action is read, so a cellView that belongs to a different component is
     * accepted just the same.
     */
    override fun cancelTencentFaceDriven(cellView: IStaticCellView, action: IAction) {

    }


    /**
     * 检测mask
     */
    override fun checkMask(
        layerId: String,
        masterColor: Int?,
        kSizeLevel: KSizeLevel,
        finishBlock: Function1<FaceFusionResult2?, Unit>
    ) {


    }

    /**
     * 清理调节资源
     */
    override fun clearAdjustSource() {

    }

    /**
     * Repeated calls, or calls for unknown layer ids, behave exactly like the first call, since
     * there is no per-layer state to clear.
     */
    override fun clearLayerBmpForReplace(layerId: String) {

    }

    override fun clearLayerEditParam(layerId: String) {

    }

    /**
     * Safe to call before anything else is set up, because it depends on no earlier
     * initialisation.
     */
    override fun clearResForDefaultAction() {

    }

    /**
     * 清理资源
     */
    override fun clearSource() {

    }

    /**
     * No file is copied from srcPath to targetPath, and finish never receives a result, whatever
     * the value of missFont.
     */
    override fun copyTextLayerData(
        missFont: Boolean,
        srcPath: String,
        targetPath: String,
        finish: Function1<Boolean, Unit>?
    ) {
    }

    /**
     * 静态抠图
     */
    override fun cutOutEdit(
        layId: String,
        kSizeLevel: KSizeLevel,
        needSave: Boolean
    ) {
    }

    /**
     * 删除动态文字图层
     */
    override fun deleteDyText(layerId: String) {

    }

    /**
     * 双重曝光编辑
     */
    override fun doubleExposureEdit(
        viewGroup: ViewGroup,
        layId: String,
        filterPath: String,
        strength: Float,
        mat: FloatArray,
        needSave: Boolean
    ) {

    }

    /**
     * 激活图层
     * @param layerId 图层id
     * @param isActive 是否激活
     */
    override fun enableLayerViaId(layerId: String, isActive: Boolean) {
    }

    /**
     * 滤镜编辑
     *
     * @param layId 目标图层id
     * @param filterPath 滤镜路径
     * @param strength 滤镜强度
     */
    override fun filterEdit(
        layId: String,
        filterPath: String,
        strength: Float,
        onePixelGroup: ViewGroup,
        needJNIProcess: Boolean,
        needFilterResultBitmap: Boolean
    ) {

    }

    /**
     * 获取动作状态
     * @param layerId 图层id
     * @param actionType 动作类型
     */
    override fun getActionState(layerId: String, actionType: ActionType): ActionResult? {
        // Null for every layerId and actionType, so there is no ActionResult to inspect;
        // getLayerActionsResultList likewise answers with an empty list.
        return null
    }

    override fun getAeTextLayerData(): List<IAeTextLayerData> {

        // listOf() with no arguments gives Kotlin's shared read-only empty list, so the result
        // cannot be added to.
        return listOf()
    }

    override fun getAeTextLayers(): List<ILayer>? {
        // Unlike getAeTextLayerData, which returns an empty list, this nullable getter answers
        // null, so callers must handle both forms of "no layers".
        return null
    }

    /**
     * Null for any layerId, whether or not updateAeTextView was called with that id.
     */
    override fun getAeTextViewByLayerId(layerId: String): IAeTextView? {
        return null
    }

    override fun getAeTypeface(): List<ITypeface>? {
        return null
    }

    /**
     * 获取可编辑的图层信息
     */
    override fun getAllEditableLayerData(): List<ILayerImageData> {

        // Same empty result as getAllLayerData, so the editable set is never larger than the full
        // set.
        return emptyList()
    }

    /**
     * 获取所有图层信息
     */
    override fun getAllLayerData(): List<ILayerImageData> {
        return emptyList()
    }

    /**
     * 获取背景图层
     *  @param layerId bg 前景id
     */
    override fun getBgCellViewViaFrontLayerId(layerId: String): IStaticCellView? {

        // Null for any front layer id, including one that was never added.
        return null
    }

    /**
     * 获取背景色
     */
    override fun getBgColor(): Int {
        // As an ARGB color int, 0 means alpha 0: fully transparent black rather than an opaque
        // color.
        return 0
    }

    /**
     * 获取背景编辑参数
     */
    override fun getBgEditParam(layerId: String): IBgEditParam? {
        return null
    }

    override fun getBgMusicConfig(): IMusicConfig? {
        return null
    }

    override fun getBmpPool(): BmpPool {
        // Runs the IMelleZaComponent default body; this class holds no pool field, so the pool
        // returned is whatever that default yields.
        return super.getBmpPool()
    }

    /**
     * 获取散景编辑参数
     */
    override fun getBokehEditParam(layerId: String): IBokehEditParam? {
        return null
    }

    /**
     * 画布宽高
     */
    override fun getCanvasSize(): Point {
        // Point() has x = 0 and y = 0, so the canvas reports 0 by 0; an integer width-over-height
        // ratio built from it would throw ArithmeticException.
        return Point()
    }

    /**
     * 获取cellview
     */
    override fun getCellViewViaLayerId(layerId: String): IStaticCellView? {

        return null
    }

    override fun getConfig(): IMelleZaConfig? {
        // Null even after setConfig has been given a non-null config.
        return null
    }

    /**
     * 获取当前编辑cellview
     */
    override fun getCurrentEditCellView(): IStaticCellView? {

        // Null even after initManualMelleZaView, because no cell view is ever created.
        return null
    }

    /**
     * 获取当前图层
     */
    override fun getCurrentLayerId(): String? {
        // Null even right after setCurrentLayerId, since that setter keeps nothing.
        return null
    }

    /**
     * 获取抠图编辑参数
     */
    override fun getCutoutEditParam(layerId: String): ICutoutEditParam? {

        return null
    }

    /**
     * 获取抠图编辑参数
     */
    override fun getCutoutOrginEditParam(layerId: String): ICutoutEditParam? {
        return null
    }

    /**
     * 获取双重曝光参数
     */
    override fun getDoubleExposureEditParam(layerId: String): IDoubleExposureParam? {
        return null
    }

    /**
     * 获取动态文字的配置
     */
    override fun getDyTextViewConfigsForPreview(): List<IDynamicTextConfig> {
        // A fresh java.util.ArrayList on each call, exposed as a read-only List; compare
        // getDynamicTextConfig, which answers null instead of an empty list.
        return ArrayList()
    }

    /**
     * 获取图层的动态文字view
     */
    override fun getDyTextViewsViaLayerId(layerId: String): IDynamicTextView? {

        return null
    }

    /**
     * 获取动态文字的配置
     */
    override fun getDynamicTextConfig(): List<IDynamicTextConfig>? {

        return null
    }

    /**
     * 获取编辑图片
     * @param maxW 最大宽
     * @param maxH 最大高
     */
    override fun getEditBitmap(maxW: Int, maxH: Int): Bitmap? {
        // maxW and maxH are not validated; zero, negative and positive bounds all yield null.
        return null
    }

    /**
     * 获取可编辑的媒体id
     */
    override fun getEditableMediaId(): List<String> {
        // A new empty list on each call, consistent with getMediaImageLayers, which is empty too.
        return ArrayList()
    }

    override fun getEnabledLayers(): List<ILayer> {
        // Empty, like getLayers, so the enabled layers remain a subset of all layers.
        return ArrayList()
    }

    /**
     * 获取滤镜编辑参数
     * @param layerId 图层id
     * @param isNeedBmp 是否需要FilterBitmap
     */
    override fun getFilterEditParam(
        layerId: String,
        isNeedBmp: Boolean
    ): IFilterEditParam? {
        // Null whether or not isNeedBmp asks for a filter bitmap.
        return null
    }

    override fun getLayerActionsResultList(layerId: String): List<ActionResult> {
        return ArrayList()
    }

    override fun getLayerActionsState(layerId: String): Boolean {
        // False for every layerId, matching the empty list from getLayerActionsResultList.
        return false
    }

    /**
     * 获取图层bitmap
     */
    override fun getLayerBitmap(layerId: String, width: Int, height: Int): Bitmap? {
        // width and height are not used; no bitmap is scaled or allocated.
        return null
    }

    /**
     *手动编译源图
     * */
    override fun getLayerBitmapForManualEdit(layerId: String): Bitmap? {

        return null
    }

    /**
     * 获取图层bitmap边界
     */
    override fun getLayerBitmapRect(layerId: String): Rect? {
        // Null, as is getLayerScreenRect, so neither a bitmap-space rect nor a screen-space rect
        // is available.
        return null
    }

    override fun getLayerCount(): Int {
        // 0, consistent with getLayers returning an empty list.
        return 0
    }

    override fun getLayerData(layerId: String): ILayerImageData? {
        // This overload takes an id and answers null; the overload without an id returns an empty
        // list.
        return null
    }

    /**
     * 获取template抠图图片
     */
    override fun getLayerP2_1BmpViaId(layerId: String): Bitmap? {
        return null
    }

    /**
     * 获取模板的比例
     */
    override fun getLayerRatios(): Map<String, Point> {

        // mapOf() with no pairs gives a shared read-only empty map, so there are no layer ids to
        // look up.
        return mapOf()
    }

    /**
     * bitmap 在屏幕的边界
     */
    override fun getLayerScreenRect(layerId: String): Rect? {
        return null
    }

    /**
     * 获取所有层
     */
    override fun getLayers(): List<ILayer> {

        // A new mutable ArrayList per call, exposed only through the read-only List type.
        return ArrayList()
    }

    /**
     * 获取layout的比例
     */
    override fun getLayoutRatios(
        context: Context,
        layoutPath: String,
        isLocal: Boolean,
        finishBlock: Function1<List<LayerRatiosSize>, Unit>
    ) {

    }

    override fun getMediaImageCount(): Int {
        // 0, consistent with getMediaImageLayers being empty.
        return 0
    }

    override fun getMediaImageLayers(): List<ILayerModel> {
        return ArrayList()
    }

    /**
     * 获取视频图层的bitmap 跟蒙版混合好
     */
    override fun getMediaLayerBitmapWithBlend(layerId: String): Bitmap? {
        return null
    }

    override fun getModelDuration(): Long {
        // The Int literal 0 widens to the Long 0L, so the duration is zero.
        return 0
    }

    override fun getMyStoryConfig(): IStoryConfig? {
        // Null, as is getMelleZaStoryConfig; saveMelleZaStoryConfig stores nothing for either of
        // them to return.
        return null
    }

    /**
     * 获取调色参数
     */
    override fun getSplitColorParam(layerId: String): ISplitColorsEditParam? {

        return null
    }

    /**
     * 获取美妆编辑参数
     */
    override fun getStEditParam(layerId: String): ISTEditParam? {

        return null
    }

    override fun getMelleZaStoryConfig(): IStoryConfig? {

        return null
    }

    override fun getMelleZaView(): View? {
        // No view is produced, even after initManualMelleZaView has been given its containers.
        return null
    }

    override fun getStickerConfig(): List<IStickerConfig>? {
        // Null rather than an empty list, so callers must null-check before iterating.
        return null
    }

    override fun getStrokeEditParam(layerId: String): IStrokeEditParam? {

        return null
    }

    override fun getTargetMediaLayerData(layerId: String): List<ILayerImageData> {
        return emptyList()
    }

    override fun getTaskUid(layerId: String): String? {
        // Null for any layerId, so no task uid is available to pass to startAIGCByJobId.
        return null
    }

    /**
     * 获取模版不支持的特征
     */
    override fun getTemplateUnsupportedFeature(layerId: String): List<EnumComponentType> {

        // Empty, so no EnumComponentType is ever reported as unsupported for any layer.
        return emptyList()
    }

    /**
     * 获取动态文字数据
     */
    override fun getTextLayerData(): List<IDyTextLayerData> {
        return emptyList()
    }

    /**
     * 获取视频编辑参数
     */
    override fun getVideoSegmentParam(layerId: String): IVideoSegmentEditParam? {

        return null
    }

    /**
     * No layer is hidden, and excludeLayerId is never looked up; the same holds for
     * hideLayersExcludeRefLayers.
     */
    override fun hideLayers(excludeLayerId: String) {

    }

    override fun hideLayersExcludeRefLayers(excludeLayerId: String) {

    }

    override fun hideTargetLayer(layerId: String) {
    }

    /**
     * The three containers are neither attached to nor retained, so getMelleZaView stays null and
     * releaseView has nothing to undo.
     */
    override fun initManualMelleZaView(
        melleZaViewContainer: ViewGroup,
        melleZaTouchViewContainer: ViewGroup,
        selectedRectContainer: ViewGroup
    ) {

    }

    /**
     * 该action是否属于AIGC action
     */
    override fun isAIGCAction(action: IAction): Boolean {
        // False for every action, so no action is treated as an AIGC job.
        return false
    }

    /**
     * 图层是否在媒体图层之上
     */
    override fun isAboveMediaLayer(layerId: String): Boolean {

        // Both this and isBelowMediaLayer return false for the same id, so a layer here is
        // reported as neither above nor below a media layer.
        return false
    }

    /**
     * 调节是否修改了
     */
    override fun isAdjustChanged(): Boolean {

        return false
    }

    /**
     * 图层是否在媒体图层之下
     */
    override fun isBelowMediaLayer(layerId: String): Boolean {
        return false
    }

    /**
     * This overload takes only a layerId; the three-argument overload further down is equally
     * empty.
     */
    override fun keepBmpEdit(layerId: String) {

    }

    /**
     * finishBlock is never invoked for any layerId.
     */
    override fun processEffectByLayerId(layerId: String, finishBlock: Function1<Boolean, Unit>?) {

    }

    override fun recoverBmpFromLastEditParam(layerId: String) {

    }

    /**
     * No files are read from editPath or actionPath; saveEditParamsToJson returns null, so no
     * saved pair of paths can be fed back in here.
     */
    override fun recoverEditParamsFromJson(editPath: String, actionPath: String) {

    }

    /**
     * 刷新素材
     */
    override fun recoverTextEffectFile(
        copyConfig: IDynamicTextConfig?,
        srcConfig: IDynamicTextConfig?,
        finish: Function1<Boolean, Unit>?
    ) {

    }

    /**
     * rect is left unmodified, and angle, ratio and offseX are not read.
     */
    override fun refreshLayerRect(rect: Rect, angle: Int, ratio: Float, offseX: Int) {
    }

    /**
     * 释放所有资源
     * @param layerId 排除id
     */
    override fun releaseAllStaticCellView(layerId: String?) {

    }

    override fun releaseEditParamP2_1() {

    }

    /**
     * 释放图层纹理
     */
    override fun releaseLayerBitmap(layerId: String?) {

    }

    /**
     * 释放内存
     */
    override fun releaseLayerBitmapViaLayerId(layerId: String) {

    }

    /**
     * It holds no views, so it can be called any number of times, before or after
     * initManualMelleZaView, with no effect.
     */
    override fun releaseView() {

    }

    /**
     * 移除消息
     * @param callbackI callbackI
     */
    override fun removeEditParamCallback(callbackI: IParamEditCallback) {
    }

    override fun removeStEdit(layId: String) {

    }

    /**
     * newSource is not stored, so the layer's float source cannot be read back, whatever isEditBmp
     * is.
     */
    override fun replaceFloatSource(newSource: FloatSource, layerId: String, isEditBmp: Boolean) {

    }

    override fun resetEditableMediaLayerViaId(layerId: String) {

    }

    /**
     * The view's pivot is left exactly as it was.
     */
    override fun resetTouchViewPivot(view: View) {

    }

    /**
     * 失败重试
     * @param layerId layerId
     * @param finishBlock finishBlock
     */
    override fun retryActions(layerId: String, finishBlock: Function1<Boolean, Unit>) {
    }

    /**
     * 保存调节修改,保存当前选择
     */
    override fun saveAdjustEdit() {

    }

    /**
     * 保存背景结果
     */
    override fun saveBackgroundResult(
        layerId: String,
        frontBmp: Bitmap,
        newBackground: Bitmap,
        finishBlock: Function0<Unit>?
    ) {
    }

    /**
     * 保存美颜结果
     */
    override fun saveBeautyResult(
        layerId: String,
        faceRadius: Float,
        beautyEyeStrength: Float,
        beautyBitmap: Bitmap,
        finishBlock: Function0<Unit>?
    ) {

    }

    /**
     * isTmp makes no difference; the bitmap is neither kept nor recycled, so it stays entirely
     * with the caller.
     */
    override fun saveBlurResult(
        layerId: String,
        blurType: FaceSegmentView.BokehType,
        blurLevel: Float,
        blurBitmap: Bitmap,
        isTmp: Boolean,
        finishBlock: Function0<Unit>?
    ) {

    }

    override fun saveBokehResult(
        layerId: String,
        blurType: FaceSegmentView.BokehType,
        bokehEffect: Float,
        blurBitmap: Bitmap,
        maskBmp: Bitmap,
        needSaveFile: Boolean,
        finishBlock: Function0<Unit>?
    ) {
    }

    /**
     * All four bitmaps, combinationName and combinationParams are dropped, and needSaveFile writes
     * nothing.
     */
    override fun saveCombinationBmpResult(
        layerId: String,
        combinationSourceBmp: Bitmap,
        combinationMaskBmp: Bitmap,
        combinationBmp: Bitmap,
        sourceBmp: Bitmap,
        combinationName: String,
        combinationParams: String,
        needSaveFile: Boolean,
        finishBlock: Function0<Unit>?
    ) {


    }

    override fun saveEditParamsToJson(
        editPath: String,
        actionPath: String
    ): Pair<String, String>? {
        // Null rather than a pair of written paths, whatever editPath and actionPath are.
        return null
    }

    /**
     * needAlpha, a Float, is ignored, as are filterPath and filterBitmap.
     */
    override fun saveFilterResult(
        layerId: String,
        filterPath: String,
        needAlpha: Float,
        filterBitmap: Bitmap,
        needSaveFile: Boolean,
        finishBlock: Function0<Unit>?
    ) {
    }

    /**
     * 保存美妆结果
     */
    override fun saveMakeupResult(
        layerId: String,
        res: Res?,
        alpha: Float,
        makeupBitmap: Bitmap,
        finishBlock: Function0<Unit>?
    ) {
    }

    /**
     * A null strength and a real one are handled the same way, since strength is never read.
     */
    override fun saveMultiExpResult(
        layerId: String,
        filterPath: String?,
        strength: Float?,
        mat: FloatArray,
        resultBmp: Bitmap,
        needSave: Boolean,
        finishBlock: Function0<Unit>?
    ) {
    }

    /**
     * finishBlock is non-nullable here, yet it is still never called.
     */
    override fun saveNewBgBmp(layerId: String, bgBmp: Bitmap, finishBlock: Function0<Unit>) {
    }

    /**
     * As with saveNewBgBmp, the required finishBlock is dropped; the same holds for the other
     * saveNew methods below.
     */
    override fun saveNewBokehBmp(
        layerId: String,
        bokehBmp: Bitmap,
        finishBlock: Function0<Unit>
    ) {

    }

    override fun saveNewDoubleExposureBmp(
        layerId: String,
        doubleExposureBmp: Bitmap,
        finishBlock: Function0<Unit>
    ) {

    }

    override fun saveNewFilterBmp(layerId: String, filterBmp: Bitmap, finishBlock: Function0<Unit>) {

    }

    /**
     * 美妆重新处理保存下来的
     */
    override fun saveNewSTBmp(
        layerId: String,
        sourceBmp: Bitmap,
        stBmp: Bitmap,
        finishBlock: Function0<Unit>
    ) {

    }

    override fun saveNewSplitColorBmp(
        layerId: String,
        splitBmp: Bitmap,
        finishBlock: Function0<Unit>
    ) {

    }

    override fun saveNewStrokeBmp(
        layerId: String,
        strokeBmp: Bitmap,
        finishBlock: Function0<Unit>
    ) {

    }

    /**
     * needNotifyReset has no effect, and no callback handed to setEditParamCallback is notified,
     * because that setter keeps nothing.
     */
    override fun saveParamEdit(layerId: String, needNotifyReset: Boolean) {
    }

    /**
     * 美妆编辑结果保存
     * @param layerId String
     * @param stBmp Bitmap
     * @param sourceBmp Bitmap
     * @param iAction IAction
     * @param isTryOn Boolean
     */
    override fun saveSTResult(
        layerId: String,
        stBmp: Bitmap,
        sourceBmp: Bitmap,
        iAction: IAction,
        isTryOn: Boolean,
        finishBlock: Function0<Unit>?
    ) {
    }

    /**
     * kSizeLevel and the four bitmaps are ignored, and needSaveFile writes nothing.
     */
    override fun saveSegmentResult(
        layerId: String,
        maskBitmap: Bitmap,
        orgmaskBitmap: Bitmap,
        segmentBitmap: Bitmap,
        sourceBitmap: Bitmap,
        kSizeLevel: KSizeLevel,
        needSaveFile: Boolean,
        finishBlock: Function0<Unit>?
    ) {
    }

    /**
     * editParam is the concrete SplitColorEditParam class rather than an interface, but it is not
     * read either.
     */
    override fun saveSplitColorsResult(
        layerId: String,
        editParam: SplitColorEditParam,
        splitColorsBitmap: Bitmap,
        needSaveFile: Boolean,
        finishBlock: Function0<Unit>?
    ) {
    }

    override fun saveMelleZaStoryConfig(
        storyDir: String?,
        storyConfig: IStoryConfig?
    ): String? {
        // Null whether storyDir is null or not, so no saved path is reported.
        return null
    }

    override fun saveStrokeResult(
        layerId: String,
        strokeResultInfo: StrokeResultInfo,
        bitmap: Bitmap?,
        needSaveFile: Boolean,
        finishBlock: Function0<Unit>?
    ) {
    }

    /**
     * 代理地址
     * @param host String
     */
    override fun setAIGCHost(host: String) {

    }

    /**
     * aiVideoLtx的图生视频地址
     * @param host String
     */
    override fun setAiVideoLtxHost(host: String) {
    }

    /**
     * The listener is not retained, so it is never notified of any asynchronous action.
     */
    override fun setAsyncActionListener(listenr: AsyncActionListener?) {
    }

    /**
     * The block is not stored, so autoProcessEffect never calls it either.
     */
    override fun setAutoProcessBlock(autoProcessBlock: Function1<Boolean, Unit>?) {

    }

    /**
     * This overload takes a single path and layerId; the list overload further down is equally
     * empty.
     */
    override fun setBitmapToLayer(imgPath: String, layerId: String) {

    }

    override fun setBmpPool(bmpPool: BmpPool?) {
        // Forwards to the interface default, the same path getBmpPool takes; this class adds no
        // storage of its own.
        super.setBmpPool(bmpPool)
    }

    override fun setCallback(callback: IMelleZaCallback?) {

    }

    /**
     * A non-null config is accepted and then discarded, so getConfig still returns null.
     */
    override fun setConfig(config: IMelleZaConfig) {
    }

    /**
     * 设置当前图层
     */
    override fun setCurrentLayerId(layerId: String) {

    }

    override fun setDyTextLayerVisible(layerId: String, isVisible: Boolean) {
    }

    /**
     * 添加消息
     * @param callbackI callbackI
     */
    override fun setEditParamCallback(callbackI: IParamEditCallback) {
    }

    override fun setEditSaveBlockForCutout(editSaveBlock: Function0<Unit>?) {

    }

    /**
     * The host is neither stored nor validated; an empty or malformed string is accepted without
     * complaint.
     */
    override fun setLivePortraitHost(host: String) {
    }

    override fun setRect(rect: Rect) {
    }

    /**
     * Each pair in imgPaths is ignored, and finishBlock is never called, even for an empty list.
     */
    override fun setResToLayer(
        imgPaths: List<Pair<String, String>>,
        finishBlock: Function0<Unit>
    ) {

    }

    /**
     * Like setLivePortraitHost, the host is not kept, so nothing later uses it.
     */
    override fun setSuperResolutionHost(host: String) {

    }

    override fun setTencentFaceDriverHost(host: String) {

    }

    override fun showAllLayerBitmap() {

    }

    /**
     * 显示所有图层
     */
    override fun showAllLayers() {
    }

    override fun showTargetLayer(layerId: String) {

    }

    /**
     * Nothing is rendered into onePixelGroup, and the hue, vibrant and contract factors are not
     * range-checked.
     */
    override fun splitColorEdit(
        layerId: String,
        hueFactor: Float,
        vibrantFactor: Float,
        contractFactor: Float,
        filterPath: String,
        onePixelGroup: ViewGroup
    ) {

    }

    override fun stEdit(layId: String, stName: IBaseEditParam, needSave: Boolean) {
    }

    /**
     * No job is started for jobId, so cancelAIGC later has nothing to cancel.
     */
    override fun startAIGCByJobId(jobId: String, cellView: IStaticCellView, action: IAction) {

    }

    /**
     * 编辑描边
     */
    override fun strokeEdit(
        layId: String,
        strokeType: StrokeType,
        strokeRes: String,
        strokeWith: Float,
        strokeScale: Float?,
        outWidth: Float?,
        outlinePath: String?,
        rootPath: String,
        isNeedIOResult: Boolean
    ) {

    }

    override fun updateAeTextView(aetext: String, layerId: String) {

    }

    /**
     * Behaves like saveBackgroundResult: neither bitmap is used, and finishBlock is never called.
     */
    override fun updateBackground(
        layerId: String,
        frontBmp: Bitmap,
        newBackground: Bitmap,
        finishBlock: Function0<Unit>?
    ) {
    }

    override fun updateDyTextLayer(
        layerId: String,
        editConfig: IDynamicTextConfig
    ) {

    }

    /**
     * width is not checked, so zero or negative values are accepted without effect.
     */
    override fun updateRectBorderWidth(width: Int) {
    }

    override fun updateRectColor(color: Int) {

    }

    /**
     * layerData is not read, and getCurrentLayerId still returns null afterwards.
     */
    override fun updateSelectedLayer(layerData: LayerData) {

    }

    override fun updateTargetLayerImg(bitmap: Bitmap, layerId: String, type: BitmapType) {

    }

    override fun videoSegmentEdit(layId: String, needSave: Boolean) {
    }

    override fun getLayerData(): List<ILayerImageData> {
        // This overload has no id parameter and returns an empty list, whereas
        // getLayerData(layerId) returns null.
        return ArrayList()
    }

    /**
     * actionType and needEdit are ignored, as in the one-argument keepBmpEdit.
     */
    override fun keepBmpEdit(layerId: String, actionType: ActionType, needEdit: Boolean) {
    }

    override fun setBitmapToLayer(
        imgPaths: List<String>
    ) {

    }

    /**
     * The single-pair overload of setResToLayer; finishBlock is dropped here too.
     */
    override fun setResToLayer(
        imgPath: Pair<String, String>,
        layerId: String,
        finishBlock: Function0<Unit>
    ) {
    }

    /**
     * Like the three-argument overload, it neither writes the bitmap to localPath nor assigns it
     * to any layer.
     */
    override fun updateTargetLayerImg(
        bitmap: Bitmap,
        localPath: String,
        layerId: String,
        type: BitmapType
    ) {

    }
}
