package com.calnonex.component.melleza.extension

import android.content.Context
import android.graphics.Bitmap
import com.calnonex.component.base.ComponentBaseConfig
import com.calnonex.component.base.component.edit.SplitColorEditParam
import com.calnonex.component.base.component.segment.KSizeLevel
import com.calnonex.component.base.component.static_edit.ActionResult
import com.calnonex.component.base.component.static_edit.ActionType
import com.calnonex.component.base.component.static_edit.IStaticCellView
import com.calnonex.component.base.component.static_edit.icellview.IAction
import com.calnonex.component.melleza.BitmapLoader
import com.calnonex.component.melleza.MelleZaComponent
import com.calnonex.component.melleza.bean.Action
import com.calnonex.component.melleza.view.StaticModelCellView
import com.cydelor.ai.constants.CloudErrorCode
import com.cydelor.ai.downloader.UploaderTask
import com.cydelor.common.utils.Logger2
import com.lanrovo.facedetect.FaceDetectEngine
import facefusion.FaceFusionResult2
import java.io.File
import java.util.Collections
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch
import listener.TaskListener

/*
 * The automatic actions of a static template: each layer runs the actions its layout.json gives it,
 * one after another (an action's result is the next one's input). Every action ends in
 * checkAutoActions, which records its result and starts the next one; when every layer has run
 * all of its actions, the component's autoProcessBlock hears true. A layer's actions run again
 * (retryActions) from the first that failed.
 */

/** Starts the automatic actions of every layer that has some; finishBlock(true) once all have ended. */
fun MelleZaComponent.checkAutoActions(finishBlock: ((Boolean) -> Unit)?) {
    setAutoProcessBlock(finishBlock)
    val cells = getRootView()?.getModelCells()?.filter { !it.layer.actions.isNullOrEmpty() }.orEmpty()
    if (cells.isEmpty()) {
        uiScope.launch { autoProcessBlock?.invoke(true) }
        return
    }
    // every layer is marked as running before any starts, so a quick one does not end the run
    cells.forEach { getActionFlags()[it.layerId] = false }
    cells.forEach { startLayerActions(it, it.layer.actions) }
}

/** Runs the actions on the layer from the first, with a new task uid (results of earlier runs are stale). */
internal fun MelleZaComponent.startLayerActions(cellView: IStaticCellView, actions: List<IAction>) {
    val layerId = cellView.layerId
    generateTaskUid(layerId)
    getActionFlags()[layerId] = false
    getActionResultsMap()[layerId] = Collections.synchronizedList(mutableListOf())
    getLayerIndexMap()[layerId] = actions.size
    actions.forEach { action ->
        action.getActionType()?.let { if (!getActionTypes().contains(it)) getActionTypes().add(it) }
    }
    // the face actions need to know whether the layer's picture shows a face
    if (actions.any { isFaceActionType(it.type ?: "") || it.needFace == true }) {
        val bitmap = getLayerP2_1BmpViaId(layerId)
        (cellView as? StaticModelCellView)?.hasFace = bitmap != null && getContext() != null &&
            FaceDetectEngine.detect(getContext(), bitmap).faceCount > 0
    }
    handleAction(cellView, ArrayList(actions))
}

/** Records the result of one of the layer's actions and starts the next (the actions still to run). */
fun MelleZaComponent.checkAutoActions(view: IStaticCellView, actions: ArrayList<IAction>, result: ActionResult) {
    val layerId = view.layerId
    Logger2.log("edit_param", "action ${result.action.type} of layer $layerId ended: ${result.success}")
    getActionResultsMap().getOrPut(layerId) { Collections.synchronizedList(mutableListOf()) }.add(result)
    if (actions.isNotEmpty()) {
        handleAction(view, actions)
        return
    }
    getActionFlags()[layerId] = true
    uiScope.launch {
        applyActionEffects(view)
        if (getActionFlags().values.all { it }) {
            autoProcessBlock?.invoke(true)
        }
    }
}

@JvmName("checkAutoActionsOf")
fun checkAutoActions(component: MelleZaComponent, view: IStaticCellView, actions: ArrayList<IAction>, result: ActionResult) =
    component.checkAutoActions(view, actions, result)

