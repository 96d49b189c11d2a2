/*
 * Runs one face fusion edit on a layer's bitmap and reports the outcome through a finish callback
 * that carries the layer id, an ActionResult and the request uid. If a result is already stored at
 * the computed save path, it is loaded and applied at once. Otherwise, on the main thread, the
 * request is checked against the component's current task uid, face presence, required ids and
 * free storage before a cloud task from AiTaskManager is created and started. When the download
 * completes, the file is moved to the save path, reloaded into the layer's edit param, and the
 * param and action type are written back through the param manager.
 */
package com.calnonex.component.melleza

import facefusion.FaceFusionResult2
import listener.TaskListener
import android.graphics.Bitmap
import android.text.TextUtils
import com.cydelor.ai.constants.CloudErrorCode
import com.cydelor.ai.constants.TencentErrorCode
import com.cydelor.ai.facefusion.FaceFusionTask
import com.cydelor.ai.util.FileUtils
import com.cydelor.common.utils.Logger2
import com.calnonex.component.base.ComponentBaseConfig
import com.calnonex.component.base.ComponentFactory
import com.calnonex.component.base.component.edit.param.ISTEditParam
import com.calnonex.component.base.component.edit.param.ITencentFaceFusionEditParam
import com.calnonex.component.base.component.static_edit.ActionResult
import com.calnonex.component.base.component.static_edit.ActionType
import com.calnonex.component.base.component.static_edit.IStaticCellView
import com.calnonex.component.base.component.static_edit.icellview.IAction
import com.calnonex.component.melleza.extension.applyActionToFaceFusionParam
import com.calnonex.component.melleza.extension.isFaceActionType
import com.calnonex.component.melleza.maneger.AiTaskManager
import com.cydelor.ai.base.setTaskListener
import com.calnonex.component.melleza.view.StaticModelCellView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import bitmaputil.SizedBitmapLoader
import util.StorageUtils

/**
 * Needs a host that supplies the param manager, melleZaConfig, context and getSavePath; the save
 * path is keyed by template id, layer id, bitmap and module id.
 */
internal interface TencentFaceFusionEditInterface : MelleZaHost {

    // Loads the previously saved fusion result for this layer, if a save path is known
    private fun getCachedBitmap(layerId: String, currentBitmap: Bitmap?, moduleId: String): Bitmap? {
        // A missing config falls back to an empty template id rather than skipping the lookup;
        // only an empty returned path yields null.
        val templateId = melleZaConfig?.templateId ?: ""
        val savePath = getSavePath(templateId, layerId, currentBitmap, moduleId)
        return if (savePath.isNotEmpty()) {
            BitmapLoader.loadBitmap(context, savePath)
        } else {
            null
        }
    }

    private fun saveBmpToEditParam(layerId: String, bitmap: Bitmap, action: IAction, actionType: ActionType) {
        // The cast throws if the layer's param is not an ITencentFaceFusionEditParam; the bitmap
        // is only logged here, and the action is what changes the param.
        val currentEditParam = getParamManager().getParam(layerId) as ITencentFaceFusionEditParam
        currentEditParam.applyActionToFaceFusionParam(action)
        Logger2.debug("edit_param", "tencentFaceFusionBmp isMutable = " + bitmap.isMutable())
        // Writes the mutated param back and records the action type so the layer is marked as
        // face-fused.
        getParamManager().putParam(layerId, currentEditParam)
        getParamManager().setActionType(layerId, actionType)
    }

    fun handleLayerDefaultTencentFaceFusion(
        uid: String?,
        bitmap: Bitmap?,
        imagePath: String?,
        cellView: IStaticCellView,
        actions: ArrayList<IAction>,
        action: IAction,
        finishBlock: (String?, ActionResult, String?) -> Unit
    ) {
        // A null or recycled source ends the call synchronously with a failed result, before any
        // copy is made.
        bitmap ?: kotlin.run {
            finishBlock.invoke(cellView.layerId, ActionResult(false, action), uid)
            return
        }
        if (bitmap.isRecycled) {
            finishBlock.invoke(cellView.layerId, ActionResult(false, action), uid);
            return;
        }
        // A mutable ARGB_8888 copy owned by this call; every later finish path recycles it before
        // reporting.
        val currentBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true)
        var mTask: FaceFusionTask? = null

        val currentEditParam =
            getParamManager().getParam(cellView.layerId)
        
