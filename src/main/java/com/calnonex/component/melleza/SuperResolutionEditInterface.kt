/*
 * Runs super-resolution for one layer's image and reports the outcome only through finishBlock,
 * which receives the layer id, an ActionResult and the task uid. A cached result on disk is used
 * first. That file's path comes from getSavePath with the template id, layer id and bitmap. On a
 * cache miss, an IO coroutine checks the task uid, face need, image URL and free storage, then
 * starts a SuperResolutionTask. Its success callback copies the download to that same path, so a
 * later call for the same layer and bitmap finds the cache. Each path that makes the working copy
 * oldBmp recycles it before finishing.
 */
package com.calnonex.component.melleza

import android.graphics.Bitmap
import android.text.TextUtils
import com.cydelor.ai.constants.CloudErrorCode
import com.cydelor.ai.resolution.SuperResolutionTask
import com.cydelor.ai.util.FileUtils
import com.cydelor.common.utils.Logger2
import com.calnonex.component.base.ComponentBaseConfig
import com.calnonex.component.base.ComponentFactory
import com.calnonex.component.base.component.edit.param.ISTEditParam
import com.calnonex.component.base.component.edit.param.ISuperResolutionEditParam
import com.calnonex.component.base.component.static_edit.ActionResult
import com.calnonex.component.base.component.static_edit.ActionType
import com.calnonex.component.base.component.static_edit.IStaticCellView
import com.calnonex.component.base.component.static_edit.icellview.IAction
import com.calnonex.component.melleza.extension.isFaceActionType
import com.calnonex.component.melleza.maneger.AiTaskManager
import com.calnonex.component.melleza.view.StaticModelCellView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import imaging.BitmapUtils
import util.StorageUtils
import facefusion.FaceFusionResult2

interface SuperResolutionEditInterface : MelleZaHost {
    /**
     * Returns null when getSavePath yields an empty path; otherwise it returns whatever
     * BitmapLoader loads from it. A null config gives an empty template id.
     */
    private fun loadCachedBitmap(layerId: String, bitmap: Bitmap): Bitmap? {
        val templateId = config?.templateId ?: ""
        val bitmapPath = getSavePath(templateId, layerId, bitmap, "")
        if (bitmapPath.isNotEmpty()) {
            return BitmapLoader.loadBitmap(
                context = context,
                path = bitmapPath,
            )
        }
        return null
    }

