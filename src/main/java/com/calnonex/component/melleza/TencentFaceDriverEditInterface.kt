/*
 * Runs a face-driven AI edit for one static edit layer and stores the result in that layer's edit
 * parameters. Every outcome goes to a finishBlock callback that receives the layer id, an
 * ActionResult and the task uid. handleLayerDefaultTencentFaceDriven first looks for a cached
 * result at the path getSavePath builds from template, layer, bitmap and mod. On a miss it checks
 * the request, then creates and starts a task through AiTaskManager's face-driven client, whose
 * listener writes the downloaded output to that same path. Tasks are found by project, mod and
 * template id, which is also how cancelFaceDrivenTask finds one to stop.
 */
package com.calnonex.component.melleza

import android.graphics.Bitmap
import android.text.TextUtils
import com.cydelor.ai.constants.CloudErrorCode
import com.cydelor.ai.constants.TencentErrorCode
import com.cydelor.ai.tencent.TencentFaceDrivenTask
import com.cydelor.ai.util.FileUtils
import com.cydelor.common.utils.Logger2
import com.calnonex.component.base.ComponentBaseConfig
import com.calnonex.component.base.ComponentFactory
import com.calnonex.component.base.component.edit.param.ISTEditParam
import com.calnonex.component.base.component.edit.param.ITencentFaceDrivenEditParam
import com.calnonex.component.base.component.static_edit.ActionResult
import com.calnonex.component.base.component.static_edit.ActionType
import com.calnonex.component.base.component.static_edit.IStaticCellView
import com.calnonex.component.base.component.static_edit.icellview.IAction
import com.calnonex.component.melleza.extension.applyActionToFaceDrivenParam
import com.calnonex.component.melleza.extension.isFaceActionType
import com.calnonex.component.melleza.maneger.AiTaskManager
import com.cydelor.ai.base.setTaskListener
import com.calnonex.component.melleza.view.StaticModelCellView
import listener.TaskListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import facefusion.FaceFusionResult2
import bitmaputil.SizedBitmapLoader
import util.StorageUtils

/**
 * The default methods here depend on getMelleZaConfig, getContext, getParamManager and getSavePath
 * being available on the implementing host.
 */
interface TencentFaceDriverEditInterface : MelleZaHost {

    /**
     * Cancels the task that matches the action's project, mod and template ids and removes its
     * listener; null ids are looked up as empty strings. The lookup is skipped when config or
     * context is null, but finishBlock is still called with a failed result in every case, so the
     * caller always gets exactly one callback from here.
     */
    fun cancelFaceDrivenTask(
        taskUid: String?,
        cellView: IStaticCellView,
        action: IAction,
        finishBlock: (String?, ActionResult, String?) -> Unit,
    ) {
        getMelleZaConfig()?.let {
            getContext()?.let { ctx ->
                AiTaskManager.initialize(ctx)
                AiTaskManager.getTencentFaceDrivenClient()
                    .findTask(action.projectId ?: "", action.modId ?: "", action.templateId ?: "")
                    ?.let { task ->
                        task.cancel()
                        // Removing the listener stops the listener set when the task was created
                        // from getting further callbacks from the cancelled task.
                        task.setTaskListener(null)
                    }
            }
        }
        finishBlock.invoke(cellView.layerId, ActionResult(false, action), taskUid)
    }