        // A hit means a fusion for the same template, layer, bitmap and module already exists on
        // disk, so no cloud task is started.
        val readSavePath = getCachedBitmap(cellView.layerId, currentBitmap, action.modId ?: "")
        if (null != readSavePath) {
            Logger2.debug("edit_param", "TencentFaceFusion read cache data");
            
            currentEditParam.setP2_1(readSavePath);
            val templateId = melleZaConfig?.templateId ?: ""
            currentEditParam.setP2_1Path(getSavePath(templateId, cellView.layerId,
                    currentBitmap, action.modId ?: ""))
            // Mirror the path into the Tencent-specific field.
            currentEditParam.setTencentFaceFusionP2_1Path(currentEditParam.getP2_1Path())
            // The static element now points at the cached file, so the cell shows the fused image
            // from disk.
            cellView.staticElement!!.setLocalImageSrcPath(currentEditParam.getTencentFaceFusionP2_1Path())
            saveBmpToEditParam(cellView.layerId, bitmap, action, ActionType.TENCENT_FACE_FUSION)
            SizedBitmapLoader.recycleBitmap(currentBitmap)
            // Unlike the download path, the cache hit hands the loaded bitmap back in the result.
            val result = FaceFusionResult2(readSavePath, true, null)

            finishBlock.invoke(cellView.layerId, ActionResult(true, action, result), uid);
            return
        }

