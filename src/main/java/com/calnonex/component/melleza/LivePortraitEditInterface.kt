/*
 * Runs a live-portrait edit for one layer, either by reusing a result already saved for the layer
 * and mod id or by starting a cloud AI task whose downloaded output is moved to that same save
 * path. handleLayerDefaultLivePortrait is the entry point and works on a mutable copy of the
 * caller's bitmap. After that copy is made, each early exit and each task callback that ends the
 * work recycles the copy and reports through finishBlock with the layer id, an ActionResult and
 * the caller's task uid. Both the cache hit and the download callback write the image path into
 * the layer's edit param and the cell view, then call applyLivePortraitParam to record the mod id
 * and the LIVE_PORTRAIT action type. State is shared through the host's param manager, keyed by
 * layer id, and through AiTaskManager's task center, keyed by template id, layer id and user id.
 */
package com.calnonex.component.melleza

import android.graphics.Bitmap
import android.text.TextUtils
import com.cydelor.ai.constants.CloudErrorCode
import com.cydelor.ai.base.AiFaceRequestParam
import com.cydelor.ai.base.AiTaskRequestParam
import com.cydelor.ai.base.BaseTask
import com.cydelor.ai.util.FileUtils
import com.cydelor.common.utils.Logger2
import com.calnonex.component.base.ComponentBaseConfig
import com.calnonex.component.base.ComponentFactory
import com.calnonex.component.base.component.edit.param.ILivePortraitEditParam
import com.calnonex.component.base.component.edit.param.ISTEditParam
import com.calnonex.component.base.component.static_edit.ActionResult
import com.calnonex.component.base.component.static_edit.ActionType
import com.calnonex.component.base.component.static_edit.IStaticCellView
import com.calnonex.component.base.component.static_edit.icellview.IAction
import com.calnonex.component.melleza.extension.applyModIdToLivePortrait
import com.calnonex.component.melleza.extension.isFaceActionType
import com.calnonex.component.melleza.maneger.AiTaskManager
import com.cydelor.ai.base.setTaskListener
import com.calnonex.component.melleza.maneger.startTask
import com.calnonex.component.melleza.view.StaticModelCellView
import listener.TaskListener
import bitmaputil.SizedBitmapLoader
import util.StorageUtils
import facefusion.FaceFusionResult2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The methods rely on the host's config, context, param manager and getSavePath; config supplies
 * the template id, user id, sign key and user level used to build task keys and requests.
 */
interface LivePortraitEditInterface : MelleZaHost {
    /**
     * Records the action's mod id on the layer's param, writes the param back and marks the layer
     * with the given action type; the bitmap is read only for its isMutable flag in the log.
     */
    private fun applyLivePortraitParam(
        layerId: String,
        bitmap: Bitmap,
        action: IAction,
        type: ActionType,
    ) {
        // The cast throws if the layer's param is not an ILivePortraitEditParam.
        val livePortraitParam = getParamManager().getParam(layerId) as ILivePortraitEditParam
        livePortraitParam.applyModIdToLivePortrait(action)
        Logger2.i(
            "edit_param",
            "livePortraitBmp isMutable = ${bitmap.isMutable}",
        )
        getParamManager().putParam(layerId, livePortraitParam)
        getParamManager().setActionType(layerId, type)
    }

    /**
     * Builds the save path from the template id, or an empty string when config is null, passed as
     * getSavePath's user-id argument; an empty path means there is nothing to load, so the result
     * is null.
     */
    private fun decodeCachedBitmap(
        layerId: String,
        bitmap: Bitmap?,
        modId: String,
    ): Bitmap? {
        val userId = config?.templateId ?: ""
        val savePath = getSavePath(userId, layerId, bitmap, modId)
        if (savePath.isNotEmpty()) return BitmapLoader.load(context, savePath)
        return null
    }

