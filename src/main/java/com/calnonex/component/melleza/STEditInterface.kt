/*
 * Runs ST edits on a layer's bitmap and records the outcome in that layer's edit parameters. There
 * are two entry paths. startSTEdit goes through runSTEdit and the bmpEdit.doST callback.
 * handleLayerDefaultArtFilter runs a cloud algo, face cartoon or combination filter on an IO
 * coroutine. Both first look for a saved result at the path getSavePath derives from template id,
 * layer id, bitmap and action path; on a hit they fill the edit parameter from disk without
 * processing. On a miss the result may be masked with DST_IN, is saved, and is then committed by
 * writeStResult on Main, while a task uid compared with the component's current uid for the layer
 * drops superseded work.
 */
package com.calnonex.component.melleza

import facefusion.FaceFusionResult2
import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PaintFlagsDrawFilter
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.text.TextUtils
import cloudprocess.CloudAlgoProcessor
import com.lanrovo.cloudalgo.combination.CloudAlgoCombinationResult
import com.lanrovo.cloudalgo.combination.CloudCombination
import com.cydelor.ai.constants.CloudErrorCode
import com.cydelor.common.utils.Logger2
import com.calnonex.component.base.ComponentBaseConfig
import com.calnonex.component.base.ComponentFactory
import com.calnonex.component.base.component.edit.param.IBaseEditParam
import com.calnonex.component.base.component.edit.param.ISTEditParam
import com.calnonex.component.base.component.edit.param.STEditParam
import com.calnonex.component.base.component.static_edit.ActionResult
import com.calnonex.component.base.component.static_edit.ActionType
import com.calnonex.component.base.component.static_edit.IStaticCellView
import com.calnonex.component.base.component.static_edit.icellview.IAction
import com.calnonex.component.melleza.bean.StResultParam
import com.calnonex.component.melleza.extension.applyActionToStParam
import com.calnonex.component.melleza.extension.applyActionToStParamWithResult
import com.calnonex.component.melleza.extension.createActionFromBaseParam
import com.calnonex.component.melleza.extension.getActionParams
import com.calnonex.component.melleza.extension.getActionType
import com.calnonex.component.melleza.extension.isFaceActionType
import com.calnonex.component.melleza.view.StaticModelCellView
import facecartoon.FaceCartoonProcessor
import com.cydelor.common.util.BitmapUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Every member has a body, and the per-layer edit parameters returned by getEditParams are the
 * state they all read and write.
 */
interface STEditInterface : MelleZaHost {

    /**
     * 根据编辑参数对应的 action 执行 ST 处理。
     */
    fun startSTEdit(
        taskUid: String?,
        context: Context,
        layId: String,
        stName: IBaseEditParam,
        sourceBmp: Bitmap,
        finishBlock: (String?) -> Unit,
    ) {
        // The edit parameter is turned into an IAction so that callers holding only an edit
        // parameter reach the same runSTEdit path.
        val action = createActionFromBaseParam(stName)
        runSTEdit(taskUid, context, layId, action, sourceBmp, finishBlock)
    }

    /**
     * 异步保存新的 ST Bitmap，并完成参数持久化。
     */
    fun saveNewSTBmpAsync(
        layerId: String,
        sourceBmp: Bitmap,
        stBmp: Bitmap,
        finishBlock: () -> Unit,
    ) {
        // The target path is computed on the calling thread from the layer's current stName,
        // before any IO work starts.
        val editParam = getEditParams()[layerId]
        val newStP2_1Path = getSavePath(getMelleZaConfig()?.templateId ?: "", layerId, sourceBmp, editParam.stName)
        // stP2_1Path is assigned only after saveStResultBitmap returns on IO, and finishBlock is
        // then posted to Main, so the callback sees the new path already set.
        CoroutineScope(Dispatchers.IO).launch {
            saveStResultBitmap(newStP2_1Path, stBmp)
            editParam.stP2_1Path = newStP2_1Path
            Logger2.debug("edit_param", "current ${sourceBmp.toString()}`s last stResultPath:$newStP2_1Path")
            withContext(Dispatchers.Main) {
                finishBlock()
            }
        }
    }

