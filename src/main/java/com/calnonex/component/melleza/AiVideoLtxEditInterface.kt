/*
 * Produces the AiVideoLtx result for one layer of a static template, either from a file already
 * saved for that layer and effect or by starting a cloud task. handleLayerDefaultAiVideoLtx works
 * on a mutable copy of the given bitmap and tries loadLayerBitmap first. Otherwise, on the main
 * thread, it checks that the task uid is current, that a needed face was found, that parameters
 * are present and that storage suffices, and only then creates and starts an AiTaskManager task.
 * Both the cached and downloaded results reach the layer's edit parameter through
 * applyAiVideoLtxAction, and each branch reports through finishBlock.
 */
package com.calnonex.component.melleza

import android.graphics.Bitmap
import android.text.TextUtils
import com.cydelor.ai.constants.CloudErrorCode
import com.cydelor.ai.base.AiFaceRequestParam
import com.cydelor.ai.base.AiTaskParam
import com.cydelor.ai.image2video.P2Type
import com.cydelor.ai.util.FileUtils
import com.cydelor.common.utils.Logger2
import com.calnonex.component.base.ComponentBaseConfig
import com.calnonex.component.base.ComponentFactory
import com.calnonex.component.base.component.edit.param.IAiVideoLtxEditParam
import com.calnonex.component.base.component.edit.param.ISTEditParam
import com.calnonex.component.base.component.static_edit.ActionResult
import com.calnonex.component.base.component.static_edit.ActionType
import com.calnonex.component.base.component.static_edit.IStaticCellView
import com.calnonex.component.base.component.static_edit.icellview.IAction
import com.calnonex.component.melleza.extension.applyEffectsTypeToAiVideoLtx
import com.calnonex.component.melleza.extension.isFaceActionType
import com.calnonex.component.melleza.maneger.AiTaskManager
import com.calnonex.component.melleza.maneger.registerListener
import com.calnonex.component.melleza.view.StaticModelCellView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import listener.TaskListener
import facefusion.FaceFusionResult2
import bitmaputil.SizedBitmapLoader
import util.StorageUtils

interface AiVideoLtxEditInterface : MelleZaHost {
    /**
     * Returns the image saved for this layer and effect, or null when getSavePath yields an empty
     * path; a missing config gives an empty templateId. Both the cache check and the download
     * callback read results back through this method.
     */
    private fun loadLayerBitmap(layerId: String, loadedBitmap: Bitmap, effectsType: String): Bitmap? {
        val templateId = melleZaConfig?.templateId.orEmpty()
        val layerBmpPath = getSavePath(templateId, layerId, loadedBitmap, effectsType)
        return if (layerBmpPath.isNotEmpty()) {
            BitmapLoader.loadBitmap(context, layerBmpPath)
        } else {
            null
        }
    }

