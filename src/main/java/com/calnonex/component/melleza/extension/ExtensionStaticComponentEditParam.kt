/*
 * Drives the per-layer edit chain for a MelleZaComponent. dispatchParamEdit and its NoIO twin take
 * a layer's next action type, read the stored LayerEditParam values and start the matching edit.
 * When that step has no data, they ask the param manager for another type and dispatch again. A
 * null type ends the chain: takeEffectForEdit rebuilds the layer bitmaps from p2_1, the mask and
 * the stroke data, the completion callback runs once and is cleared, and the finish call runs on
 * the component dispatcher. realRecoverFromLastEditState redraws a cell view from saved bitmaps,
 * and the notify functions fan events out to every registered edit callback.
 */
package com.calnonex.component.melleza.extension

import android.graphics.Bitmap
import android.text.TextUtils
import android.util.Log
import android.widget.FrameLayout
import bitmaputil.SizedBitmapLoader
import com.cydelor.common.utils.Logger2
import com.calnonex.component.base.component.static_edit.ActionType
import com.calnonex.component.base.component.static_edit.MelleZaError
import com.calnonex.component.melleza.BitmapLoader
import com.calnonex.component.melleza.MelleZaComponent
import com.calnonex.component.melleza.param.LayerEditParam
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Routes one action type for a layer. Each typed branch launches its edit on the UI scope, passes
 * true as the edit's final flag, and returns at once. A branch whose stored data is missing
 * instead dispatches the type that resolveActionType gives back for it, so a chain of skipped
 * steps can recurse several times before reaching the null case.
 */