    /**
     * The caller's task uid is compared with melleZaComponent's current uid for the layer before
     * any cloud work, so a superseded request ends with a failure instead of starting a task.
     */
    fun handleLayerDefaultLivePortrait(
        taskUid: String?,
        bitmap: Bitmap?,
        imagePath: String?,
        cellView: IStaticCellView,
        actions: ArrayList<IAction>,
        action: IAction,
        finishBlock: (String, ActionResult, String?) -> Unit,
    ) {
        // A null or recycled bitmap ends the call at once with a plain failure; the return inside
        // the if-expression leaves the method, so livePortraitBitmap only ever holds a copy.
        var livePortraitBitmap =
            if (bitmap == null || bitmap.isRecycled) {
                finishBlock.invoke(
                    cellView.layerId,
                    ActionResult(success = false, action = action),
                    taskUid,
                )
                return
            } else {
                // This method owns the copy and must recycle it on every later exit; the caller's
                // bitmap is not recycled and is later passed to applyLivePortraitParam.
                bitmap.copy(Bitmap.Config.ARGB_8888, true)
            }
        // 5.判断是否命中缓存, 如果命中直接返回结果
        val param = getParamManager().getParam(cellView.layerId)
        // A null mod id becomes an empty string for the cache key here, while the task path below
        // needs a non-empty mod id.
        val cachedBitmap = decodeCachedBitmap(cellView.layerId, livePortraitBitmap, action.modId ?: "")
        if (cachedBitmap != null) {
            Logger2.i("edit_param", "LivePortrait read cache data")
            val userId = config?.templateId ?: ""
            // On a hit, the param gets the decoded bitmap and its path, mirrored into
            // livePortraitP2_1Path, which the cell view then shows.
            param.p2_1 = cachedBitmap
            param.p2_1Path = getSavePath(userId, cellView.layerId, livePortraitBitmap, action.modId ?: "")
            param.livePortraitP2_1Path = param.p2_1Path
            cellView.staticElement!!.setLocalImageSrcPath(param.livePortraitP2_1Path)
            // The original bitmap is passed on; it was checked for null above, so the !! cannot
            // throw here.
            applyLivePortraitParam(cellView.layerId, bitmap!!, action, ActionType.LIVE_PORTRAIT)
            SizedBitmapLoader.recycle(livePortraitBitmap)
            // Unlike the download path, the cache hit returns the decoded bitmap inside the
            // result.
            val actionResult = FaceFusionResult2(cachedBitmap, true, null)
            finishBlock.invoke(cellView.layerId, ActionResult(true, action, actionResult), taskUid)
            return
        }
        val userId = config?.templateId ?: ""
        // Only the log line below reads this path; the download callback computes the same path
        // again.
        val livePortraitPath = getSavePath(userId, cellView.layerId, livePortraitBitmap, action.modId ?: "")
        // The remaining checks and task setup run on an IO coroutine, so on these paths the method
        // returns before finishBlock is called.
        CoroutineScope(Dispatchers.IO).launch {
            val curTaskUid = ComponentFactory.instance.melleZaComponent!!.getTaskUid(cellView.layerId)
            if (taskUid != curTaskUid) {
                // 如果不相等, 说明这个任务已经被关闭了, 不应该触发之后的任务
                SizedBitmapLoader.recycle(livePortraitBitmap)
                finishBlock.invoke(
                    cellView.layerId,
                    ActionResult(success = false, action = action),
                    taskUid,
                )
                return@launch
            }
            // The StaticModelCellView cast is reached only when the action is a face type and
            // needFace is true; a null needFace counts as false and skips the check.
            if (action.type!!.isFaceActionType() && action.needFace == true && !(cellView as StaticModelCellView).hasFace) {
                SizedBitmapLoader.recycle(livePortraitBitmap)
                finishBlock.invoke(
                    cellView.layerId,
                    ActionResult(success = false, action = action, cloudAlgoResult = FaceFusionResult2(null, false, CloudErrorCode.FACE_DETECT_FAIL)),
                    taskUid,
                )
                return@launch
            }
            var aiFaceTask: BaseTask? = null
            // A cloud task needs both a mod id and an input image path; if either is null or
            // empty, the else branch reports PARAMETER_ERROR.
            if (!TextUtils.isEmpty(action.modId) && !TextUtils.isEmpty(imagePath)) {
                //  check storage size
                val availableStorage = StorageUtils.getAvailableSize()
                // The threshold is 1024 * 1024 * 50 = 52,428,800 in the units StorageUtils
                // reports; anything below it fails with INSUFFICIENT_DISK_MEMORY before any task
                // exists.
                if (availableStorage < 1024 * 1024 * 50) {
                    // error insufficient disk memory
                    SizedBitmapLoader.recycle(livePortraitBitmap)
                    finishBlock.invoke(
                        cellView.layerId,
                        ActionResult(false, action, FaceFusionResult2(null, false, CloudErrorCode.INSUFFICIENT_DISK_MEMORY)),
                        taskUid,
                    )
                    return@launch
                }
                // The task manager is initialised only when a context is available, before its
                // task center is used.
                context?.let { AiTaskManager.init(it) }
                // The key is templateId_layerId_userid; a null config gives a null task, and
                // userid!! throws if the user id is missing.
                aiFaceTask =
                    config?.run {
                        AiTaskManager.taskCenter.findTask("${templateId}_${cellView.layerId}_${userid!!}")
                    }
                Logger2.i("edit_param", "modelId=${action.modId!!}, task=$aiFaceTask, savePath=${livePortraitPath}")
                val mAppInfo = ComponentBaseConfig.getAppInfo(context)
                if (aiFaceTask == null) {
                    Logger2.i("edit_param", "newTask: ------------> layerid = ${cellView.layer}")
                    val requestParam = AiTaskRequestParam()
                    // The task key repeats the lookup key above, so a later request for the same
                    // template, layer and user finds this task.
                    requestParam.setTaskKey("${config?.templateId}_${cellView.layerId}_${config?.userid!!}")
                    requestParam.setTaskName("${config?.templateId}${cellView.layerId}")
                    requestParam.setTemplateId(config?.templateId)
                    requestParam.setAutoUpload(true)
                    requestParam.setAppInfo(mAppInfo)
                    requestParam.setUserId(config?.userid!!)
                    requestParam.setSignKey(config?.signKey!!)
                    requestParam.setUserLevel(config!!.userLevel)
                    requestParam.setModId(action.modId!!)
                    requestParam.setNeedFace(action.needFace == true)
                    aiFaceTask = AiTaskManager.taskCenter.createTask(requestParam)
                    AiTaskManager.addTask(aiFaceTask)
                    // The listener is set before startTask is called below.
                    aiFaceTask!!.setTaskListener(object : TaskListener {
                        // Reports AI_FACE_SDK_ERROR, with reason and message only logged; the copy
                        // is recycled at once, while finishBlock runs on a new IO coroutine.
                        override fun onFailure(
                            reason: Int,
                            msg: String?,
                        ) {
                            super.onFailure(reason, msg)
                            SizedBitmapLoader.recycle(livePortraitBitmap)
                            Logger2.e("edit_param", "LivePortraitEditInterface::onFailure, reason=$reason, msg=$msg")
                            CoroutineScope(Dispatchers.IO).launch {
                                finishBlock.invoke(
                                    cellView.layerId,
                                    ActionResult(
                                        false,
                                        action,
                                        FaceFusionResult2(null, false, CloudErrorCode.AI_FACE_SDK_ERROR),
                                    ),
                                    taskUid,
                                )
                            }
                        }

                        override fun onDownloadComplete(path: String?) {
                            super.onDownloadComplete(path)
                            Logger2.i("edit_param", "LivePortraitEditInterface::onDownloadComplete $path")
                            // The file move, the param and cell-view updates and finishBlock all
                            // run in order inside one Main coroutine.
                            CoroutineScope(Dispatchers.Main).launch {
                                val newParam = getParamManager().getParam(cellView.layerId) as ISTEditParam
                                // The same save path the cache lookup uses, so the next request
                                // for this layer and mod id hits the cache.
                                val livePortraitMapPath =
                                    getSavePath(
                                        config?.templateId ?: "",
                                        cellView.layerId,
                                        livePortraitBitmap,
                                        action.modId!!,
                                    )
                                // Copying before deleting keeps the downloaded file until its
                                // cached copy exists.
                                FileUtils.copyFile(path, livePortraitMapPath)
                                FileUtils.deleteFile(path)
                                Logger2.i("edit_param", "LivePortraitEditInterface::livePortraitP2_1Path ${livePortraitMapPath}")
                                // 2.更新param
                                newParam.p2_1 = decodeCachedBitmap(cellView.layerId, livePortraitBitmap, action.modId ?: "")
                                val userId = config?.templateId ?: ""
                                newParam.p2_1Path =
                                    getSavePath(
                                        userId,
                                        cellView.layerId,
                                        livePortraitBitmap,
                                        action.modId ?: "",
                                    )
                                cellView.staticElement!!.setLocalImageSrcPath(livePortraitMapPath)
                                applyLivePortraitParam(cellView.layerId, bitmap!!, action, ActionType.LIVE_PORTRAIT)
                                // The copy is recycled only after the last getSavePath call that
                                // receives it.
                                SizedBitmapLoader.recycle(livePortraitBitmap)
                                // The success result carries no bitmap; the image is already in
                                // newParam.p2_1 and on the cell view.
                                finishBlock.invoke(
                                    cellView.layerId,
                                    ActionResult(
                                        true,
                                        action,
                                        FaceFusionResult2(null, true, null),
                                    ),
                                    taskUid,
                                )
                            }
                        }

                        // Progress is only logged; finishBlock is not called until failure or
                        // download completion.
                        override fun onUpdateProgress(progress: Float) {
                            Logger2.i("edit_param", "LivePortraitEditInterface::onUpdateProgress($progress)")
                        }
                    })
                    // Only the caller's image path is sent as task input; the bitmap copy is not
                    // handed to the task.
                    val faceRequestParam = AiFaceRequestParam()
                    val path = imagePath!!
                    faceRequestParam.imagePaths = listOf(path)
                    aiFaceTask!!.startTask(faceRequestParam)
                } else {
                    // A task already registered under this key is left as it is, and this request
                    // ends with a plain failure and no cloud error code.
                    SizedBitmapLoader.recycle(livePortraitBitmap)
                    finishBlock.invoke(
                        cellView.layerId,
                        ActionResult(success = false, action = action),
                        taskUid,
                    )
                }
            } else {
                // No task is created on this path, so this is the only finishBlock call for the
                // request.
                SizedBitmapLoader.recycle(livePortraitBitmap)
                Logger2.e("edit_param", "LivePortraitEditInterface::params error,finish")
                finishBlock.invoke(
                    cellView.layerId,
                    ActionResult(false, action, FaceFusionResult2(null, false, CloudErrorCode.PARAMETER_ERROR)),
                    taskUid,
                )
            }
        }
    }
}