    /**
     * finishBlock receives the layer id, an ActionResult whose flag tells success, and the same
     * taskUid it was given, so a caller can match each answer to its request.
     */
    fun handleLayerDefaultAiVideoLtx(
        taskUid: String?,
        loadedBitmap: Bitmap?,
        headCutoutImgPath: String?,
        cellView: IStaticCellView,
        actionArray: ArrayList<IAction>,
        defaultAction: IAction,
        finishBlock: (
            layerId: String,
            result: ActionResult,
            taskUid: String?
        ) -> Unit
    ) {
        // A missing or recycled source cannot be copied, so the call fails at once with no error
        // code and nothing else runs.
        if (loadedBitmap == null || loadedBitmap.isRecycled) {
            finishBlock.invoke(
                cellView.layerId,
                ActionResult(false, defaultAction),
                taskUid
            )
            return
        }
        // The rest of the method passes this copy to getSavePath and recycles it, so the caller's
        // loadedBitmap is never recycled here.
        val bitmap = loadedBitmap.copy(Bitmap.Config.ARGB_8888, true)
        val editParam = getParamManager().getParam(cellView.layerId)
        // A non-null bitmap means a result for this layer and effectsType was saved before, so no
        // cloud task is started.
        val displayBmp = loadLayerBitmap(cellView.layerId, bitmap, defaultAction.effectsType ?: "")
        if (displayBmp != null) {
            Logger2.debug("edit_param", "AiVideoLtx read cache data")
            editParam.setP2_1(displayBmp)
            val templateId = melleZaConfig?.templateId.orEmpty()
            editParam.p2_1Path = getSavePath(templateId, cellView.layerId, bitmap, defaultAction.effectsType ?: "")
            // Recording the path here keeps aiVideoLtxP2_1Path in step with the cached file that
            // is shown.
            editParam.aiVideoLtxP2_1Path = editParam.p2_1Path
            // staticElement is asserted non-null; the cell's image source is pointed at the cached
            // file.
            cellView.staticElement!!.localImageSrcPath = editParam.aiVideoLtxP2_1Path
            applyAiVideoLtxAction(cellView.layerId, loadedBitmap, defaultAction, ActionType.AIVIDEO_LTX)
            // The copy is recycled only after its last use in getSavePath; displayBmp is a
            // separate bitmap and is handed to the caller.
            SizedBitmapLoader.recycleBitmap(bitmap)
            // Unlike the download branch, this success result carries the bitmap itself.
            val faceResult = FaceFusionResult2(displayBmp, true, null)
            finishBlock.invoke(
                cellView.layerId,
                ActionResult(true, defaultAction, faceResult),
                taskUid
            )
            return
        }
        val templateId = melleZaConfig?.templateId.orEmpty()
        // This path is built from modId rather than effectsType and is used only in the debug log
        // below.
        val filePath = getSavePath(templateId, cellView.layerId, bitmap, defaultAction.modId ?: "")
        // The checks below run on the main thread after this method has already returned.
        CoroutineScope(Dispatchers.Main).launch {
            // If the component now holds a different taskUid for this layer, the request is stale
            // and ends as failed before any work starts.
            if (taskUid != ComponentFactory.instance.melleZaComponent!!.getTaskUid(cellView.layerId)) {
                SizedBitmapLoader.recycleBitmap(bitmap)
                finishBlock.invoke(
                    cellView.layerId,
                    ActionResult(false, defaultAction),
                    taskUid
                )
                return@launch
            }
            // The cast to StaticModelCellView is evaluated only when the action is a face type
            // with needFace true, because && short-circuits; with needFace false the cast never
            // happens and the call goes on.
            if (
                isFaceActionType(defaultAction.type!!) &&
                defaultAction.needFace == true &&
                !(cellView as StaticModelCellView).hasFace
            ) {
                SizedBitmapLoader.recycleBitmap(bitmap)
                finishBlock.invoke(
                    cellView.layerId,
                    ActionResult(
                        false,
                        defaultAction,
                        FaceFusionResult2(null, false, CloudErrorCode.FACE_DETECT_FAIL)
                    ),
                    taskUid
                )
                return@launch
            }
            when {
                // Both values are needed to start the task: effectsType becomes the numeric effect
                // type and headCutoutImgPath is the only image sent.
                TextUtils.isEmpty(defaultAction.effectsType) || TextUtils.isEmpty(headCutoutImgPath) -> {
                    SizedBitmapLoader.recycleBitmap(bitmap)
                    Logger2.error("edit_param", "AiVideoLtxEditInterface::params error,finish")
                    finishBlock.invoke(
                        cellView.layerId,
                        ActionResult(
                            false,
                            defaultAction,
                            FaceFusionResult2(null, false, CloudErrorCode.PARAMETER_ERROR)
                        ),
                        taskUid
                    )
                }

                // at least 50 MB of free storage is required
                StorageUtils.getAvailableSize() < 52428800L -> {
                    // The threshold is 50 × 1024 × 1024 = 52428800 bytes.
                    SizedBitmapLoader.recycleBitmap(bitmap)
                    finishBlock.invoke(
                        cellView.layerId,
                        ActionResult(
                            false,
                            defaultAction,
                            FaceFusionResult2(null, false, CloudErrorCode.INSUFFICIENT_DISK_MEMORY)
                        ),
                        taskUid
                    )
                }

                else -> {
                    // The manager is set up before any lookup; with a null context the setup is
                    // skipped.
                    context?.let { AiTaskManager.setup(it) }
                    val config = this@AiVideoLtxEditInterface.melleZaConfig
                    // The lookup key is "templateId_layerId_userid", the same format as the cache
                    // key set below. If a task is found, this call starts nothing and ends as
                    // failed; that task's completion reaches only the listener registered when it
                    // was created.
                    var baseTask = config?.let {
                        // userid must be non-null here, or the assertion throws; a null config
                        // leaves baseTask null, so a new task is created.
                        AiTaskManager.taskManager().findTask("${it.templateId}_${cellView.layerId}_${it.userid!!}")
                    }
                    Logger2.debug("edit_param", "effectsType=${defaultAction.effectsType!!}, task=$baseTask, savePath=$filePath")
                    val deviceId = ComponentBaseConfig.getDeviceId(context)
                    if (baseTask == null) {
                        Logger2.debug("edit_param", "newTask: ------------> layerid = ${cellView.layer}")
                        // The cache key uses the same format as the lookup, so a later call for
                        // the same template, layer and user finds this task while it is
                        // registered. Polling uses a 500 ms interval and a 10 × 1000 = 10000 ms
                        // timeout.
                        baseTask = AiTaskManager.taskManager().createTask(
                            AiTaskParam().apply {
                                val config = this@AiVideoLtxEditInterface.melleZaConfig
                                setCacheKey("${config?.templateId}_${cellView.layerId}_${config?.userid!!}")
                                setTaskName("${config?.templateId}${cellView.layerId}")
                                setSaveResult(true)
                                setDeviceId(deviceId)
                                setUserId(this@AiVideoLtxEditInterface.melleZaConfig?.userid!!)
                                setSignKey(this@AiVideoLtxEditInterface.melleZaConfig?.signKey!!)
                                setUserLevel(this@AiVideoLtxEditInterface.melleZaConfig!!.userLevel)
                                setUseCache(false)
                                setType(P2Type.AiVideoLtx)
                                setIntervalMillis(500)
                                setTimeoutMillis(10 * 1000)
                            }
                        )
                        // The task is registered before its listener is attached and before start
                        // is called.
                        AiTaskManager.register(baseTask)
                        baseTask!!.registerListener(object : TaskListener {
                            // Moves the download to the effectsType save path that loadLayerBitmap
                            // reads, so the next call for this layer and effect takes the cached
                            // branch.
                            override fun onDownloadComplete(path: String?) {
                                super.onDownloadComplete(path)
                                Logger2.debug("edit_param", "AiVideoLtxEditInterface::onDownloadComplete $path")
                                // This work runs on the IO dispatcher, and finishBlock is called
                                // from it; only the failure path switches back to Main.
                                CoroutineScope(Dispatchers.IO).launch {
                                    val editParam = getParamManager().getParam(cellView.layerId) as ISTEditParam
                                    val resultLayerPath = getSavePath(melleZaConfig?.templateId.orEmpty(), cellView.layerId, bitmap, defaultAction.effectsType!!)
                                    FileUtils.copyFile(path, resultLayerPath)
                                    FileUtils.deleteFile(path)
                                    Logger2.debug("edit_param", "AiVideoLtxEditInterface::aiVideoLtxP2_1Path $resultLayerPath")
                                    // The saved file is read back before the copy is recycled
                                    // below, because getSavePath still receives the copy here.
                                    editParam.setP2_1(loadLayerBitmap(cellView.layerId, bitmap, defaultAction.effectsType ?: ""))
                                    val templateId = melleZaConfig?.templateId.orEmpty()
                                    editParam.p2_1Path = getSavePath(templateId, cellView.layerId, bitmap, defaultAction.effectsType ?: "")
                                    cellView.staticElement!!.localImageSrcPath = resultLayerPath
                                    applyAiVideoLtxAction(cellView.layerId, loadedBitmap, defaultAction, ActionType.AIVIDEO_LTX)
                                    SizedBitmapLoader.recycleBitmap(bitmap)
                                    // The success result carries no bitmap; the image is reached
                                    // through the edit parameter instead.
                                    val faceResult = FaceFusionResult2(null, true, null)
                                    finishBlock.invoke(
                                        cellView.layerId,
                                        ActionResult(true, defaultAction, faceResult),
                                        taskUid
                                    )
                                }
                            }

                            override fun onUpdateProgress(progress: Float) {
                                Logger2.debug("edit_param", "AiVideoLtxEditInterface::onUpdateProgress($progress)")
                            }

                            // Every failure reason maps to AI_FACE_SDK_ERROR; the reason and
                            // message only reach the log.
                            override fun onFailure(reason: Int, errorMsg: String?) {
                                super.onFailure(reason, errorMsg)
                                SizedBitmapLoader.recycleBitmap(bitmap)
                                Logger2.error("edit_param", "AiVideoLtxEditInterface::onFailure, reason=$reason, msg=$errorMsg")
                                CoroutineScope(Dispatchers.Main).launch {
                                    finishBlock.invoke(
                                        cellView.layerId,
                                        ActionResult(false, defaultAction, FaceFusionResult2(null, false, CloudErrorCode.AI_FACE_SDK_ERROR)),
                                        taskUid
                                    )
                                }
                            }
                        })
                        // effectsType must be a decimal integer string, because toInt throws
                        // otherwise.
                        baseTask.start(AiFaceRequestParam().apply {
                            imagePaths = listOf(headCutoutImgPath!!)
                            effectType = defaultAction.effectsType!!.toInt()
                            p2Type = P2Type.AiVideoLtx
                        })
                    } else {
                        // A task registered under the same key means an earlier request is in
                        // flight. This call reports failure and leaves that task's listener to
                        // finish the earlier one.
                        SizedBitmapLoader.recycleBitmap(bitmap)
                        finishBlock.invoke(cellView.layerId, ActionResult(false, defaultAction), taskUid)
                    }
                }
            }
        }
    }

    /**
     * Writes the action's effect into the layer's edit parameter, stores the parameter and marks
     * the layer's action type. The cast requires the layer's parameter to implement
     * IAiVideoLtxEditParam. loadedBitmap is read only for its isMutable flag in the log.
     */
    private fun applyAiVideoLtxAction(
        layerId: String,
        loadedBitmap: Bitmap,
        action: IAction,
        actionType: ActionType
    ) {
        val editParam = getParamManager().getParam(layerId) as IAiVideoLtxEditParam
        applyEffectsTypeToAiVideoLtx(editParam, action)
        Logger2.debug("edit_param", "aiVideoLtxBmp isMutable = ${loadedBitmap.isMutable}")
        // The parameter is stored before the action type is set for the same layer.
        getParamManager().putParam(layerId, editParam)
        getParamManager().setActionType(layerId, actionType)
    }
}