fun MelleZaComponent.dispatchActionResult(view: IStaticCellView, actions: ArrayList<IAction>, result: ActionResult) =
    checkAutoActions(view, actions, result)

/** The results of the layer's actions in the order they ended, or null when none ran. */
fun MelleZaComponent.getLayerActions(layerId: String): List<ActionResult>? =
    getActionResultsMap()[layerId]?.let { synchronized(it) { it.toList() } }

/** Shows the layer's edited picture (the result of its actions) in its cell. */
fun MelleZaComponent.applyActionEffects(view: IStaticCellView) {
    val bitmap = getLayerP2_1BmpViaId(view.layerId) ?: return
    (view as? StaticModelCellView)?.frontBitmap = bitmap
}

/** Runs the layer's actions again (a new picture was put into it); function(true) once they ended. */
fun MelleZaComponent.processEffectForLayer(layerId: String, function: ((Boolean) -> Unit)?) {
    val cellView = getCellViewViaLayerId(layerId)
    val actions = cellView?.layer?.actions
    if (cellView == null || actions.isNullOrEmpty()) {
        uiScope.launch { function?.invoke(true) }
        return
    }
    setAutoProcessBlock { function?.invoke(it) }
    getActionFlags().keys.forEach { if (it != layerId) getActionFlags()[it] = true }
    startLayerActions(cellView, actions)
}

/**
 * Runs the first of the actions on the layer (it is taken off the list); its end hands the rest to
 * checkAutoActions.
 */