fun MelleZaComponent.dispatchParamEdit(
    layerId: String,
    type: ActionType?,
    isNotParamAction: Boolean = false
) {
    val component = this
    Logger2.debug("edit_param", "Next action ${type?.name}")
    // The param is fetched once and captured by the coroutines below. Its fields are read when
    // each coroutine runs, not at dispatch time.
    val layerEditParam = component.getParamManager().getParam(layerId)
    if (type == null) {
        Logger2.debug("edit_param", "layerId $layerId takeEffectForEdit start count = ${component.takeEffectCount}")
        // The null case runs on a new Default-dispatcher scope rather than the UI scope, so the
        // bitmap work in takeEffectForEdit stays off the UI coroutine.
        CoroutineScope(Dispatchers.Default).launch {
            component.takeEffectForEdit(layerId, layerEditParam, true, isNotParamAction = isNotParamAction)
            // The callback is invoked and then cleared, so one completion callback fires for at
            // most one finished chain.
            component.getOnCompleted()?.invoke()
            component.setOnCompleted(null)
            // Resetting maskChanged makes later OUTLINE dispatches skip strokeEdit until the mask
            // is marked changed again. releaseBmp comes only after takeEffectForEdit, which reads
            // the param's bitmaps.
            layerEditParam.maskChanged = false
            layerEditParam.releaseBmp()
            // finishTakeEffectForEdit runs on the component's own dispatcher, after the param
            // bitmaps have already been released.
            withContext(component.getCoroutineDispatcher()) {
                component.finishTakeEffectForEdit(layerId)
            }
        }
        return
    }
    if (type == ActionType.SEGMENT) {
        component.getUiScope().launch {
            component.cutOutEdit(layerId, layerEditParam.ksizeLevel, true)
        }
        return
    }
    if (type == ActionType.BG) {
        component.getUiScope().launch {
            val bgPath = layerEditParam.bgPath
            component.bgEdit(layerId, bgPath, true)
        }
        return
    }
    if (type == ActionType.BOKEH) {
        component.getUiScope().launch {
            val bokehType = layerEditParam.bokehType
            val bokehStrength = layerEditParam.bokehStrength
            component.bokenEdit(layerId, bokehType, bokehStrength, true)
        }
        return
    }
    if (type == ActionType.BLUR) {
        component.getUiScope().launch {
            val blurType = layerEditParam.blurType
            val blurStrength = layerEditParam.blurStrength
            component.blurEdit(layerId, blurType, blurStrength.toInt(), true)
        }
        return
    }
    if (type == ActionType.MULTIEXP) {
        component.getUiScope().launch {
            val doubleExposureFilterPath = layerEditParam.doubleExposureFilterPath
            val doubleExposureStrength = layerEditParam.doubleExposureStrength
            val doubleExposureMat = layerEditParam.doubleExposureMat
            // An empty double-exposure path means there is nothing to apply, so this step is
            // skipped by resolving the next type.
            if (doubleExposureFilterPath.isEmpty()) {
                component.dispatchParamEdit(
                    layerId,
                    component.getParamManager().resolveActionType(layerId, ActionType.MULTIEXP),
                    false
                )
            } else {
                // This branch requires a one-pixel group; the !! throws NullPointerException if
                // there is none, unlike the FILTER branch, which builds a FrameLayout.
                val onePixelGroup = component.getOnePixelGroup()!!
                component.doubleExposureEdit(
                    onePixelGroup,
                    layerId,
                    doubleExposureFilterPath,
                    doubleExposureStrength,
                    doubleExposureMat,
                    true
                )
            }
        }
        return
    }
    // FILTER_BUILT_IN shares this branch. When skipped, it is resolved as ActionType.FILTER, not
    // as FILTER_BUILT_IN.
    if (type == ActionType.FILTER || type == ActionType.FILTER_BUILT_IN) {
        component.getUiScope().launch {
            val filterPath = layerEditParam.filterPath
            val filterStrength = layerEditParam.filterStrength
            val cellView = component.getCellViewViaLayerId(layerId)
            // A missing cell view also skips the step, because the fallback FrameLayout below
            // needs its context.
            if (filterPath.isEmpty() || cellView == null) {
                component.dispatchParamEdit(
                    layerId,
                    component.getParamManager().resolveActionType(layerId, ActionType.FILTER),
                    false
                )
                return@launch
            }
            val onePixelGroup = component.getOnePixelGroup() ?: FrameLayout(cellView.context)
            val isNeedDecryt = layerEditParam.isNeedDecryt
            component.filterEdit(
                layerId,
                filterPath,
                filterStrength,
                onePixelGroup,
                true,
                isNeedDecryt
            )
        }
        return
    }
    if (type == ActionType.OUTLINE) {
        component.getUiScope().launch {
            // OUTLINE re-strokes only when maskChanged is set. The null branch clears that flag
            // after each take-effect run.
            if (layerEditParam.maskChanged) {
                val strokeType = layerEditParam.strokeType
                val strokeRes = layerEditParam.strokeRes
                val strokeWith = layerEditParam.strokeWith
                val strokeScale = layerEditParam.strokeScale
                val strokeOutWith = layerEditParam.strokeOutWith
                val strokeOutLine = layerEditParam.strokeOutLine
                val rootPath = layerEditParam.rootPath
                component.strokeEdit(
                    layerId,
                    strokeType,
                    strokeRes,
                    strokeWith,
                    strokeScale,
                    strokeOutWith,
                    strokeOutLine,
                    rootPath,
                    true
                )
            } else {
                component.dispatchParamEdit(
                    layerId,
                    component.getParamManager().resolveActionType(layerId, ActionType.OUTLINE),
                    false
                )
            }
        }
        return
    }
    if (type == ActionType.SPLITCOLORS) {
        component.getUiScope().launch {
            // Unset split-color values default to 0f. filterPath is the same field the FILTER
            // branch reads.
            val scColor = layerEditParam.scColor ?: 0.0f
            val scSpread = layerEditParam.scSpread ?: 0.0f
            val scAngle = layerEditParam.scAngle ?: 0.0f
            val filterPath = layerEditParam.filterPath
            val onePixelGroup = component.getOnePixelGroup()!!
            component.splitColorEdit(
                layerId,
                scColor,
                scSpread,
                scAngle,
                filterPath,
                onePixelGroup
            )
        }
        return
    }
    // Style-transform types are tested on the raw type value, after the specific branches above,
    // so an earlier match takes precedence.
    if (isStyleTransformType(type.type)) {
        component.getUiScope().launch {
            val stName = layerEditParam.stName
            // This reads the isNotParamAction property of the ActionType value, not this
            // function's parameter, which only reaches takeEffectForEdit in the null case. stEdit
            // runs only when stName is non-empty and isSynchronize accepts the action built from
            // the params.
            if (!type.isNotParamAction && stName.isNotEmpty() && isSynchronize(createActionFromBaseParam(layerEditParam))) {
                component.stEdit(layerId, layerEditParam, true)
            } else {
                component.dispatchParamEdit(
                    layerId,
                    component.getParamManager().resolveActionType(layerId, type),
                    false
                )
            }
        }
        return
    }
    val actionType = ActionType.VIDEO_SEGMENT
    // With a video path present, videoSegmentEdit is called directly on the calling thread rather
    // than launched on the UI scope.
    if (type == actionType) {
        if (layerEditParam.videoSegmentP2_1Path.isEmpty()) {
            component.dispatchParamEdit(
                layerId,
                component.getParamManager().resolveActionType(layerId, actionType),
                false
            )
            return
        } else {
            component.videoSegmentEdit(layerId, true)
            return
        }
    }
    // This and the following types have no edit here. Each one resolves the next type and recurses
    // synchronously on the current thread.
    if (type == ActionType.FACE_EFFECT) {
        component.dispatchParamEdit(
            layerId,
            component.getParamManager().resolveActionType(layerId, type),
            false
        )
        return
    }
    if (type == ActionType.HAIR_EFFECT) {
        component.dispatchParamEdit(
            layerId,
            component.getParamManager().resolveActionType(layerId, type),
            false
        )
        return
    }
    if (type == ActionType.POSE_EFFECT) {
        component.dispatchParamEdit(
            layerId,
            component.getParamManager().resolveActionType(layerId, type),
            false
        )
        return
    }
    if (type == ActionType.TENCENT_FACE_DRIVEN) {
        component.dispatchParamEdit(
            layerId,
            component.getParamManager().resolveActionType(layerId, type),
            false
        )
        return
    }
    if (type == ActionType.TENCENT_FACE_FUSION) {
        component.dispatchParamEdit(
            layerId,
            component.getParamManager().resolveActionType(layerId, type),
            false
        )
        return
    }
    if (type == ActionType.SUPER_RESOLUTION) {
        component.dispatchParamEdit(
            layerId,
            component.getParamManager().resolveActionType(layerId, type),
            false
        )
        return
    }
    if (type == ActionType.LIVE_PORTRAIT) {
        component.dispatchParamEdit(
            layerId,
            component.getParamManager().resolveActionType(layerId, type),
            false
        )
        return
    }
    // The last branch. A non-null type that matches none of the branches returns without calling
    // takeEffectForEdit, so the completion callback does not fire.
    if (type == ActionType.AIVIDEO_LTX) {
        component.dispatchParamEdit(
            layerId,
            component.getParamManager().resolveActionType(layerId, type),
            false
        )
    }
}

