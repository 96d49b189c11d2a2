package com.calnonex.component.melleza

import android.graphics.Bitmap
import android.util.Log
import com.lanrovo.facedetect.FaceDetectEngine
import com.cydelor.facesegment.FaceSegmentView
import com.calnonex.component.base.component.static_edit.ActionResult
import com.calnonex.component.base.component.static_edit.ActionType
import com.calnonex.component.base.component.static_edit.FloatSource
import com.calnonex.component.base.component.static_edit.IMelleZaComponent
import com.calnonex.component.base.component.static_edit.icellview.IAction
import com.calnonex.component.base.res.Res
import com.calnonex.component.melleza.extension.compressAigcImages
import com.calnonex.component.melleza.extension.createAction
import com.calnonex.component.melleza.extension.getLayerActions
import com.calnonex.component.melleza.extension.handleAction
import com.calnonex.component.melleza.extension.isFaceActionType
import com.calnonex.component.melleza.view.StaticModelRootView
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class MelleZaComponent : IMelleZaComponent, StaticModelRootView.RootViewListener, StrokeEditInterface,
    FilterEditInterface,
    DoubleExposEditInterface, STEditInterface, CutoutEditInterface, BgEditInterface, BokehEditInterface,
    BlurEditInterface, TextEditInterface, FloatEditInterface, SplitColorEditInterface, VideoSegmentInterface,
    TencentFaceDriverEditInterface, TencentFaceFusionEditInterface, SuperResolutionEditInterface,
    LivePortraitEditInterface, AiVideoLtxEditInterface, AIGCEditInterface {

    override fun retryActions(layerId: String, finishBlock: (needRefreshTemplate: Boolean) -> Unit) {
        // The callback is stored before the lookup so the early return below can still report back
        // through it.
        autoProcessBlock = finishBlock
        Log.d(logTag, "retryProcessEffect")
        // With no cell view for the layer there is nothing to retry. The callback gets true on
        // uiScope and no action runs.
        val cellView = rootView?.getCellView(layerId) ?: run {
            uiScope.launch { autoProcessBlock?.invoke(true) }
            return
        }
        compressAigcImages()
        applyActionEffects(cellView)
        val actions = ArrayList<IAction>()
        val layerActionList = mutableListOf<ActionResult>()
        getLayerActions(layerId)?.apply { if (isNotEmpty()) layerActionList.addAll(this) }
        // Drop the leading actions that already succeeded; retry from the first failure on
        val iterator = layerActionList.iterator()
        // Only a run of successes from the head is removed. The first failed action is read by
        // next() but kept, and every action after it stays, even successful ones. For example [ok,
        // ok, fail, ok] becomes [fail, ok].
        while (iterator.hasNext()
            && iterator.next().success
        ) iterator.remove()
        layerActionList.forEach {
            actions.add(it.action)
            // Face detection runs again for each face-related action still queued, and the last
            // one decides hasFace. If the layer has no bitmap, only the detection is skipped; the
            // action was already added to the list.
            if (isFaceActionType(it.action.type!!) || it.action.needFace == true) {
                val bitmap = getLayerP2_1BmpViaId(cellView.layerId) ?: return@forEach
                val isFace = FaceDetectEngine.a(melleZaConfig?.context, bitmap).a > 0
                cellView.hasFace = isFace
            }
        }
        // Records how many actions this retry hands over. It is zero when nothing is left to
        // retry.
        layerIndexMap[layerId] = actions.size
        if (actions.isNotEmpty()) {
            generateTaskUid(layerId)
            handleAction(getCellViewViaLayerId(layerId)!!, actions)
        } else {
            uiScope.launch {
                autoProcessBlock?.invoke(true)
            }
        }
    }

    override fun applyFloatSource(source: FloatSource, layerId: String) {
        super<FloatEditInterface>.applyFloatSource(source, layerId)
    }

    override fun saveAdjustEdit() {
        touchView?.reset()
    }

    override fun saveBackgroundResult(layerId: String, frontBmp: Bitmap, newBackground: Bitmap, function: (() -> Unit)?) {
        applyBgEdit(
            getTaskUid(layerId), layerId, frontBmp,
            newBackground, true
        ) { function?.invoke() }
    }

    override fun saveBeautyResult(layerId: String, makeupP: Float, beautyP: Float,
                                  beautyBitmap: Bitmap, function: (() -> Unit)?) {
        val cellView = rootView!!.getCellView(layerId)
        // GlobalScope.launch ties this job to no component scope, so it is not cancelled with
        // uiScope.
        GlobalScope.launch {
            applyBeautyResult(cellView, beautyBitmap, this@MelleZaComponent, function)
        }
    }

    override fun saveBlurResult(layerId: String, blurType: FaceSegmentView.BokehType, intensity: Float,
                                blurBitmap: Bitmap, needSave: Boolean, function: (() -> Unit)?) {
        saveBlurResultAsync(layerId, blurType, intensity, blurBitmap) { function?.invoke() }
    }

    override fun saveBokehResult(layerId: String, blurType: FaceSegmentView.BokehType, intensity: Float,
                                 blurBitmap: Bitmap, maskBmp: Bitmap, needSave: Boolean, function: (() -> Unit)?) {
        saveBokehResultAsync(layerId, blurType, intensity, blurBitmap, maskBmp, needSave) { function?.invoke() }
    }

    override fun saveCombinationBmpResult(layerId: String, combinationSourceBmp: Bitmap, combinationMaskBmp: Bitmap,
                                          combinationBmp: Bitmap, sourceBmp: Bitmap, combinationName: String,
                                          combinationParams: String, needSave: Boolean, function: (() -> Unit)?) {
        val action = createAction(
            ActionType.AI_AND_SEGMENT,
            ActionType.AI_AND_SEGMENT.type,
            combinationParams = combinationParams
        )
        saveSTResultAsync(
            layerId, combinationBmp, combinationSourceBmp, combinationMaskBmp,
            sourceBmp, action, needSave
        ) {
            // With a cell view the result is applied on uiScope and that path receives function.
            // Without one, function is called directly from this callback.
            getCellViewViaLayerId(layerId)?.let { cellView ->
                uiScope.launch {
                    applyCombinationBmpResult(cellView,
                            combinationBmp, function, this@MelleZaComponent)
                }
            } ?: function?.invoke()
        }
    }

    override fun saveEditParamsToJson(editPath: String, actionPath: String): Pair<String, String> {
        // Both file names come from editPath. For example "/x/tpl" gives "/x/tpl_edit_param.json"
        // and "/x/tpl_edit_action.json".
        val paramsPath = "${editPath}_edit_param.json"
        val actionPath = "${editPath}_edit_action.json"
        editParamManager.saveParams(paramsPath)
        editParamManager.saveActions(actionPath)
        return Pair(paramsPath, actionPath)
    }

    override fun saveFilterResult(layerId: String, filterPath: String, intensity: Float,
                                  filterBitmap: Bitmap, needSave: Boolean, function: (() -> Unit)?) {
        refreshLayerFilter(layerId, filterPath, intensity, filterBitmap, needSave) { function?.invoke() }
    }

    override fun saveMakeupResult(
        layerId: String,
        res: Res?,
        makeupP: Float,
        makeupBitmap: Bitmap,
        function: (() -> Unit)?
    ) {
        val cellView = rootView!!.getCellView(layerId)
        GlobalScope.launch {
            applyMakeupResult(cellView, makeupBitmap, this@MelleZaComponent, function)
        }
    }

    override fun saveMultiExpResult(layerId: String, filterPath: String?, strength: Float?, mat: FloatArray, resultBmp: Bitmap, needSave: Boolean, finishBlock: (() -> Unit)?) {
        saveMultiExpResultAsync(
            layerId, filterPath, strength, mat, resultBmp, needSave
        ) { finishBlock?.invoke() }
    }

    override fun saveNewBgBmp(layerId: String, bgBmp: Bitmap, finishBlock: () -> Unit) {
        applyBgBitmap(layerId, bgBmp) { finishBlock() }
    }

    override fun saveNewBokehBmp(layerId: String, bokehBmp: Bitmap, finishBlock: () -> Unit) {
        applyBokehBitmap(layerId, bokehBmp) { finishBlock() }
    }

    override fun saveNewDoubleExposureBmp(layerId: String, doubleExposureBmp: Bitmap, finishBlock: () -> Unit) {
        // finishBlock is moved onto uiScope instead of running on the callback's own context.
        applyNewDoubleExposureBmpAsync(layerId, doubleExposureBmp) {
            uiScope.launch {
                finishBlock()
            }
        }
    }

    override fun saveNewFilterBmp(layerId: String, filterBmp: Bitmap, finishBlock: () -> Unit) {
        applyFilterEdit(layerId, filterBmp) { finishBlock() }
    }

    override fun saveNewSTBmp(layerId: String, sourceBmp: Bitmap, stBmp: Bitmap, finishBlock: () -> Unit) {
        applyStEditWithMask(layerId, sourceBmp, stBmp) { finishBlock() }
    }

    override fun saveNewSplitColorBmp(layerId: String, splitBmp: Bitmap, finishBlock: () -> Unit) {
        applySplitColorEdit(layerId, splitBmp) { finishBlock() }
    }

    override fun saveNewStrokeBmp(layerId: String, strokeBmp: Bitmap, finishBlock: () -> Unit) {
        saveStrokeBmpAsync(layerId, strokeBmp) { finishBlock() }
    }

    override fun saveParamEdit(layerId: String, needSave: Boolean) {
        val melleZaParam = editParamManager.getParam(layerId)
        // Saving stores the param and then releases p2_1 through releaseEditParamP2_1. Discarding
        // frees the param's bitmaps and clears p2_1 on the param itself.
        if (needSave) {
            editParamManager.storeParam(layerId, melleZaParam)
            releaseEditParamP2_1()
        } else {
            melleZaParam.releaseBmp()
            melleZaParam.p2_1 = null
        }
    }

    override fun saveSTResult(layerId: String, stBmp: Bitmap, sourceBmp: Bitmap, iAction: IAction,
                              needSave: Boolean, function: (() -> Unit)?) {
        // A plain ST result has no combination source or mask, so both are passed as null.
        saveSTResultAsync(layerId, stBmp, null,
            null, sourceBmp, iAction, needSave,
            toSTResultCallback(iAction, function, this, layerId))
    }
}