    /**
     * 异步保存 ST 结果并完成后续写入。
     */
    fun saveSTResultAsync(
        layerId: String,
        stBmp: Bitmap,
        stBmpSource: Bitmap?,
        stBmpMask: Bitmap?,
        sourceBmp: Bitmap,
        stName: IAction,
        isCache: Boolean = true,
        finishBlock: (() -> Unit)?,
    ) {
        // Everything before the Main hop runs on IO in a fixed order: the main bitmap is saved,
        // then, for AI_AND_SEGMENT, the source and the mask; only then is the result committed.
        CoroutineScope(Dispatchers.IO).launch {
            // getActionType must resolve this action, otherwise the !! throws inside the
            // coroutine.
            val actionType = getActionType(stName)!!
            val actionParamsTriple = getActionParams(stName, actionType)
            val actionPath = actionParamsTriple.first
            // With isCache false nothing is written and the path stays empty, which writeStResult
            // treats as keeping the previous stP2_1Path; with isCache true the value is the String
            // that saveBitmap returns for currentActionPath.
            val saveStP2_1Path: String = if (isCache) {
                val templateId = getMelleZaConfig()?.templateId ?: ""
                val currentActionPath = getSavePath(templateId, layerId, sourceBmp, actionPath ?: "")
                // async followed directly by await suspends this coroutine until the save is done,
                // so the saves never overlap each other.
                val saveJob = async { saveBitmap(stBmp, currentActionPath) }
                saveJob.await()
            } else {
                ""
            }
            val stResultParam = StResultParam()
            if (stName.type == ActionType.AI_AND_SEGMENT.type) {
                // Source and mask paths already stored on the edit parameter are reused, so
                // repeated combination saves target the same files; only empty paths are rebuilt
                // from template, layer, bitmap and action path.
                val editParam = getEditParams()[layerId]
                var combinationSourcePath = editParam.combinationSourcePath
                if (combinationSourcePath.isEmpty()) {
                    combinationSourcePath = if (stName.type == null) {
                        null.toString()
                    } else {
                        buildSourcePath(
                            getMelleZaConfig()?.templateId ?: "",
                            layerId,
                            sourceBmp,
                            actionPath
                        )
                    }
                }
                var combinationMaskPath = editParam.combinationMaskPath
                if (combinationMaskPath.isEmpty()) {
                    combinationMaskPath = if (stName.type == null) {
                        null.toString()
                    } else {
                        buildMaskPath(
                            getMelleZaConfig()?.templateId ?: "",
                            layerId,
                            sourceBmp,
                            actionPath
                        )
                    }
                }

                // Precondition: for AI_AND_SEGMENT actions both stBmpSource and stBmpMask must be
                // non-null, or the !! throws inside the coroutine.
                val saveJob = async { saveBitmap(stBmpSource!!, combinationSourcePath) }
                saveJob.await()
                val saveMaskJob = async { saveBitmap(stBmpMask!!, combinationMaskPath) }
                saveMaskJob.await()

                // stResultParam carries the combination data to writeStResult, which passes it to
                // applyActionToStParamWithResult; for other action types it stays at its defaults.
                stResultParam.combinationParams = stName.params.toString()
                stResultParam.isCombinationSegment = true
                stResultParam.combinationSourcePath = combinationSourcePath
                stResultParam.combinationMaskPath = combinationMaskPath
            }
            val resultActionType = getActionType(stName)!!
            // The commit and finishBlock run on Main only after every save above has finished, so
            // the callback sees the edit parameter already updated.
            withContext(Dispatchers.Main) {
                writeStResult(layerId, stBmp, stName, saveStP2_1Path, resultActionType, stResultParam)
                finishBlock?.invoke()
            }
        }
    }

    private fun runCloudFilter(action: IAction, cacheBmpCopy: Bitmap): CloudAlgoCombinationResult? {
        val actionType = getActionType(action)!!
        val actionParamsTriple = getActionParams(action, actionType)
        val actionPath = actionParamsTriple.first
        // Empty params send null to the filter; non-empty params must be valid JSON or JSONObject
        // throws JSONException.
        val paramsJson = if (!TextUtils.isEmpty(action.params)) {
            JSONObject(action.params)
        } else {
            null
        }
        val config = getMelleZaConfig()
        // A missing config returns null without filtering; otherwise the filter gets a fresh
        // mutable ARGB_8888 copy, so cacheBmpCopy itself is not handed over.
        return config?.let {
            CloudCombination.doFilter(
                it.maskColor,
                getContext(),
                cacheBmpCopy.copy(Bitmap.Config.ARGB_8888, true),
                actionPath,
                paramsJson
            )
        }
    }