/**
 * Same routing as dispatchParamEdit, but passes false to every edit and to takeEffectForEdit, ends
 * with finishTakeEffectForEditNoIO, and never runs videoSegmentEdit.
 */
fun MelleZaComponent.dispatchParamEditNoIO(
    layerId: String,
    type: ActionType?,
    isNotParamAction: Boolean = false
) {
    val component = this
    Logger2.debug("edit_param", "Next action ${type?.name}")
    val layerEditParam = component.getParamManager().getParam(layerId)
    if (type == null) {
        Logger2.debug("edit_param", "layerId $layerId takeEffectForEdit start count = ${component.takeEffectCount}")
        CoroutineScope(Dispatchers.Default).launch {
            // needRendering is false, so takeEffectForEdit starts no effect, refine, stroke or
            // mask-blend jobs and recycles its working bitmap at the end.
            component.takeEffectForEdit(layerId, layerEditParam, false, isNotParamAction = isNotParamAction)
            component.getOnCompleted()?.invoke()
            component.setOnCompleted(null)
            layerEditParam.maskChanged = false
            layerEditParam.releaseBmp()
            withContext(component.getCoroutineDispatcher()) {
                component.finishTakeEffectForEditNoIO(layerId)
            }
        }
        return
    }
    if (type == ActionType.SEGMENT) {
        component.getUiScope().launch {
            component.cutOutEdit(layerId, layerEditParam.ksizeLevel, false)
        }
        return
    }
    if (type == ActionType.BG) {
        component.getUiScope().launch {
            val bgPath = layerEditParam.bgPath
            component.bgEdit(layerId, bgPath, false)
        }
        return
    }
    if (type == ActionType.BOKEH) {
        component.getUiScope().launch {
            val bokehType = layerEditParam.bokehType
            val bokehStrength = layerEditParam.bokehStrength
            component.bokenEdit(layerId, bokehType, bokehStrength, false)
        }
        return
    }
    if (type == ActionType.BLUR) {
        component.getUiScope().launch {
            val blurType = layerEditParam.blurType
            val blurStrength = layerEditParam.blurStrength
            component.blurEdit(layerId, blurType, blurStrength.toInt(), false)
        }
        return
    }
    if (type == ActionType.MULTIEXP) {
        component.getUiScope().launch {
            val doubleExposureFilterPath = layerEditParam.doubleExposureFilterPath
            val doubleExposureStrength = layerEditParam.doubleExposureStrength
            val doubleExposureMat = layerEditParam.doubleExposureMat
            if (doubleExposureFilterPath.isEmpty()) {
                component.dispatchParamEditNoIO(
                    layerId,
                    component.getParamManager().resolveActionType(layerId, ActionType.MULTIEXP),
                    false
                )
            } else {
                val onePixelGroup = component.getOnePixelGroup()!!
                component.doubleExposureEdit(
                    onePixelGroup,
                    layerId,
                    doubleExposureFilterPath,
                    doubleExposureStrength,
                    doubleExposureMat,
                    false
                )
            }
        }
        return
    }
    if (type == ActionType.FILTER || type == ActionType.FILTER_BUILT_IN) {
        component.getUiScope().launch {
            val filterPath = layerEditParam.filterPath
            val filterStrength = layerEditParam.filterStrength
            val cellView = component.getCellViewViaLayerId(layerId)
            if (filterPath.isEmpty() || cellView == null) {
                component.dispatchParamEditNoIO(
                    layerId,
                    component.getParamManager().resolveActionType(layerId, ActionType.FILTER),
                    false
                )
                return@launch
            }
            val onePixelGroup = component.getOnePixelGroup() ?: FrameLayout(cellView.context)
            val isNeedDecryt = layerEditParam.isNeedDecryt
            component.filterEdit(
                layerId,
                filterPath,
                filterStrength,
                onePixelGroup,
                false,
                isNeedDecryt
            )
        }
        return
    }
    if (type == ActionType.OUTLINE) {
        component.getUiScope().launch {
            if (layerEditParam.maskChanged) {
                val strokeType = layerEditParam.strokeType
                val strokeRes = layerEditParam.strokeRes
                val strokeWith = layerEditParam.strokeWith
                val strokeScale = layerEditParam.strokeScale
                val strokeOutWith = layerEditParam.strokeOutWith
                val strokeOutLine = layerEditParam.strokeOutLine
                val rootPath = layerEditParam.rootPath
                component.strokeEdit(
                    layerId,
                    strokeType,
                    strokeRes,
                    strokeWith,
                    strokeScale,
                    strokeOutWith,
                    strokeOutLine,
                    rootPath,
                    false
                )
            } else {
                component.dispatchParamEditNoIO(
                    layerId,
                    component.getParamManager().resolveActionType(layerId, ActionType.OUTLINE),
                    false
                )
            }
        }
        return
    }
    if (type == ActionType.SPLITCOLORS) {
        component.getUiScope().launch {
            val scColor = layerEditParam.scColor ?: 0.0f
            val scSpread = layerEditParam.scSpread ?: 0.0f
            val scAngle = layerEditParam.scAngle ?: 0.0f
            val filterPath = layerEditParam.filterPath
            val onePixelGroup = component.getOnePixelGroup()!!
            component.splitColorEdit(
                layerId,
                scColor,
                scSpread,
                scAngle,
                filterPath,
                onePixelGroup
            )
        }
        return
    }
    if (isStyleTransformType(type.type)) {
        component.getUiScope().launch {
            val stName = layerEditParam.stName
            if (!type.isNotParamAction && stName.isNotEmpty() && isSynchronize(createActionFromBaseParam(layerEditParam))) {
                component.stEdit(layerId, layerEditParam, false)
            } else {
                component.dispatchParamEditNoIO(
                    layerId,
                    component.getParamManager().resolveActionType(layerId, type),
                    false
                )
            }
        }
        return
    }
    val actionType = ActionType.VIDEO_SEGMENT
    // Unlike the other dispatcher, VIDEO_SEGMENT is always skipped here, whatever
    // videoSegmentP2_1Path holds.
    if (type == actionType) {
        component.dispatchParamEditNoIO(
            layerId,
            component.getParamManager().resolveActionType(layerId, actionType),
            false
        )
        return
    }
    if (type == ActionType.FACE_EFFECT) {
        component.dispatchParamEditNoIO(
            layerId,
            component.getParamManager().resolveActionType(layerId, type),
            false
        )
        return
    }
    if (type == ActionType.HAIR_EFFECT) {
        component.dispatchParamEditNoIO(
            layerId,
            component.getParamManager().resolveActionType(layerId, type),
            false
        )
        return
    }
    if (type == ActionType.POSE_EFFECT) {
        component.dispatchParamEditNoIO(
            layerId,
            component.getParamManager().resolveActionType(layerId, type),
            false
        )
        return
    }
    if (type == ActionType.TENCENT_FACE_DRIVEN) {
        component.dispatchParamEditNoIO(
            layerId,
            component.getParamManager().resolveActionType(layerId, type),
            false
        )
        return
    }
    if (type == ActionType.TENCENT_FACE_FUSION) {
        component.dispatchParamEditNoIO(
            layerId,
            component.getParamManager().resolveActionType(layerId, type),
            false
        )
        return
    }
    if (type == ActionType.SUPER_RESOLUTION) {
        component.dispatchParamEditNoIO(
            layerId,
            component.getParamManager().resolveActionType(layerId, type),
            false
        )
        return
    }
    if (type == ActionType.LIVE_PORTRAIT) {
        component.dispatchParamEditNoIO(
            layerId,
            component.getParamManager().resolveActionType(layerId, type),
            false
        )
        return
    }
    if (type == ActionType.AIVIDEO_LTX) {
        component.dispatchParamEditNoIO(
            layerId,
            component.getParamManager().resolveActionType(layerId, type),
            false
        )
    }
}