fun MelleZaComponent.handleAction(cellView: IStaticCellView, actions: ArrayList<IAction>) {
    if (actions.isEmpty()) return
    val action = actions.removeAt(0)
    val layerId = cellView.layerId
    val taskUid = getTaskUid(layerId)
    val context = cellView.context
    val type = action.getActionType()
    val bitmap = getLayerP2_1BmpViaId(layerId)
    val onResult: (String?, ActionResult, String?) -> Unit = { _, result, uid ->
        if (uid == getTaskUid(layerId)) checkAutoActions(cellView, actions, result)
    }
    if (bitmap == null || type == null) {
        val code = if (bitmap == null) CloudErrorCode.INPUT_BITMAP_IS_NULL else CloudErrorCode.PARAMETER_ERROR
        checkAutoActions(cellView, actions, ActionResult(false, action, FaceFusionResult2(null, false, code)))
        return
    }
    val maskColor = getMelleZaConfig()?.maskColor ?: ComponentBaseConfig.FACE_SEG_COLOR_DEFAULT
    when (type) {
        ActionType.FILTER, ActionType.FILTER_BUILT_IN -> handleLayerDefaultFilter(
            taskUid, layerId, false, resolveActionPath(cellView, action.path), bitmap, action.intensity ?: 1f,
            HandleDefaultFilterCallback(this, cellView, actions, action)
        )
        ActionType.BLUR -> handleLayerDefaultBlur(
            taskUid, layerId, bitmap, context, actions, action, HandleDefaultBlurResultCallback(this, cellView, actions)
        )
        ActionType.BOKEH -> {
            val mask = Ref.ObjectRef<Bitmap>()
            val source = Ref.ObjectRef<Bitmap>()
            source.element = bitmap
            val bokeh = HandleDefaultBokehCallback(this, cellView, actions, action, mask, source)
            runSegmentation(taskUid, bitmap, cellView, maskColor, KSizeLevel.NONE) { segment, maskBmp, uid, result ->
                maskBmp?.let { mask.element = it }
                bokeh(segment, maskBmp, uid, result)
            }
        }
        ActionType.SEGMENT, ActionType.ROI_SEGMENT, ActionType.SEGMENT_SKY, ActionType.SEGMENT_FACE,
        ActionType.SEGMENT_CLOTHES, ActionType.ROI_SEGMENT_FACE -> runSegmentation(taskUid, bitmap, cellView, maskColor, KSizeLevel.NONE) { segment, maskBmp, uid, result ->
            if (uid == getTaskUid(layerId)) {
                checkAutoActions(cellView, actions, ActionResult(segment != null && maskBmp != null, action, result))
            }
        }
        ActionType.MULTIEXP -> runSegmentation(taskUid, bitmap, cellView, maskColor, KSizeLevel.NONE) { segment, maskBmp, uid, result ->
            HandleDefaultMultiExpCallback(this, cellView, actions, action, bitmap)(maskBmp, segment, uid, result)
        }
        ActionType.SPLITCOLORS -> runSegmentation(taskUid, bitmap, cellView, maskColor, KSizeLevel.NONE) { segment, maskBmp, uid, result ->
            HandleDefaultSplitColorsCallback(this, cellView, actions, action, bitmap)(maskBmp, segment, uid, result)
        }
        ActionType.OUTLINE -> handleLayerDefaultOutline(taskUid, cellView, actions, action, onResult)
        ActionType.VIDEO_SEGMENT -> handleLayerDefaultVideoSegment(taskUid, bitmap, cellView, actions, action, onResult)
        ActionType.TENCENT_FACE_FUSION -> handleLayerDefaultTencentFaceFusion(
            taskUid, bitmap, LayerPathResolver.resolve(this, context, layerId), cellView, actions, action, onResult
        )
        ActionType.TENCENT_FACE_DRIVEN -> handleLayerDefaultTencentFaceDriven(
            taskUid, bitmap, LayerPathResolver.resolve(this, context, layerId), cellView, actions, action, onResult
        )
        ActionType.LIVE_PORTRAIT -> handleLayerDefaultLivePortrait(
            taskUid, bitmap, LayerPathResolver.resolve(this, context, layerId), cellView, actions, action, onResult
        )
        ActionType.AIVIDEO_LTX -> handleLayerDefaultAiVideoLtx(
            taskUid, bitmap, LayerPathResolver.resolve(this, context, layerId), cellView, actions, action, onResult
        )
        // the cloud enhances a picture it has: the layer's picture is uploaded first, and its url handed on
        ActionType.SUPER_RESOLUTION -> UploaderTask(context, ComponentBaseConfig.superResolutionHost).apply {
            setListener(object : TaskListener {
                override fun onResultPaths(imagePaths: List<String>?, bigImages: List<String>?, paidImages: List<String>?) =
                    handleLayerDefaultSuperResolution(taskUid, bitmap, paidImages?.firstOrNull(), cellView, actions, action, onResult)

                override fun onFailure(code: Int, msg: String?) =
                    handleLayerDefaultSuperResolution(taskUid, bitmap, null, cellView, actions, action, onResult)
            })
            start(getMelleZaConfig()?.userid ?: "", getMelleZaConfig()?.signKey ?: "", listOfNotNull(LayerPathResolver.resolve(this@handleAction, context, layerId)))
        }
        else -> if (isAIGCAction(action)) {
            handleLayerDefaultAIGC(
                taskUid, bitmap, LayerPathResolver.resolve(this, context, layerId), cellView, actions, action,
                getLayerRenderer(), HandleAigcResultCallback(this, cellView, actions)
            )
        } else {
            handleLayerDefaultArtFilter(taskUid, bitmap, cellView, actions, action, HandleDefaultArtFilterResultCallback(this, cellView, actions))
        }
    }
}

/** An action's file (a filter, ...) named relative to the template's folder, as a full path. */
private fun resolveActionPath(cellView: IStaticCellView, path: String?): String {
    if (path.isNullOrEmpty() || File(path).isAbsolute) return path ?: ""
    val inTemplate = File(cellView.rootPath, path)
    return if (inTemplate.exists()) inTemplate.absolutePath else path
}

/** Double exposure of the layer's picture through the subject's mask, with the action's filter. */
internal fun handleDualBitmapAction(
    component: MelleZaComponent, view: IStaticCellView, list: ArrayList<IAction>, action: IAction,
    sourceBitmap: Bitmap, maskBitmap: Bitmap
) = component.runMultiExp(
    component.getTaskUid(view.layerId), view, list, action, sourceBitmap, maskBitmap,
    resolveActionPath(view, action.path), HandleDefaultMultiexpWithoutUiCallback(component, view, list)
)