        val templateId = melleZaConfig?.templateId ?: ""
        // This value is only used in the debug log below.
        val faceFusionLogId = getSavePath(templateId, cellView.layerId, currentBitmap,
            action.modId ?: "")
        // All checks and task creation run on the main thread, so finishBlock is always called
        // asynchronously from here on.
        CoroutineScope(Dispatchers.Main).launch {
            // A uid different from the component's current task uid for this layer means a newer
            // request replaced this one, so this one finishes as failed without an error code.
            if (uid != ComponentFactory.instance.melleZaComponent!!.getTaskUid(cellView.layerId)) {
                SizedBitmapLoader.recycleBitmap(currentBitmap)
                finishBlock.invoke(cellView.layerId, ActionResult(false, action), uid)
                return@launch
            }
            // The cast to StaticModelCellView runs only when a face is needed, because &&
            // short-circuits; any other cell type would throw here.
            val needFace = isFaceActionType(action.type!!) || action.needFace == true
            if (needFace && !(cellView as StaticModelCellView).hasFace) {
                SizedBitmapLoader.recycleBitmap(currentBitmap)
                finishBlock.invoke(
                    cellView.layerId, ActionResult(
                        false, action,
                        FaceFusionResult2(null, false, CloudErrorCode.FACE_DETECT_FAIL)
                    ), uid
                )
                return@launch
            }
            // TextUtils.isEmpty treats both null and "" as empty, so any missing id or image path
            // ends with PARAMETER_ERROR before the !! uses below.
            if (TextUtils.isEmpty(action.projectId) || TextUtils.isEmpty(action.modId)
                || TextUtils.isEmpty(action.templateId) || TextUtils.isEmpty(imagePath)
            ) {
                SizedBitmapLoader.recycleBitmap(currentBitmap)
                Logger2.error("edit_param", "TencentFaceFusionEditInterface::params error,finish")
                return@launch finishBlock.invoke(
                    cellView.layerId, ActionResult(
                        false, action,
                        FaceFusionResult2(null, false, CloudErrorCode.PARAMETER_ERROR)
                    ), uid
                )
            }
            // At least 50 MB of free storage is required
            if (StorageUtils.getAvailableSize() < 52428800L) {
                SizedBitmapLoader.recycleBitmap(currentBitmap)
                return@launch finishBlock.invoke(
                    cellView.layerId, ActionResult(
                        false, action,
                        FaceFusionResult2(null, false, CloudErrorCode.INSUFFICIENT_DISK_MEMORY),
                    ), uid
                )
            }

            context?.let { AiTaskManager.init(it) }
            // Looks up a task that already exists for this projectId and modId.
            mTask = AiTaskManager.getClient().getTask(action.projectId!!, action.modId!!)

            Logger2.debug("edit_param", "projectId=${action.projectId}, modelId=${action.modId}, task=$mTask, savePath=$faceFusionLogId");
            val deviceId = ComponentBaseConfig.getDeviceId(context)

            // Only a lookup that returns nothing starts new work; an existing task makes this call
            // fail without an error code.
            if (mTask == null) {
                Logger2.debug("edit_param", "newTask: ------------> layerid = " + cellView.layer);
                // melleZaConfig is dereferenced with !!, so a missing config throws here instead
                // of reporting through finishBlock.
                val task = AiTaskManager.getClient().createTask(action.projectId!!, action.modId!!, action.templateId!!,
                    melleZaConfig!!.signKey, true, deviceId, melleZaConfig!!.userid)
                AiTaskManager.registerTask(task)
                mTask = task
                // The listener is attached before start, so callbacks fired by start reach it.
                task.setTaskListener(object : TaskListener {
                    override fun onFailure(errorCode: Int, msg: String?) {
                        super.onFailure(errorCode, msg)
                        SizedBitmapLoader.recycleBitmap(currentBitmap)
                        Logger2.error("edit_param", "TencentFaceFusionEditInterface::onFailure, reason=$errorCode, msg=$msg")
                        CoroutineScope(Dispatchers.Main).launch {
                            // The four face-related Tencent codes map to FACE_DETECT_FAIL; for
                            // example, NO_FACE_DETECTED gives FACE_DETECT_FAIL, while any other
                            // code reports AI_FACE_SDK_ERROR.
                            var code = CloudErrorCode.AI_FACE_SDK_ERROR
                            if (errorCode == TencentErrorCode.NO_FACE_DETECTED.code
                                || errorCode == TencentErrorCode.FACE_AREA_INVALID.code
                                || errorCode == TencentErrorCode.FEATURE_POINT_THRESHOLD_ERROR.code
                                || errorCode == TencentErrorCode.FEATURE_POINT_OUTSIDE_ERROR.code) {
                                code = CloudErrorCode.FACE_DETECT_FAIL
                            }
                            // Failure results are posted back to the main thread.
                            finishBlock.invoke(
                                cellView.layerId, ActionResult(false, action,
                                    FaceFusionResult2(null, false, code)), uid
                            )
                        }
                    }

                    override fun onUpdateProgress(progress: Float) {
                        Logger2.debug("edit_param", "TencentFaceFusionEditInterface::onUpdateProgress($progress)")
                    }

                    override fun onDownloadComplete(path: String?) {
                        super.onDownloadComplete(path)
                        Logger2.debug("edit_param", "TencentFaceFusionEditInterface::onDownloadComplete $path")
                        // File copying and bitmap decoding run on the IO dispatcher, and
                        // finishBlock is also called on that dispatcher rather than on the main
                        // thread.
                        CoroutineScope(Dispatchers.IO).launch {

                            // Cast to ISTEditParam here, while saveBmpToEditParam casts the same
                            // param to ITencentFaceFusionEditParam.
                            val editParam = getParamManager().getParam(cellView.layerId) as ISTEditParam
                            // The same computed save path that getCachedBitmap reads, so the file
                            // copied below is the one reloaded into P2_1.
                            val tencentFaceFusionP2_1Path = getSavePath(melleZaConfig?.templateId ?: "", cellView.layerId,
                                currentBitmap, action.modId!!)
                            FileUtils.copyFile(path, tencentFaceFusionP2_1Path);
                            // The downloaded file is deleted once copied, so the save path becomes
                            // the only copy that is kept.
                            FileUtils.deleteFile(path)

                            Logger2.debug("edit_param", "TencentFaceFusionEditInterface::tencentFaceFusionP2_1Path $tencentFaceFusionP2_1Path")
                            // Reads back the file just copied, so P2_1 holds what is on disk
                            // rather than a separate decode of the download.
                            editParam.setP2_1(getCachedBitmap(cellView.layerId, currentBitmap, action.modId ?: ""))
                            editParam.setP2_1Path(getSavePath(melleZaConfig?.templateId ?: "", cellView.layerId,
                                    currentBitmap, action.modId ?: ""))
                            // getSavePath takes currentBitmap, so these path computations must
                            // stay before the recycle below.
                            cellView.staticElement!!.setLocalImageSrcPath(tencentFaceFusionP2_1Path)
                            saveBmpToEditParam(cellView.layerId, bitmap, action, ActionType.TENCENT_FACE_FUSION)
                            SizedBitmapLoader.recycleBitmap(currentBitmap)
                            // The success result carries no bitmap; callers get the image through
                            // the edit param's P2_1 instead.
                            finishBlock.invoke(
                                cellView.layerId, ActionResult(
                                    true,
                                    action,
                                    FaceFusionResult2(null, true, null)
                                ), uid
                            )
                        }
                    }

                })
                // imagePath was checked as non-empty above, so the !! holds, and the task receives
                // it as a one-item list.
                task.start(listOf(imagePath!!))
            } else {
                // An existing task for the same project and model ends this request as failed, and
                // the copy is released.
                SizedBitmapLoader.recycleBitmap(currentBitmap)
                finishBlock.invoke(cellView.layerId, ActionResult(false, action), uid)
            }
        }
    }
}