/**
 * Calls finishEdit on each registered callback in the order getParamEditCallbacks returns them.
 */
fun MelleZaComponent.notifyFinishEdit() {
    for (callback in getParamEditCallbacks()) {
        callback.finishEdit()
    }
}

/**
 * Calls finishSave on each registered callback in list order.
 */
fun MelleZaComponent.notifyFinishSave() {
    for (callback in getParamEditCallbacks()) {
        callback.finishSave()
    }
}

/**
 * Passes the failed action type and its error to each registered callback.
 */
fun MelleZaComponent.notifyEditError(editType: ActionType, error: MelleZaError) {
    for (callback in getParamEditCallbacks()) {
        callback.editError(editType, error)
    }
}

/**
 * Restores a cell view's displayed bitmaps from the layer's saved paths and stroke data, without
 * running any edit. It returns early if either the param or the cell view is missing.
 */
fun MelleZaComponent.realRecoverFromLastEditState(layerId: String) {
    val component = this
    val layerEditParam = component.getParamManager().getParam(layerId)
    if (layerEditParam == null) {
        Log.d(component.getLogTag(), "Force finish CancelEdit for layerEditParam is null")
        return
    }
    val cellView = component.getCellViewViaLayerId(layerId)
    if (cellView == null) {
        Log.e(component.getLogTag(), "Force finish CancelEdit for CellView is null")
        return
    }
    layerEditParam.let { param ->
        val p2_1Path = param.p2_1Path
        // An empty p2_1Path falls back to inputBmpPath. For example, p2_1Path "" with input path
        // "a.png" loads a.png.
        val path = p2_1Path.ifEmpty { param.inputBmpPath }
        val load = BitmapLoader.load(cellView.context, path)
        if (load != null) {
            // The background layer is synced with needRendering false.
            component.syncBgLayerP2(cellView, load, false)
            if (cellView.isBlend) {
                Logger2.debug(component.getLogTag(), "recover p2_1 = $load")
                cellView.p2Bitmap = load
            } else {
                // A non-blend cell prefers the saved p2 when p2Path is set and loads. Otherwise it
                // shows the p2_1 bitmap.
                val loadP2 = param.p2Path.takeIf { it.isNotEmpty() }?.let {
                    BitmapLoader.load(cellView.context, it)
                }
                if (loadP2 == null || loadP2.isRecycled) {
                    cellView.p2Bitmap = load
                } else {
                    cellView.p2Bitmap = loadP2
                    loadP2.recycle()
                }
            }
            // Both loaded bitmaps are recycled once they have been handed to the cell view and
            // syncBgLayerP2.
            load.recycle()
        }
        // The stroke is restored only for these cloud or style types whose result is not present
        // yet, meaning stName or stP2_1Path is empty.
        if ((param.stType == ActionType.CARTOON_3D.type ||
            param.stType == ActionType.TEC_CARTOON_SMOOTH.type ||
            param.stType == ActionType.TEC_CARTOON_3D.type ||
            param.stType == ActionType.CLOUDALGO.type ||
            param.stType == ActionType.GENDER_CHANGE.type ||
            param.stType == ActionType.AGE_CHANGE.type ||
            param.stType == ActionType.FACE_SWAP.type ||
            param.stType == ActionType.AI_AND_SEGMENT.type ||
            param.stType == ActionType.FACE_CARTOON_PIC.type) &&
            (param.stName == "" || param.stP2_1Path == "")
        ) {
            // The in-memory stroke is copied as a mutable ARGB_8888 bitmap, so the view receives
            // its own object.
            var strokeBmp = param.strokeBmp?.copy(Bitmap.Config.ARGB_8888, true)
            val strokeBmpPath = param.strokeBmpPath

            if (strokeBmp == null && strokeBmpPath.isEmpty()) {
                // View properties are assigned inside UI-scope coroutines. With neither a bitmap
                // nor a path, the stroke is cleared.
                component.getUiScope().launch {
                    cellView.strokeBitmap = null
                }
            } else {
                // The stroke is reloaded from its path when the in-memory copy is missing or
                // recycled.
                if ((strokeBmp == null || strokeBmp.isRecycled) && strokeBmpPath.isNotEmpty()) {
                    strokeBmp = BitmapLoader.load(cellView.context, strokeBmpPath)
                }
                component.getUiScope().launch {
                    cellView.strokeBitmap = strokeBmp
                }
            }
        }
    }
}