    private fun runActionFilter(action: IAction, bmp: Bitmap): FaceFusionResult2? {
        val actionType = getActionType(action)!!
        val actionParamsTriple = getActionParams(action, actionType)
        val actionPath = actionParamsTriple.first
        val bean = actionParamsTriple.second
        val cloudAlgoPath = actionParamsTriple.third
        // There are three routes. FACE_CARTOON_PIC goes to FaceCartoonProcessor. AI_AND_SEGMENT
        // goes to CloudCombination with action.path instead of the path from getActionParams.
        // Every other type goes to CloudAlgoProcessor with the bean and both cloud algo paths.
        return if (actionType != ActionType.FACE_CARTOON_PIC) {
            if (actionType == ActionType.AI_AND_SEGMENT) {
                val extra = action.params
                val paramsJson = if (!TextUtils.isEmpty(extra)) JSONObject(action.params) else null
                val config = getMelleZaConfig()
                if (config != null) {
                    CloudCombination.doFilter(
                        config.maskColor,
                        getContext(),
                        bmp.copy(Bitmap.Config.ARGB_8888, true),
                        action.path,
                        paramsJson
                    )
                } else {
                    null
                }
            } else {
                // Unlike the combination branch, bmp is passed without making a copy.
                CloudAlgoProcessor.process(
                    getContext(),
                    bmp,
                    actionPath,
                    bean,
                    cloudAlgoPath,
                    action.cloudalgoPath
                )
            }
        } else {
            // actionPath is read as an integer: "0" makes the first flag true, any other number
            // makes it false, and a null path also gives false; a non-numeric path throws
            // NumberFormatException.
            var currentType = 0
            if (actionPath != null) {
                currentType = actionPath.toInt()
            }
            FaceCartoonProcessor.process(getContext(), bmp, actionPath != null && currentType == 0, false)
        }
    }

    private fun loadCachedBitmap(layerId: String, baseBmp: Bitmap, actionPath: String?): Bitmap? {
        val templateId = getMelleZaConfig()?.templateId ?: ""
        val cachePath = getSavePath(templateId, layerId, baseBmp, actionPath)
        // An empty path from getSavePath counts as no cache and returns null without touching
        // disk; callers treat a null load result as a cache miss.
        return if (cachePath.isNotEmpty()) {
            BitmapLoader.loadBitmap(getContext(), cachePath)
        } else {
            null
        }
    }

    private fun writeStResult(
        layerId: String,
        stBmp: Bitmap,
        action: IAction,
        newStP2_1Path: String,
        actionType: ActionType,
        stResultParam: StResultParam,
    ) {
        // The cast throws ClassCastException if the layer's edit parameter is not an ISTEditParam,
        // so this is only for ST layers.
        val editParam = getEditParams()[layerId] as ISTEditParam
        // Action fields and the StResultParam values are applied first, so the bitmap and path
        // assignments below override anything that call sets on those fields.
        applyActionToStParamWithResult(editParam, action, stResultParam)
        Logger2.debug("edit_param", "stBmp isMutable = ${stBmp.isMutable}")
        editParam.p2_1 = stBmp
        // p2_1Path always takes the new value, even an empty one, while stP2_1Path changes only
        // for a non-empty path; a save with isCache false therefore keeps the layer's earlier ST
        // file path.
        editParam.p2_1Path = newStP2_1Path
        if (newStP2_1Path.isNotEmpty()) {
            editParam.stP2_1Path = newStP2_1Path
        }
        Logger2.debug("edit_param", "editParam stP2_1Path：$newStP2_1Path")

        // The parameter is stored back and the layer's type is set to the action type of this
        // result.
        getEditParams()[layerId] = editParam
        getEditParams().setType(layerId, actionType)
    }