/** Split colours of the layer's picture around the subject's mask, with the action's filter. */
internal fun handlePairBitmapAction(
    component: MelleZaComponent, view: IStaticCellView, list: ArrayList<IAction>, action: IAction,
    sourceBitmap: Bitmap, maskBitmap: Bitmap
) {
    val group = component.getOnePixelGroup() ?: component.getMelleZaConfig()?.onePixelFrame
    if (group == null) {
        checkAutoActions(component, view, list, ActionResult(false, action))
        return
    }
    val param = SplitColorEditParam(resolveActionPath(view, action.path), action.intensity ?: 1f, 0f, 1f, 0f)
    component.runSplitColorEdit(component.getTaskUid(view.layerId), view.context, group, view.layerId, param, sourceBitmap, maskBitmap) { uid ->
        if (uid == component.getTaskUid(view.layerId)) checkAutoActions(component, view, list, ActionResult(true, action))
    }
}

/** Bokeh of the layer's picture around the subject's mask. */
fun MelleZaComponent.applyBokehEdit(
    uid: String?, view: IStaticCellView, actions: ArrayList<IAction>, action: IAction,
    mask: Bitmap, source: Bitmap?, finishBlock: (String?) -> Unit
) {
    if (source == null) return finishBlock(uid)
    handleLayerDefaultBokeh(uid, view, actions, action, mask, source, finishBlock)
}

/** An action of the given type and path (for a combination, with its parameters). */
fun createAction(type: ActionType, path: String?, combinationParams: String? = null): IAction = Action().apply {
    this.type = type.type
    this.path = path
    this.params = combinationParams
}

/**
 * Writes the picture of each layer with an AI action, at most 1280 pixels on its longer side, to
 * the file LayerPathResolver.resolve hands to the AI cloud.
 */
fun MelleZaComponent.compressAigcImages() {
    val context = getContext() ?: return
    getRootView()?.getModelCells()?.forEach { cell ->
        if (cell.layer.actions.none { isAIGCAction(it) || it.getActionType()?.let { t -> t.isNotParamAction && t != ActionType.OUTLINE } == true }) return@forEach
        val bitmap = getLayerP2_1BmpViaId(cell.layerId) ?: return@forEach
        val scale = minOf(1f, 1280f / maxOf(bitmap.width, bitmap.height))
        val scaled = Bitmap.createScaledBitmap(bitmap, maxOf(1, (bitmap.width * scale).toInt()), maxOf(1, (bitmap.height * scale).toInt()), true)
        LayerPathResolver.uploadFile(this, context, cell.layerId)?.let { saveBitmap(scaled, it.absolutePath) }
    }
}

/** Where a layer's current picture is, for the edits and the AI cloud. */
object LayerPathResolver {
    /** The file the layer's picture is uploaded from (see compressAigcImages), or null without a work folder. */
    fun uploadFile(component: MelleZaComponent, context: Context, layerId: String): File? =
        component.workDir?.let { File(it, "upload_$layerId.jpg") }

    /** The picture the AI cloud gets for the layer: its upload file, else its edited or input picture. */
    fun resolve(component: MelleZaComponent, context: Context, layerId: String): String? {
        uploadFile(component, context, layerId)?.takeIf { it.exists() }?.let { return it.absolutePath }
        val param = component.getParamManager().getParam(layerId)
        return listOf(param.p2_1Path, param.inputBmpPath, component.getCellViewViaLayerId(layerId)?.staticElement?.localImageSrcPath)
            .firstOrNull { !it.isNullOrEmpty() && File(it).exists() }
    }

    /** The layer's edited picture (its input before any edit), or null when it has none. */
    fun getP2_1Bitmap(component: MelleZaComponent, context: Context, layerId: String): Bitmap? {
        val param = component.getParamManager().getParam(layerId)
        param.p2_1?.takeIf { !it.isRecycled }?.let { return it }
        if (param.p2_1Path.isNotEmpty()) BitmapLoader.load(context, param.p2_1Path)?.let { return it.also { b -> param.p2_1 = b } }
        val cell = component.getCellViewViaLayerId(layerId)
        cell?.uerInputBmp?.takeIf { !it.isRecycled }?.let { return it }
        cell?.p2Bitmap?.takeIf { !it.isRecycled }?.let { return it }
        return if (param.inputBmpPath.isNotEmpty()) BitmapLoader.load(context, param.inputBmpPath) else null
    }
}