/**
 * Builds the layer's new bitmaps and pushes them to its cell view. newBmp starts from p2_1 with
 * the stroke merged in when a masked result exists. newP2 is the masked p2_1 or the previous p2.
 * When needRendering is true, four jobs run concurrently on Default and are all awaited before
 * returning.
 */
suspend fun MelleZaComponent.takeEffectForEdit(
    layerId: String,
    param: LayerEditParam,
    needRendering: Boolean,
    isNotParamAction: Boolean = false
) {
    val component = this
    // Returns silently when the precondition check yields null or the cell view is gone, leaving
    // the param untouched.
    if (component.checkPreCondition() == null) return
    val cellView = component.getCellViewViaLayerId(layerId) ?: return
    var newBmp: Bitmap
    Logger2.info("edit_param", "layer $layerId`s takeEffect start////////////")
    // oldP2 is captured before param.p2 may be cleared below, so newP2 can still fall back to the
    // previous result.
    val oldP2 : Bitmap? = param.p2

    var storedP2_1 : Bitmap? = param.p2_1
    // The stored p2_1 is preferred. Otherwise it is loaded from the input path, and the loaded
    // bitmap is not stored back into the param.
    val p2_1 = if (storedP2_1 == null || storedP2_1.isRecycled) {
        component.getParamManager().getInputBmpPath(layerId).takeIf { it.isNotEmpty() }?.let { path ->
            BitmapLoader.load(cellView.context, path)
        }
    } else {
        storedP2_1
    }

    if (p2_1 == null || p2_1.isRecycled) {
        Logger2.info("edit_param", "$layerId p2_1 is not valid")
        return
    }

    // p2 is cleared unless at least one segment flag is set, so those segment results survive this
    // run.
    if (!param.isClothesSegment
        && !param.isSkySegment
        && !param.isFaceSegment
        && !param.isROISegment
        && !param.isROIFaceSegment)
        param.p2 = null

    val maskBmp = param.maskBmp

    var layerMask = maskBmp
    var maskBlendJob : Deferred<Unit>? = null
    var effectJob : Deferred<Unit>? = null
    var refineJob : Deferred<Unit>? = null
    var strokeJob : Deferred<Unit>? = null

    // A mask loaded from maskPath is cached into param.maskBmp, so later runs reuse it.
    if ((layerMask == null || layerMask.isRecycled) && param.maskPath.isNotEmpty()) {
        val loadedMask = BitmapLoader.load(cellView.context, param.maskPath)
        layerMask = loadedMask
        param.maskBmp = loadedMask
    }

    val mask = layerMask
    if (needRendering && mask != null && !mask.isRecycled) {
        // The scope is created with IO, but async's Dispatchers.Default argument overrides it, so
        // the blend runs on Default.
        maskBlendJob = CoroutineScope(Dispatchers.IO).async(Dispatchers.Default) { SizeBgMgr.applyMaskBlend2(component, mask) }
    }

    // isNotParamAction keeps the old p2 even when a mask exists. For example, with a mask and
    // isNotParamAction true, newP2 is oldP2, and if that is null the copy of newBmp below replaces
    // it.
    var newP2 = if (layerMask == null || layerMask.isRecycled || isNotParamAction) {
        oldP2
    } else {
        // The mask is masked through a mutable copy, which is recycled afterwards, so
        // param.maskBmp itself stays intact.
        layerMask.copy(Bitmap.Config.ARGB_8888, true).let {
            val masked = SizedBitmapLoader.maskBitmap(p2_1, it)
            SizedBitmapLoader.recycle(it)
            masked
        }
    }

    // The stroke parameter JSON is read once, and that same string is shared by the effect and
    // refine jobs.
    val mergedStrokeParamJson = component.getStrokeEditParamJson()

    // With newP2 the stroke is merged in and the result copied as mutable. Without it the result is a
    // mutable copy of p2_1.
    val mutableBmp = if (newP2 != null && !newP2.isRecycled) {
        component.mergeStrokeBitmap(p2_1, newP2)
            .takeIf { !it.isRecycled }?.let { mergedStrokeBmp ->
                mergedStrokeBmp.copy(Bitmap.Config.ARGB_8888, true)
            }
    } else {
        // p2_1 is checked again here, and reloaded from the input path if it has been recycled,
        // before copying.
        val sourceBmp = if (p2_1.isRecycled) {
            component.getParamManager().getInputBmpPath(layerId).takeIf { it.isNotEmpty() }?.let { path ->
                BitmapLoader.load(cellView.context, path)
            }
        } else {
            p2_1
        }

        if (sourceBmp == null || sourceBmp.isRecycled) {
            Logger2.info("edit_param", "$layerId p2_1 is not valid")
            return
        }

        sourceBmp.copy(sourceBmp.config, true)
    }

    if (mutableBmp == null || mutableBmp.isRecycled) {
        Logger2.info("edit_param", "$layerId newBmp is not valid")
        return
    }
    newBmp = mutableBmp

    // Blend cells get newP2 as a separate copy. newBmp and newP2 then go to different jobs and views
    // without sharing one object.
    if (cellView.isBlend) {
        newP2 = newBmp.copy(newBmp.config, true)
    }

    // Fallback: with no mask and no previous p2, newP2 becomes a copy of newBmp, so the view and
    // syncBgLayerP2 still receive distinct objects.
    if (newP2 == null || newP2.isRecycled) {
        newP2 = newBmp.copy(newBmp.config, true)
    }

    // Only with rendering are the effect, refine and stroke jobs started. They run concurrently
    // with the mask blend, and the stroke image path is recorded on the view.
    if (needRendering) {
        val scope = CoroutineScope(Dispatchers.IO)
        effectJob = scope.async(Dispatchers.Default) {
            applyLayerEffect(layerId, component, mergedStrokeParamJson, newBmp, param)
        }

        refineJob = scope.async(Dispatchers.Default) {
            applyLayerRefine(layerId, component, mergedStrokeParamJson, newP2, param)
        }
        strokeJob = scope.async(Dispatchers.Default) { applyLayerStroke(param, cellView, newP2, component) }
        cellView.strokeImgPath = param.strokeBmpPath
    }
    // A blend cell displays the full newBmp. Otherwise the view shows newP2, and newBmp goes to
    // the background sync.
    if (cellView.isBlend) {
        Logger2.debug("edit_param", "$layerId Layer is blend")
        cellView.p2Bitmap = newBmp
    } else {
        Logger2.debug("edit_param", "$layerId Layer not blend")
        cellView.p2Bitmap = newP2
        component.syncBgLayerP2(cellView, newBmp, needRendering)
    }
    if (param.strokeBmp != null && param.strokeBmp?.isRecycled == false) {
        Logger2.debug("edit_param", "Layer $layerId`s stroke bitmap")
        // The view gets its own mutable copy of the stroke, leaving param.strokeBmp owned by the
        // param.
        cellView.strokeBitmap = param.strokeBmp!!.copy(Bitmap.Config.ARGB_8888,true)
    }
    // Because && binds tighter than ||, a non-empty stP2_1Path clears the stroke for any stType.
    // The type list applies only together with a non-empty stName.
    if ((param.stType == ActionType.CARTOON_3D.type ||
            param.stType == ActionType.TEC_CARTOON_SMOOTH.type ||
            param.stType == ActionType.TEC_CARTOON_3D.type ||
            param.stType == ActionType.CLOUDALGO.type ||
            param.stType == ActionType.AI_AND_SEGMENT.type ||
            param.stType == ActionType.GENDER_CHANGE.type ||
            param.stType == ActionType.AGE_CHANGE.type ||
            param.stType == ActionType.GAN_STYLE.type ||
            param.stType == ActionType.FACE_SWAP.type ||
            param.stType == ActionType.FACE_CARTOON_PIC.type) && !TextUtils.isEmpty(param.stName) ||
        !TextUtils.isEmpty(param.stP2_1Path)
    ) {
        cellView.strokeBitmap = null
    }

    // 在此处等待结果
    strokeJob?.await()
    // All jobs are already running, so this order does not serialize them. If an awaited job
    // throws, the exception propagates and the remaining awaits are skipped.
    refineJob?.await()
    effectJob?.await()
    maskBlendJob?.await()

    // newBmp is recycled here only when no render jobs were started. With rendering it is kept.
    if (!needRendering) SizedBitmapLoader.recycle(newBmp)

    Logger2.info("edit_param", "Layer ${layerId}`s takeEffect finish///////////////////////////")
}