    /**
     * Returns at once after launching work; the result may arrive later on an IO or Main
     * coroutine, depending on the outcome.
     */
    fun handleLayerDefaultSuperResolution(
        taskUid: String?,
        bitmap: Bitmap?,
        imageUrl: String?,
        cellView: IStaticCellView,
        actionGroup: ArrayList<IAction>,
        action: IAction,
        finishBlock: (String, ActionResult, String?) -> Unit
    ) {
        // A null or recycled input fails right away without making a copy or launching anything.
        if (bitmap == null || bitmap.isRecycled) {
            finishBlock(cellView.layerId, ActionResult(false, action), taskUid)
            return
        }
        //拷贝一份
        val oldBmp = bitmap.copy(Bitmap.Config.ARGB_8888, true)
        // stParam is only written in the cache-hit branch below.
        val stParam = getParamManager().getParam(cellView.layerId)
        //判断是否是读缓存数据
        val bitmapBuff = loadCachedBitmap(cellView.layerId, oldBmp)
        // On a cache hit there is no network call: the param, its paths and the element's source
        // path all point at the cached file. The success result carries the loaded bitmap.
        if (bitmapBuff != null) {
            Logger2.info("edit_param", "SuperResolution read cache data")
            //进行进行存储以及图片处理
            stParam.p2_1 = bitmapBuff
            val templateId = config?.templateId ?: ""
            stParam.p2_1Path = getSavePath(templateId, cellView.layerId, oldBmp, "")
            stParam.superResolutionP2_1Path = stParam.p2_1Path
            cellView.staticElement!!.localImageSrcPath = stParam.superResolutionP2_1Path
            // saveEditParam receives the original bitmap, not the copy; it only logs that bitmap's
            // mutability.
            saveEditParam(cellView.layerId, bitmap, action, ActionType.SUPER_RESOLUTION)
            BitmapUtils.recycleBitmap(oldBmp)
            finishBlock(
                cellView.layerId,
                ActionResult(true, action, FaceFusionResult2(bitmapBuff, true, null)),
                taskUid
            )
            return
        }
        val templateId = config?.templateId ?: ""
        val p2_1Path = getSavePath(templateId, cellView.layerId, oldBmp, "")
        CoroutineScope(Dispatchers.IO).launch {
            // If the component's current task uid for this layer no longer equals taskUid, the
            // work ends with a plain failure before any checks or requests.
            if (taskUid != ComponentFactory.instance.melleZaComponent!!
                    .getTaskUid(cellView.layerId)
            ) {
                BitmapUtils.recycleBitmap(oldBmp)
                finishBlock(cellView.layerId, ActionResult(false, action), taskUid)
                return@launch
            }
            //如果是和人脸有关的操作，但是又没有人脸
            if ((isFaceActionType(action.type!!) || (action.needFace == true))
                && !(cellView as StaticModelCellView).hasFace
            ) {
                // Reached when the action is a face type or sets needFace, but the cell has no
                // detected face; it fails with FACE_DETECT_FAIL.
                BitmapUtils.recycleBitmap(oldBmp)
                finishBlock(
                    cellView.layerId,
                    ActionResult(false, action, FaceFusionResult2(null, false, CloudErrorCode.FACE_DETECT_FAIL)),
                    taskUid
                )
                return@launch
            }
            val resourceUrl = imageUrl
            if (!TextUtils.isEmpty(resourceUrl)) {
                // The threshold is 50 × 1024 × 1024 = 52,428,800; below it the task is not started
                // and INSUFFICIENT_DISK_MEMORY is reported.
                if (StorageUtils.getAvailableSize() < 50 * 1024 * 1024) {
                    //手机存储空间不够了
                    BitmapUtils.recycleBitmap(oldBmp)
                    finishBlock(
                        cellView.layerId,
                        ActionResult(
                            false,
                            action,
                            FaceFusionResult2(null, false, CloudErrorCode.INSUFFICIENT_DISK_MEMORY)
                        ),
                        taskUid
                    )
                    return@launch
                }
                // AiTaskManager is initialised only when a context is present.
                context?.let {
                    AiTaskManager.init(it)
                }
                Logger2.info("edit_param", "savePath=${p2_1Path}")
                // The task takes its save directory and host from ComponentBaseConfig and its
                // credentials from config, which must be non-null here.
                val superResolutionTask = SuperResolutionTask(
                    ComponentBaseConfig.getSaveDir(context),
                    ComponentBaseConfig.superResolutionHost,
                    config!!.context,
                    config!!.userid,
                    config!!.signKey
                )
                // The download lands at localPath and is moved to the cache path (copied, then the
                // temp is deleted). It is then reloaded through loadCachedBitmap, so the cache-hit
                // and fresh paths read the same file. Unlike a cache hit, this success result
                // carries no bitmap.
                superResolutionTask.onSuccessCallback = { localPath ->
                    CoroutineScope(Dispatchers.Main).launch {
                        val param =
                            getParamManager().getParam(cellView.layerId) as ISTEditParam

                        // The path derived from template and layer, which loadCachedBitmap reads.
                        val superResolutionP2_1Path =
                            getSavePath(config?.templateId ?: "", cellView.layerId, oldBmp, "")
                        FileUtils.copyFile(localPath, superResolutionP2_1Path)
                        FileUtils.deleteFile(localPath)
                        Logger2.info(
                            "edit_param",
                            "SuperResolutionEditInterface::superResolutionP2_1Path $superResolutionP2_1Path"
                        )
                        // If loading fails, p2_1 becomes null while p2_1Path still names the file.
                        param.p2_1 = loadCachedBitmap(cellView.layerId, oldBmp)
                        val templateId = config?.templateId ?: ""
                        param.p2_1Path =
                            getSavePath(templateId, cellView.layerId, oldBmp, "")
                        cellView.staticElement!!.localImageSrcPath = superResolutionP2_1Path
                        //进行进行存储以及图片处理
                        saveEditParam(
                            cellView.layerId,
                            bitmap,
                            action,
                            ActionType.SUPER_RESOLUTION
                        )
                        // oldBmp stays alive until now because every getSavePath call above takes
                        // it as an argument.
                        BitmapUtils.recycleBitmap(oldBmp)
                        finishBlock(
                            cellView.layerId,
                            ActionResult(true, action, FaceFusionResult2(null, true, null)),
                            taskUid
                        )
                    }
                    Logger2.info(
                        "edit_param",
                        "SuperResolutionEditInterface::onDownloadComplete $localPath"
                    )
                }
                // On failure the copy is recycled immediately, and finishBlock reports
                // AI_FACE_SDK_ERROR from a fresh IO coroutine.
                superResolutionTask.onFailCallback = {
                    BitmapUtils.recycleBitmap(oldBmp)
                    CoroutineScope(Dispatchers.IO).launch {
                        finishBlock(
                            cellView.layerId, ActionResult(
                                false, action,
                                FaceFusionResult2(null, false, CloudErrorCode.AI_FACE_SDK_ERROR)
                            ), taskUid
                        )
                    }
                    Logger2.error(
                        "edit_param",
                        "SuperResolutionEditInterface::onFailure, ai_face_sdk_error"
                    )
                }
                // processUrl starts the request; the coroutine then ends, and the outcome comes
                // only through the two callbacks.
                superResolutionTask.processUrl(resourceUrl!!)
                return@launch
            }
            // Reached only when imageUrl is null or empty, which is reported as PARAMETER_ERROR.
            BitmapUtils.recycleBitmap(oldBmp)
            Logger2.error("edit_param", "SuperResolutionEditInterface::params error,finish")
            finishBlock(
                cellView.layerId,
                ActionResult(false, action, FaceFusionResult2(null, false, CloudErrorCode.PARAMETER_ERROR)),
                taskUid
            )
        }
    }

    /**
     * Fetches the layer's param as ISuperResolutionEditParam, stores that same object back under
     * the layer and records the action type. The bitmap is used only for logging.
     */
    private fun saveEditParam(
        layerId: String,
        superResolutionBmp: Bitmap,
        action: IAction, actionType: ActionType
    ) {
        val param = getParamManager().getParam(layerId) as ISuperResolutionEditParam
        Logger2.info("edit_param", "superResolutionBmp isMutable = ${superResolutionBmp.isMutable}")
        getParamManager().putParam(layerId, param)
        getParamManager().setActionType(layerId, actionType)
    }
}