    fun getSTEditParam(layerId: String): ISTEditParam? {
        // Returns null when the layer has no cell view, when no bitmap is found, or when the
        // parameter is not an ISTEditParam; in the last case p2_1 and uiP2_1 have already been
        // changed.
        val cellView = getCellViewViaLayerId(layerId) ?: return null
        val editParam: IBaseEditParam = getEditParams()[layerId]
        // An action that cannot be resolved falls back to SEGMENT for the cache lookup.
        val actionType = getActionType(
            createActionFromBaseParam(editParam)
        ) ?: ActionType.SEGMENT
        val context = cellView.context
        var stBmp = editParam.p2_1
        // A non-empty cache path wins over the in-memory p2_1, which is replaced by the loaded
        // bitmap; if that load gives null the method returns null even when p2_1 had been set.
        var stP2_1Path = getEditParams().getCachePath(layerId, actionType)
        if (stP2_1Path.isNotEmpty()) {
            stBmp = BitmapLoader.loadBitmap(context, stP2_1Path)
        }
        if (stBmp == null) {
            return null
        }
        editParam.p2_1 = stBmp
        val originP2_1Path = editParam.p2_1Path
        // uiP2_1 comes from the older p2_1Path only when that path is non-empty, differs from the
        // cache path, and isNotParamAction is false for the type. Otherwise the UI uses the same
        // bitmap as p2_1. Example: cache path A, p2_1Path B, a param action: p2_1 is loaded from A
        // and uiP2_1 from B.
        if (stP2_1Path != originP2_1Path && originP2_1Path
                .isNotEmpty() && !actionType.isNotParamAction()
        ) {
            editParam.uiP2_1 = BitmapLoader.loadBitmap(context, originP2_1Path)
        } else {
            editParam.uiP2_1 = stBmp
        }
        // The type check comes after the mutations above, so a non-ST parameter is still updated
        // before null is returned.
        return if (editParam is ISTEditParam) {
            editParam
        } else {
            null
        }
    }