    /**
     * Produces the face-driven result for one layer. A cached file wins and finishes at once;
     * otherwise checks run on the main thread and a new task is started with uploadPath as input.
     * It fails early for a null or recycled bitmap, a stale taskUid, a required but missing face,
     * empty ids or uploadPath, less than 50 MB free, or an already existing task for the same ids;
     * otherwise the task listener reports success or failure later.
     */
    fun handleLayerDefaultTencentFaceDriven(
        taskUid: String?,
        bitmap: Bitmap?,
        uploadPath: String?,
        cellView: IStaticCellView,
        actions: ArrayList<IAction>,
        action: IAction,
        finishBlock: (String?, ActionResult, String?) -> Unit,
    ) {
        if (bitmap == null || bitmap.isRecycled) {
            finishBlock.invoke(cellView.layerId, ActionResult(false, action), taskUid)
            return
        }
        var currentTask: TencentFaceDrivenTask? = null
        // getSavePath and loadResultBitmap receive this mutable ARGB_8888 copy, and every later
        // exit recycles it; the caller's bitmap is never recycled here and is only passed on to
        // saveFaceDrivenParam.
        var workingBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true)
        val editParam = getParamManager().getParam(cellView.layerId)
        // A non-null bitmap here counts as a finished earlier run for this layer and mod, so no
        // task is started.
        val faceTempBitmap = loadResultBitmap(cellView.layerId, workingBitmap, action.modId ?: "")
        if (faceTempBitmap != null) {
            Logger2.debug("edit_param", "TencentFaceDriven read cache data")
            editParam.p2_1 = faceTempBitmap
            editParam.p2_1Path = getSavePath(
                getMelleZaConfig()?.templateId ?: "",
                cellView.layerId, workingBitmap, action.modId ?: ""
            )
            editParam.tencentFaceDrivenP2_1Path = editParam.p2_1Path
            // Points the static element at the cached file; the !! throws if the cell has no
            // static element.
            cellView.staticElement!!.localImageSrcPath = editParam.tencentFaceDrivenP2_1Path
            saveFaceDrivenParam(cellView.layerId, bitmap, action, ActionType.TENCENT_FACE_DRIVEN)
            SizedBitmapLoader.recycleBitmap(workingBitmap)
            // Only this branch puts the bitmap inside the result; the task path finishes with a
            // null bitmap, so callers must read p2_1 from the edit parameters.
            finishBlock.invoke(
                cellView.layerId, ActionResult(
                    true, action, FaceFusionResult2(faceTempBitmap, true, null)
                ), taskUid
            )
        } else {
            // Used only in the debug log below; the listener builds the same path again on
            // completion.
            val outputPath = getSavePath(
                getMelleZaConfig()?.templateId ?: "",
                cellView.layerId, workingBitmap, action.modId ?: ""
            )
            CoroutineScope(
                Dispatchers.Main
            ).launch {
                // A different uid means a newer request has replaced this one for the layer, so
                // this one fails without starting any task work.
                if (taskUid != ComponentFactory.instance.melleZaComponent!!.getTaskUid(cellView.layerId)) {
                    SizedBitmapLoader.recycleBitmap(workingBitmap)
                    finishBlock.invoke(
                        cellView.layerId, ActionResult(false, action), taskUid
                    )
                    return@launch
                }
                // The cast throws for any IStaticCellView that is not a StaticModelCellView; a
                // face is required when the action type is a face type or needFace is true.
                if ((isFaceActionType(action.type!!) || action.needFace == true) && (cellView as StaticModelCellView).hasFace == false) {
                    SizedBitmapLoader.recycleBitmap(workingBitmap)
                    finishBlock.invoke(
                        cellView.layerId, ActionResult(
                            false, action, FaceFusionResult2(
                                bitmap = null,
                                success = false,
                                errorCode = CloudErrorCode.FACE_DETECT_FAIL
                            )
                        ), taskUid
                    )
                    return@launch
                }
                // The three ids are the task lookup key and uploadPath is the task input, so an
                // empty or null one ends the request with PARAMETER_ERROR; the !! uses below
                // depend on this check.
                if (TextUtils.isEmpty(action.projectId) || TextUtils.isEmpty(action.modId)
                    || TextUtils.isEmpty(action.templateId) || TextUtils.isEmpty(uploadPath)
                ) {
                    SizedBitmapLoader.recycleBitmap(workingBitmap)
                    Logger2.error("edit_param", "TencentFaceDriverEditInterface::params error,finish")
                    finishBlock.invoke(
                        cellView.layerId, ActionResult(
                            false, action, FaceFusionResult2(
                                bitmap = null,
                                success = false,
                                errorCode = CloudErrorCode.PARAMETER_ERROR
                            )
                        ), taskUid
                    )
                    return@launch
                }
                // At least 50 MB of free storage is required
                if (StorageUtils.getAvailableSize() < 52428800L) {
                    // 52428800 bytes is 50 × 1024 × 1024.
                    SizedBitmapLoader.recycleBitmap(workingBitmap)
                    finishBlock.invoke(
                        cellView.layerId, ActionResult(
                            false, action, FaceFusionResult2(
                                bitmap = null,
                                success = false,
                                errorCode = CloudErrorCode.INSUFFICIENT_DISK_MEMORY
                            )
                        ), taskUid
                    )
                    return@launch
                }
                val context = getContext()
                if (context != null) {
                    AiTaskManager.initialize(context)
                }
                val aiTaskManager = AiTaskManager.getTencentFaceDrivenClient()
                // Uses the same project, mod and template key as cancelFaceDrivenTask, so a task
                // already running for this combination is found here.
                currentTask = aiTaskManager.findTask(
                    action.projectId!!, action.modId!!, action.templateId!!,
                )
                Logger2.debug(
                    "edit_param", "projectId=${action.projectId!!}, modelId=" +
                            "${action.modId!!}, task=$currentTask, savePath=$outputPath"
                )
                val garPath = ComponentBaseConfig.getGarPath(getContext())
                // Only a newly created task is given a listener and started
                if (currentTask == null) {
                    Logger2.debug("edit_param", "newTask: ------------> layerid = " + cellView.layer)
                    // A non-empty videoRatio on the action asks the task for zipped output.
                    val needZip = action.videoRatio.isNullOrEmpty().not()
                    currentTask = AiTaskManager.getTencentFaceDrivenClient().createTask(
                        action.projectId!!,
                        action.modId!!, action.templateId!!, true,
                        getMelleZaConfig()!!.signKey, garPath, needZip, getMelleZaConfig()!!.userid
                    )
                    AiTaskManager.addTask(currentTask)
                    currentTask!!.setTaskListener(object : TaskListener {
                        // The work moves to Dispatchers.IO for copying and decoding, so on success
                        // finishBlock runs on an IO thread, unlike the failure paths, which post
                        // to Main.
                        override fun onDownloadComplete(path: String?) {
                            super.onDownloadComplete(path)
                            Logger2.debug(
                                "edit_param", "TencentFaceDriverEditInterface::onDownloadComplete $path"
                            )
                            CoroutineScope(
                                Dispatchers.IO
                            ).launch {
                                val editParam = getParamManager().getParam(cellView.layerId) as ISTEditParam
                                // The path is built from the same inputs that loadResultBitmap
                                // uses, so a later call for this layer and mod finds the result
                                // in the cache.
                                val tencentFaceDrivenP2_1Path = getSavePath(
                                    getMelleZaConfig()?.templateId ?: "",
                                    cellView.layerId, workingBitmap, action.modId!!
                                )
                                // The download is copied to the save path and the original
                                // deleted, so the result is kept only at the path that
                                // loadResultBitmap checks.
                                FileUtils.copyFile(path, tencentFaceDrivenP2_1Path)
                                FileUtils.deleteFile(path)
                                Logger2.debug(
                                    "edit_param",
                                    "TencentFaceDriverEditInterface::tencentFaceDriverP2_1Path $tencentFaceDrivenP2_1Path"
                                )
                                // Decoded from the file just copied, so this is the same bitmap a
                                // later cache hit returns.
                                editParam.p2_1 = loadResultBitmap(cellView.layerId, workingBitmap, action.modId ?: "")
                                editParam.p2_1Path = getSavePath(
                                    getMelleZaConfig()?.templateId ?: "",
                                    cellView.layerId, workingBitmap, action.modId ?: ""
                                )
                                cellView.staticElement!!.localImageSrcPath = tencentFaceDrivenP2_1Path
                                saveFaceDrivenParam(cellView.layerId, bitmap, action, ActionType.TENCENT_FACE_DRIVEN)

                                // Recycling comes after the last getSavePath and loadResultBitmap
                                // calls, because both take this copy as an argument.
                                SizedBitmapLoader.recycleBitmap(workingBitmap)
                                finishBlock.invoke(
                                    cellView.layerId, ActionResult(
                                        true, action, FaceFusionResult2(
                                            bitmap = null,
                                            success = true,
                                            errorCode = null
                                        )
                                    ), taskUid
                                )
                            }
                        }

                        // Progress is only logged and never passed to the caller.
                        override fun onUpdateProgress(progress: Float) {
                            Logger2.debug("edit_param", "TencentFaceDriverEditInterface::onUpdateProgress($progress)")
                        }

                        override fun onFailure(reason: Int, msg: String?) {
                            super.onFailure(reason, msg)
                            // Recycled before the switch to Main, since building the error result
                            // does not need the working copy.
                            SizedBitmapLoader.recycleBitmap(workingBitmap)
                            Logger2.error(
                                "edit_param", "TencentFaceDriverEditInterface::onFailure, " +
                                        "reason=$reason, msg=$msg"
                            )
                            CoroutineScope(
                                Dispatchers.Main
                            ).launch {
                                // Four Tencent reason codes for a missing or unusable face become
                                // FACE_DETECT_FAIL, the same code the hasFace check uses; any
                                // other reason becomes AI_FACE_SDK_ERROR.
                                var errorcode = CloudErrorCode.AI_FACE_SDK_ERROR
                                if (reason == TencentErrorCode.NO_FACE_DETECTED.code
                                    || reason == TencentErrorCode.FACE_AREA_INVALID.code
                                    || reason == TencentErrorCode.FEATURE_POINT_THRESHOLD_ERROR.code
                                    || reason == TencentErrorCode.FEATURE_POINT_OUTSIDE_ERROR.code
                                ) {
                                    errorcode = CloudErrorCode.FACE_DETECT_FAIL
                                }
                                finishBlock.invoke(
                                    cellView.layerId, ActionResult(
                                        false,
                                        action, FaceFusionResult2(
                                            bitmap = null,
                                            success = false,
                                            errorCode = errorcode
                                        )
                                    ), taskUid
                                )
                            }
                        }
                    })
                    // Started only after the listener is attached; uploadPath is non-empty here
                    // because of the parameter check.
                    currentTask!!.startWithDefaults(uploadPath!!, false)
                } else {
                    // A task for these ids already exists and keeps its own listener and caller;
                    // this request fails with no error code instead of sharing that task.
                    SizedBitmapLoader.recycleBitmap(workingBitmap)
                    finishBlock.invoke(
                        cellView.layerId, ActionResult(false, action), taskUid
                    )
                }
            }
        }
    }

    /**
     * Returns the bitmap at the save path for this template, layer, bitmap and mod, or null when
     * getSavePath returns an empty string. handleLayerDefaultTencentFaceDriven uses it both to
     * look for a cached result and to load a finished download.
     */
    private fun loadResultBitmap(layerId: String?, bitmap: Bitmap?, modId: String?): Bitmap? {
        val serverPath = getSavePath(getMelleZaConfig()?.templateId ?: "", layerId, bitmap, modId)
        return if (serverPath.isNotEmpty()) {
            BitmapLoader.loadBitmap(getContext(), serverPath)
        } else {
            null
        }
    }

    /**
     * Applies the action to the layer's face-driven edit parameters and writes them back with the
     * action type; the bitmap is read only for a debug log. The cast throws if the layer's
     * parameter does not implement ITencentFaceDrivenEditParam.
     */
    private fun saveFaceDrivenParam(
        layerId: String,
        bitmap: Bitmap,
        action: IAction,
        actionType: ActionType,
    ) {
        val editParam = getParamManager().getParam(layerId) as ITencentFaceDrivenEditParam
        applyActionToFaceDrivenParam(editParam, action)
        Logger2.debug("edit_param", "tencentFaceDrivenBmp isMutable = ${bitmap.isMutable}")
        // Put back after the change so the manager holds the updated object as this layer's
        // parameter.
        getParamManager().putParam(layerId, editParam)
        getParamManager().setActionType(layerId, actionType)

    }

}