    private fun runSTEdit(
        taskUid: String?,
        context: Context,
        layerId: String,
        action: IAction,
        baseBmp: Bitmap,
        finishBlock: (String?) -> Unit,
    ) {
        // getActionType must resolve the action; the action path it yields keys the cache lookup
        // and every path set below.
        val actionType = getActionType(action)!!
        val actionParamsTriple = getActionParams(action, actionType)
        val actionPath = actionParamsTriple.first
        val editParam = getEditParams()[layerId]
        // A cache hit fills the edit parameter from disk and calls finishBlock synchronously on
        // the caller's thread. No save or writeStResult happens, so the layer's type is not
        // updated on this route.
        val cachedBmp = loadCachedBitmap(layerId, baseBmp, actionPath)
        if (cachedBmp != null) {
            editParam.p2_1 = cachedBmp
            val templateId = getMelleZaConfig()?.templateId ?: ""
            val cachePath = getSavePath(templateId, layerId, baseBmp, actionPath)
            editParam.p2_1Path = cachePath
            // p2_1Path and stP2_1Path both end up holding the same derived cache path.
            editParam.stP2_1Path = getSavePath(
                getMelleZaConfig()?.templateId ?: "",
                layerId,
                baseBmp,
                actionPath
            )
            // For combinations, the mask and source paths are rebuilt from the same template,
            // layer, bitmap and action path as the cache path, and the combination flag and params
            // are restored alongside.
            if (action.type == ActionType.AI_AND_SEGMENT.type) {
                editParam.combinationMaskPath = buildMaskPath(
                    getMelleZaConfig()?.templateId ?: "",
                    layerId,
                    baseBmp,
                    actionPath
                )
                editParam.combinationParams = action.params ?: ""
                editParam.combinationSourcePath = buildSourcePath(
                    getMelleZaConfig()?.templateId ?: "",
                    layerId,
                    baseBmp,
                    actionPath
                )
                editParam.isCombinationSegment = true
                val cacheTemplateId = getMelleZaConfig()?.templateId ?: ""
                val stCachePath = getSavePath(cacheTemplateId, layerId, baseBmp, actionPath)
                editParam.stP2_1Path = stCachePath
            }
            finishBlock(taskUid)
        } else {
            Logger2.debug("edit_param", "start ST")
            // On a miss an STEditParam built from the action goes to bmpEdit.doST, whose callback
            // delivers the result bitmap and an optional mask.
            val params = STEditParam(baseBmp, context, taskUid, layerId)
            applyActionToStParam(params, action, null)

            // Only combination actions get a mask color, which falls back to
            // ComponentBaseConfig.FACE_SEG_COLOR_DEFAULT when there is no config.
            if (action.type == ActionType.AI_AND_SEGMENT.type) {
                params.maskColor = getMelleZaConfig()?.maskColor
                    ?: ComponentBaseConfig.FACE_SEG_COLOR_DEFAULT
            }
            bmpEdit.doST(params) { stBmp, maskBmp ->
                Logger2.debug("edit_param", "save ST result")
                if (stBmp != null) {
                    // 任务已被替换时丢弃结果
                    if (taskUid != ComponentFactory.instance.melleZaComponent!!.getTaskUid(layerId)) {
                        // The stale result is recycled together with its mask, and finishBlock
                        // still fires with the original task uid so the caller gets a completion.
                        BitmapUtil.recycleBitmap(stBmp)
                        if (maskBmp != null) {
                            BitmapUtil.recycleBitmap(maskBmp)
                        }
                        finishBlock(taskUid)
                        return@doST
                    }
                    // The result is copied into a mutable ARGB_8888 bitmap and the original is
                    // recycled, so only the copy is used from here on.
                    val colorFilterBmp = stBmp.copy(Bitmap.Config.ARGB_8888, true)
                    BitmapUtil.recycleBitmap(stBmp)
                    if (maskBmp != null) {
                        val segBmp = maskBmp.copy(Bitmap.Config.ARGB_8888, true)
                        BitmapUtil.recycleBitmap(maskBmp)
                        // The masked bitmap is built on a blank canvas of the result's size: the
                        // result is drawn first, then the mask on top.
                        val cachePaint = Paint(Paint.ANTI_ALIAS_FLAG)
                        val colorFilterCache = Bitmap.createBitmap(
                            colorFilterBmp.width, colorFilterBmp.height,
                            Bitmap.Config.ARGB_8888
                        )
                        val canvas = Canvas(colorFilterCache)
                        // The draw filter clears no flags and turns on anti-aliasing and bitmap
                        // filtering for every draw to this canvas.
                        canvas.setDrawFilter(
                            PaintFlagsDrawFilter(
                                0, Paint.ANTI_ALIAS_FLAG
                                        or Paint.FILTER_BITMAP_FLAG
                            )
                        )
                        canvas.drawBitmap(colorFilterBmp, 0f, 0f, cachePaint)
                        // DST_IN keeps the already drawn result only where the mask has alpha,
                        // multiplying it by the mask's alpha. A mask pixel with alpha 0 makes that
                        // pixel fully transparent, and alpha 128 leaves it about half opaque.
                        cachePaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)
                        canvas.drawBitmap(segBmp, 0f, 0f, cachePaint)
                        // p2_1 is set before the save finishes. The unmasked copy and the mask are
                        // passed along so they can be stored as the combination source and mask.
                        editParam.p2_1 = colorFilterCache
                        saveSTResultAsync(
                            layerId,
                            colorFilterCache,
                            colorFilterBmp,
                            segBmp,
                            baseBmp,
                            action
                        ) { finishBlock(taskUid) }
                    } else {
                        // Without a mask the copied result is used as it is, and no source or mask
                        // is saved.
                        editParam.p2_1 = colorFilterBmp
                        saveSTResultAsync(
                            layerId,
                            colorFilterBmp,
                            null,
                            null,
                            baseBmp,
                            action
                        ) { finishBlock(taskUid) }
                    }
                } else {
                    // A null result still frees any mask and reports completion with the task uid.
                    if (maskBmp != null) {
                        BitmapUtil.recycleBitmap(maskBmp)
                    }
                    finishBlock(taskUid)
                }
            }
        }
    }

    /**
     * 对图层执行默认艺术滤镜，存在缓存时直接使用缓存结果。
     */
    fun handleLayerDefaultArtFilter(
        taskUid: String?, oriBmp: Bitmap?, cellView: IStaticCellView,
        actions: ArrayList<IAction>, action: IAction,
        finishBlock: (String, ActionResult, String?) -> Unit,
    ) {
        // A missing or recycled input fails at once, on the caller's thread, with a plain failed
        // ActionResult.
        if (oriBmp == null || oriBmp.isRecycled) {
            finishBlock.invoke(
                cellView.layerId,
                ActionResult(false, action),
                taskUid
            )
            return
        }

        // All later work uses this mutable copy, including as input to the cache path; the
        // cache-miss route recycles it on Main at the end.
        val cacheBmpCopy = oriBmp.copy(Bitmap.Config.ARGB_8888, true)
        val editParam = getEditParams()[cellView.layerId]

        val actionType = getActionType(action)!!
        val actionParamsTriple = getActionParams(action, actionType)
        val actionPath = actionParamsTriple.first
        // This is the same cache lookup as runSTEdit; on a hit, the result is reported
        // synchronously without filtering.
        val cachedBmp = loadCachedBitmap(cellView.layerId, cacheBmpCopy, actionPath)
        if (cachedBmp != null) {
            Logger2.debug("edit_param", "ST read cache data")
            editParam.p2_1 = cachedBmp
            val templateId = getMelleZaConfig()?.templateId ?: ""
            val cachePath = getSavePath(templateId, cellView.layerId, cacheBmpCopy, actionPath)
            editParam.p2_1Path = cachePath

            editParam.stP2_1Path = getSavePath(
                getMelleZaConfig()?.templateId ?: "",
                cellView.layerId,
                cacheBmpCopy,
                actionPath
            )
            if (action.type == ActionType.AI_AND_SEGMENT.type) {
                editParam.combinationMaskPath = buildMaskPath(
                    getMelleZaConfig()?.templateId ?: "",
                    cellView.layerId,
                    cacheBmpCopy,
                    actionPath
                )
                editParam.combinationParams = action.params ?: ""
                editParam.combinationSourcePath = buildSourcePath(
                    getMelleZaConfig()?.templateId ?: "",
                    cellView.layerId,
                    cacheBmpCopy,
                    actionPath
                )
                editParam.isCombinationSegment = true
                // For combinations the success result is rebuilt from the stored source and mask
                // files rather than from cachedBmp, so the callback receives both bitmaps
                // separately.
                val result = CloudAlgoCombinationResult(
                    BitmapLoader.loadBitmap(
                        getContext(),
                        editParam.combinationSourcePath
                    ),
                    BitmapLoader.loadBitmap(getContext(), editParam.combinationMaskPath),
                    true,
                    null
                )
                finishBlock.invoke(
                    cellView.layerId,
                    ActionResult(true, action, result),
                    taskUid
                )
            } else {
                // Other types wrap the cached bitmap itself as a successful FaceFusionResult2.
                val result = FaceFusionResult2(cachedBmp, true, null)
                finishBlock.invoke(
                    cellView.layerId,
                    ActionResult(true, action, result),
                    taskUid
                )
            }
        } else {
            // A miss is processed on an IO coroutine in this order: task check, face check,
            // filter, mask or resize, save, then commit on Main.
            CoroutineScope(Dispatchers.IO).launch {
                val currentTaskUid = ComponentFactory.instance.melleZaComponent!!
                    .getTaskUid(cellView.layerId)
                // A superseded task fails without running the filter; this failure and the face
                // failure below are invoked from the IO coroutine, while later failures switch to
                // Main first.
                if (taskUid != currentTaskUid) {
                    finishBlock.invoke(
                        cellView.layerId,
                        ActionResult(false, action),
                        taskUid
                    )
                    return@launch
                }
                val type = action.type
                val needFace = isFaceActionType(type!!) || action.needFace == true
                // A face is required when the type is a face action or needFace is true, and type
                // must be non-null. The cast requires cellView to be a StaticModelCellView,
                // otherwise it throws ClassCastException.
                if (needFace && !(cellView as StaticModelCellView).hasFace) {
                    val fr = FaceFusionResult2(null, false, CloudErrorCode.FACE_DETECT_FAIL)
                    finishBlock.invoke(
                        cellView.layerId,
                        ActionResult(false, action, fr),
                        taskUid
                    )
                    return@launch
                }
                val filterType = getActionType(action)
                // Bitmap.copy can return null, so the copy is checked before filtering, and a
                // failure here reports INPUT_BITMAP_IS_NULL.
                if (cacheBmpCopy == null || cacheBmpCopy.isRecycled) {
                    withContext(Dispatchers.Main) {
                        finishBlock.invoke(
                            cellView.layerId,
                            ActionResult(
                                false,
                                action,
                                FaceFusionResult2(null, false, CloudErrorCode.INPUT_BITMAP_IS_NULL)
                            ),
                            taskUid
                        )
                    }
                    return@launch
                }
                // AI_AND_SEGMENT goes to runCloudFilter, whose CloudAlgoCombinationResult is
                // assignable to FaceFusionResult2; every other type goes to runActionFilter. An
                // OutOfMemoryError becomes a null result and so a plain failure, while other
                // exceptions are not caught here.
                val result: FaceFusionResult2? = try {
                    if (filterType == ActionType.AI_AND_SEGMENT) runCloudFilter(
                        action,
                        cacheBmpCopy
                    ) else runActionFilter(
                        action,
                        cacheBmpCopy
                    )
                } catch (e: OutOfMemoryError) {
                    null
                }

                // A missing or recycled output bitmap is reported as failure on Main.
                if (result?.bitmap == null || result.bitmap?.isRecycled == true) {
                    withContext(Dispatchers.Main) {
                        finishBlock.invoke(
                            cellView.layerId,
                            ActionResult(false, action),
                            taskUid
                        )
                    }
                    return@launch
                }
                // The filter output is copied to a mutable ARGB_8888 bitmap; the original is
                // recycled further down through result.bitmap.
                val stBmpCache = result.bitmap!!.copy(Bitmap.Config.ARGB_8888, true)
                if (stBmpCache == null) {
                    withContext(Dispatchers.Main) {
                        finishBlock.invoke(
                            cellView.layerId,
                            ActionResult(false, action),
                            taskUid
                        )
                    }
                    return@launch
                }
                // Combinations are masked with DST_IN as in runSTEdit; with a null mask the canvas
                // holds an unmasked copy.
                val stBmpTemp: Bitmap = if (filterType == ActionType.AI_AND_SEGMENT) {
                    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
                    val colorFilterCache = Bitmap.createBitmap(
                        stBmpCache.width, stBmpCache.height,
                        Bitmap.Config.ARGB_8888
                    )
                    val canvas = Canvas(colorFilterCache)
                    canvas.setDrawFilter(
                        PaintFlagsDrawFilter(
                            0, Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG
                        )
                    )
                    canvas.drawBitmap(stBmpCache, 0f, 0f, paint)
                    paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)
                    // This cast relies on runCloudFilter having produced the result for
                    // AI_AND_SEGMENT.
                    val maskBitmap = (result as CloudAlgoCombinationResult).maskBitmap
                    if (maskBitmap != null) {
                        canvas.drawBitmap(maskBitmap, 0f, 0f, paint)
                    }
                    colorFilterCache
                } else if ((cacheBmpCopy.width != stBmpCache.width) || (cacheBmpCopy.height != stBmpCache.height)) {
                    when (filterType) {
                        // These types are scaled back to the input's exact width and height.
                        ActionType.STYLE_TRANSFORM,
                        ActionType.FACE_CARTOON_PIC,
                        ActionType.WHOLE_CARTOON,
                        ActionType.GAN_STYLE -> {
                            BitmapUtil.scaleBitmap(
                                stBmpCache,
                                cacheBmpCopy.width,
                                cacheBmpCopy.height
                            )
                        }
                        // FACE_SWAP keeps its own aspect ratio and is only shrunk to the screen
                        // width. For example, a 1080 px screen and a 2160x2880 output give
                        // 1080x1440, and an output narrower than the screen is kept.
                        ActionType.FACE_SWAP -> {
                            var bmpTemp = stBmpCache
                            val width = Resources.getSystem().displayMetrics.widthPixels
                            if (width < bmpTemp.width) {
                                val height =
                                    width.toFloat() / bmpTemp.width.toFloat() * bmpTemp.height
                                bmpTemp = BitmapUtil.scaleBitmap(bmpTemp, width, height.toInt())
                            }
                            bmpTemp
                        }
                        // For CLOUDALGO, ratio is read as two integers around a colon. A value
                        // without a colon makes split[1] throw, and non-integers make toInt throw.
                        // An empty ratio scales straight to the input size.
                        ActionType.CLOUDALGO -> {
                            var finalBmp =
                                if (TextUtils.isEmpty(action.ratio)) {
                                    BitmapUtil.scaleBitmap(
                                        stBmpCache,
                                        cacheBmpCopy.width,
                                        cacheBmpCopy.height
                                    )
                                } else {
                                    val split = action.ratio!!.split(":")
                                    val numerator = split[0].toInt()
                                    val denominator = split[1].toInt()
                                    // Equal parts give a square of the input's shorter side; for
                                    // example, a 1200x1600 input with "1:1" becomes 1200x1200.
                                    if (numerator == denominator) {
                                        val min = cacheBmpCopy.width.coerceAtMost(cacheBmpCopy.height)
                                        BitmapUtil.scaleBitmap(stBmpCache, min, min)
                                    } else {
                                        var tempBmp = stBmpCache
                                        // When numerator > denominator, width is the screen width
                                        // if the output is wider, else the output width, and
                                        // height = width / denominator * numerator. Example:
                                        // screen 1080, output 1440 wide, "16:9": 1080 / 9 * 16 =
                                        // 1920, giving 1080x1920.
                                        if (denominator < numerator) {
                                            val width =
                                                Resources.getSystem().displayMetrics.widthPixels
                                            tempBmp =
                                                if (width < tempBmp.width) {
                                                    val height =
                                                        width.toFloat() / denominator.toFloat() * numerator
                                                    BitmapUtil.scaleBitmap(tempBmp, width, height.toInt())
                                                } else {
                                                    val height =
                                                        tempBmp.width.toFloat() / denominator.toFloat() * numerator
                                                    BitmapUtil.scaleBitmap(tempBmp, tempBmp.width, height.toInt())
                                                }
                                        } else {
                                            // Otherwise the height is capped at the screen height
                                            // and width = height / numerator * denominator.
                                            // Example: output 1600 high on a 2400 px screen,
                                            // "3:4": 1600 / 3 * 4 ≈ 2133.
                                            val height = Resources.getSystem().displayMetrics.heightPixels
                                            tempBmp =
                                                if (height < tempBmp.height) {
                                                    val width =
                                                        height.toFloat() / numerator.toFloat() * denominator
                                                    BitmapUtil.scaleBitmap(tempBmp, width.toInt(), height)
                                                } else {
                                                    val width =
                                                        tempBmp.height.toFloat() / numerator.toFloat() * denominator
                                                    BitmapUtil.scaleBitmap(tempBmp, width.toInt(), tempBmp.height)
                                                }
                                        }
                                        // The bitmap from the ratio step is then scaled to the
                                        // input's width and height, so the final size still equals
                                        // the input size.
                                        BitmapUtil.scaleBitmap(
                                            tempBmp,
                                            cacheBmpCopy.width,
                                            cacheBmpCopy.height
                                        )
                                    }
                                }

                            finalBmp
                        }
                        else -> {
                            // Any other type becomes a square of the input's shorter side; for
                            // example, an 800x600 input gives 600x600.
                            val min = cacheBmpCopy.width.coerceAtMost(cacheBmpCopy.height)
                            BitmapUtil.scaleBitmap(stBmpCache, min, min)
                        }
                    }
                } else {
                    stBmpCache
                }
                // The path is derived from this action, so each action keeps its own saved file.
                val stP2_1Path: String =
                    getSavePath(
                        getMelleZaConfig()?.templateId ?: "",
                        cellView.layerId,
                        cacheBmpCopy,
                        actionPath
                    )
                // The save's return value is not used; the path recorded below is the derived
                // stP2_1Path itself.
                saveBitmap(stBmpTemp, stP2_1Path)
                val stResultParam = StResultParam()
                // 独立保存一份和ai+seg一样的源图和mask
                if (filterType == ActionType.AI_AND_SEGMENT) {
                    // The mask and source paths use the same buildMaskPath and buildSourcePath
                    // inputs as the cache-hit route, so a later cache hit loads these very files.
                    val combinationMaskPath =
                        buildMaskPath(
                            getMelleZaConfig()?.templateId ?: "",
                            cellView.layerId,
                            cacheBmpCopy,
                            actionPath
                        )
                    val combinationResult = result as CloudAlgoCombinationResult
                    val combinationMask = combinationResult.maskBitmap
                    combinationMask?.let {
                        saveBitmap(combinationMask, combinationMaskPath)
                    }
                    val combinationSourcePath =
                        buildSourcePath(
                            getMelleZaConfig()?.templateId ?: "",
                            cellView.layerId,
                            cacheBmpCopy,
                            actionPath
                        )
                    // The saved source is the unmasked filter output, not the masked stBmpTemp.
                    val combinationSource = combinationResult.bitmap
                    combinationSource?.let {
                        saveBitmap(combinationSource, combinationSourcePath)
                    }
                    // After this line only the mask file on disk remains, because the in-memory
                    // mask is recycled and dropped. A null maskBitmap is skipped.
                    combinationResult.maskBitmap?.recycle()
                    combinationResult.maskBitmap = null

                    stResultParam.combinationMaskPath = combinationMaskPath
                    stResultParam.combinationSourcePath = combinationSourcePath
                    stResultParam.isCombinationSegment = true
                    stResultParam.combinationParams = action.params ?: ""
                }
                // The filter output is recycled and cleared, so the ActionResult given to
                // finishBlock carries no bitmap, and for combinations no mask either; pixels are
                // then only on the edit parameter's p2_1 and on disk.
                result.bitmap!!.recycle()
                result.bitmap = null
                Logger2.debug("edit_param", "ST resultBmp isMutable = ${stBmpTemp.isMutable}")
                withContext(Dispatchers.Main) {
                    // writeStResult is skipped if stBmpTemp has been recycled; after that the
                    // input copy is recycled and success is reported on Main in either case.
                    if (!stBmpTemp.isRecycled) {
                        writeStResult(
                            cellView.layerId,
                            stBmpTemp,
                            action,
                            stP2_1Path,
                            filterType!!,
                            stResultParam
                        )
                    }
                    BitmapUtil.recycleBitmap(cacheBmpCopy)
                    finishBlock.invoke(cellView.layerId, ActionResult(true, action, result), taskUid)
                }
            }
        }
    }
}
