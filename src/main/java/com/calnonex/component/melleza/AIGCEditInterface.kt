/*
 * Runs cloud AIGC edits for a static layer through AiTaskManager. handleLayerDefaultAIGC starts a
 * new async task from a face crop, startAIGCByJobId reattaches to a server job by its jobId, and
 * cancelLayerAIGC stops the layer's task. Both start paths work on a private copy of the source
 * bitmap. When a download completes they hand that copy to handleResutBitmap, which writes the
 * result into the layer's ISTEditParam and image path and then applies the action through
 * applyActionToParam. Tasks are addressed by a key built from template id, layer id and user id,
 * and finishBlock receives the outcome on the caller, IO or Default thread.
 */
package com.calnonex.component.melleza

import listener.AsyncActionListener
import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.text.TextUtils
import bitmaputils.recycle
import facefusion.FaceFusionResult2
import com.cydelor.ai.constants.CloudErrorCode
import com.cydelor.ai.base.AiFaceRequestParam
import com.cydelor.ai.base.BaseTask
import com.cydelor.ai.base.TaskParam
import com.cydelor.ai.util.FileUtils
import com.cydelor.common.utils.Logger2
import com.calnonex.component.base.ComponentBaseConfig
import com.calnonex.component.base.ComponentFactory
import com.calnonex.component.base.component.edit.param.ISTEditParam
import com.calnonex.component.base.component.static_edit.ActionResult
import com.calnonex.component.base.component.static_edit.ActionType
import com.calnonex.component.base.component.static_edit.IStaticCellView
import com.calnonex.component.base.component.static_edit.icellview.IAction
import com.calnonex.component.melleza.bean.StResultParam
import com.calnonex.component.melleza.extension.applyActionToStParam
import com.calnonex.component.melleza.extension.buildActionParams
import com.calnonex.component.melleza.extension.getActionType
import com.calnonex.component.melleza.maneger.AiTaskManager
import com.calnonex.component.melleza.maneger.resume
import com.calnonex.component.melleza.maneger.setListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import listener.TaskListener

interface AIGCEditInterface : MelleZaHost {

    /**
     * Starts a new async cloud task for one layer. The source is copied to a mutable ARGB_8888
     * bitmap owned by this request. That copy is recycled on each failure path here, or by
     * handleResutBitmap after use. Early failures report ActionResult(false) with no cloud error
     * code, except a missing config, cloudalgoParams or faceCropPath, which report
     * PARAMETER_ERROR.
     */
    fun handleLayerDefaultAIGC(
        taskUid: String?,
        sourceBitmap: Bitmap?,
        faceCropPath: String?,
        cellView: IStaticCellView,
        actions: ArrayList<IAction>,
        action: IAction,
        actionListener: AsyncActionListener?,
        finishBlock: (String, ActionResult, String?) -> Unit
    ) {
        if (sourceBitmap == null || sourceBitmap.isRecycled) {
            return finishBlock.invoke(cellView.layerId, ActionResult(false, action), taskUid)
        }
        val input = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true)
        var mTask: BaseTask? = null

        getParamManager().getParam(cellView.layerId)
        // 存储原图
        val aigcP2_1Path = saveBitmap(config?.templateId ?: "", cellView.layerId, input)

        // The source save above runs on the caller's thread before this coroutine, and its path is
        // only logged. Everything below runs on Dispatchers.IO, so finishBlock and actionListener
        // are called off the caller's thread from here on.
        CoroutineScope(Dispatchers.IO).launch {
            // A request is stale when taskUid no longer matches the layer's current task uid in
            // melleZaComponent, which must be non-null because of !!. A stale request ends as
            // failed without touching the cloud client.
            if (taskUid != ComponentFactory.instance.melleZaComponent!!.getTaskUid(cellView.layerId)) {
                recycle(input)
                finishBlock.invoke(cellView.layerId, ActionResult(false, action), taskUid)
                return@launch
            }

            // faceCropPath is the single image uploaded at start, so an empty one ends the request
            // before any task exists.
            if (config == null || TextUtils.isEmpty(action.cloudalgoParams) || TextUtils.isEmpty(faceCropPath)) {
                recycle(input)
                Logger2.error(
                    "edit_param",
                    "AIGCEditInterface::params error,finish"
                )
                finishBlock.invoke(
                    cellView.layerId,
                    ActionResult(false, action, FaceFusionResult2(null, false, CloudErrorCode.PARAMETER_ERROR)),
                    taskUid
                )
                return@launch
            } else {
                // With a null context, init is skipped and the client below is used without it.
                context?.let {
                    AiTaskManager.init(it)
                }
                // Key example: templateId "T1", layerId "L2" and userid "U3" give "T1L2_U3". The
                // listeners, startAIGCByJobId and cancelLayerAIGC rebuild the same key, so they
                // all address the same entry.
                val taskKey =
                    (config!!.templateId + cellView.layerId + "_" + config!!.userid)
                mTask = AiTaskManager.client.find(taskKey)
                Logger2.info(
                    "edit_param",
                    "cloudalgoParams=${action.cloudalgoParams}, templateId=${config?.templateId ?: ""}, task=$mTask, savePath=$aigcP2_1Path"
                )
                val deviceInfo = ComponentBaseConfig.getDeviceInfo(context)
                // When a task with this key already exists, no new task is started and this
                // request ends as failed.
                if (mTask == null) {
                    Logger2.info(
                        "edit_param",
                        "newTask: ------------> layerid = ${cellView.layer}"
                    )

                    // getActionType must return a type for this action, as !! throws otherwise.
                    // The templateId destructured from buildActionParams is the one sent in
                    // TaskParam, while the key and taskTag use config.templateId.
                    val type = getActionType(action)!!
                    val (first, second, soundPath) = buildActionParams(action, type)
                    val templateId = first
                    var actionParams = second

                    if (actionParams == null) {
                        recycle(input)
                        finishBlock.invoke(cellView.layerId, ActionResult(false, action), taskUid)
                        return@launch
                    }

                    val taskKey =
                        (config!!.templateId + cellView.layerId + "_" + config!!.userid)
                    // taskTag is the key without the "_userid" suffix, e.g. "T1L2" for the example
                    // above.
                    val taskParam = TaskParam()
                    taskParam.key = taskKey
                    taskParam.templateId = templateId
                    taskParam.userId = config!!.userid
                    taskParam.signKey = config!!.signKey
                    taskParam.params = actionParams
                    taskParam.userLevel = config!!.userLevel
                    taskParam.async = true
                    taskParam.deviceInfo = deviceInfo
                    taskParam.userLevel = config!!.userLevel
                    taskParam.taskTag = config!!.templateId + cellView.layerId
                    mTask = AiTaskManager.client.create(taskParam)
                    AiTaskManager.register(mTask)
                    // Each callback captures input, taskUid and finishBlock from this call, so the
                    // result goes back to the request that started the task.
                    mTask!!.setListener(object : TaskListener {
                        override fun onDownloadComplete(url: String?) {
                            super.onDownloadComplete(url)
                            // The task leaves the client only when it has a jobId. Without one it
                            // stays findable by taskKey, and a later call for this layer takes the
                            // existing-task branch.
                            if (!TextUtils.isEmpty(mTask?.jobId) && config != null) {
                                AiTaskManager.client.remove(taskKey) // remove task from list
                            }
                            handleResutBitmap(taskUid, action, input, cellView, url ?: "", finishBlock)
                        }

                        override fun onUpdateProgress(progress: Float) {
                            Logger2.info(
                                "edit_param",
                                "AIGCEditInterface::onUpdateProgress(${progress})"
                            )
                            // Progress is reported under the task's own taskUid, or under an empty
                            // string if mTask is null.
                            actionListener?.onProgress(cellView.layerId, mTask?.taskUid ?: "", progress)
                        }

                        override fun onFailure(reason: Int, msg: String?) {
                            super.onFailure(reason, msg)
                            if (!TextUtils.isEmpty(mTask?.jobId) && config != null) {
                                AiTaskManager.client.remove(taskKey) //remove task from list
                            }
                            actionListener?.onFailure(cellView.layerId, reason, msg ?: "")
                            recycle(input)
                            Logger2.error(
                                "edit_param",
                                "AIGCEditInterface::onFailure, reason=${reason}, msg=${msg}"
                            )
                            // The SDK's reason and msg reach only actionListener and the log.
                            // finishBlock always gets AI_FACE_SDK_ERROR, on a new IO coroutine,
                            // after input has been recycled.
                            CoroutineScope(Dispatchers.IO).launch {
                                finishBlock.invoke(cellView.layerId, ActionResult(false, action, FaceFusionResult2(null, false, CloudErrorCode.AI_FACE_SDK_ERROR)), taskUid)
                            }
                        }
                    })
                    // actionParams goes both into TaskParam and into this request, and
                    // faceCropPath, checked non-empty above, is the only image path.
                    val taskParams = AiFaceRequestParam()
                    val images = arrayListOf(faceCropPath!!)
                    taskParams.imagePaths = images
                    taskParams.params = actionParams
                    mTask!!.start(taskParams)
                } else {
                    // The task already found under this key is left as it is.
                    recycle(input)
                    finishBlock.invoke(cellView.layerId, ActionResult(false, action), taskUid)
                }
            }
        }
    }

    /**
     * Reattaches to a server job known by jobId instead of uploading an image. The task is created
     * from the same key and config fields without a find first, and resume(jobId, 0f) takes the
     * place of start. All work sits inside context?.let, so a null context makes the method do
     * nothing. The returns inside let are non-local and leave the whole method.
     */
    fun startAIGCByJobId(
        jobId: String,
        taskUid: String?,
        sourceBitmap: Bitmap?,
        imgPath: String?,
        cellView: IStaticCellView,
        action: IAction,
        actionListener: AsyncActionListener?,
        finishBlock: (String, ActionResult, String?) -> Unit
    ) {
        context?.let {
            if (sourceBitmap == null || sourceBitmap.isRecycled) {
                return finishBlock.invoke(cellView.layerId, ActionResult(false, action), taskUid)
            }
            val input = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true)

            val type = getActionType(action)!!
            val (first, second, soundPath) = buildActionParams(action, type)
            val templateId = first
            var actionParams = second
            // There is no taskUid staleness check on this path. Missing action params or config
            // fail with no cloud error code.
            if (actionParams == null || config == null) {
                recycle(input)
                return finishBlock.invoke(cellView.layerId, ActionResult(false, action), taskUid)
            }

            val deviceInfo = ComponentBaseConfig.getDeviceInfo(context)
            AiTaskManager.init(it)

            val taskParam = TaskParam()
            taskParam.key = config!!.templateId + cellView.layerId + "_" + config!!.userid
            taskParam.userId = config!!.userid
            taskParam.signKey = config!!.signKey
            taskParam.params = actionParams
            taskParam.userLevel = config!!.userLevel
            taskParam.async = true
            taskParam.deviceInfo = deviceInfo
            taskParam.userLevel = config!!.userLevel
            taskParam.taskTag = config!!.templateId + cellView.layerId
            val task = AiTaskManager.client.create(taskParam)
            task.setListener(object : TaskListener {
                override fun onDownloadComplete(url: String?) {
                    super.onDownloadComplete(url)
                    if (!TextUtils.isEmpty(task.jobId) && config != null) {
                        val taskKey =
                            config!!.templateId + cellView.layerId + "_" + config!!.userid
                        AiTaskManager.client.remove(taskKey) // remove task from list
                    }
                    handleResutBitmap(taskUid, action, input, cellView, url ?: "", finishBlock)
                }

                override fun onUpdateProgress(progress: Float) {
                    Logger2.info(
                        "edit_param",
                        "AIGCEditInterface::onUpdateProgress(${progress})"
                    )
                    // Progress is reported under the resumed jobId rather than the task's taskUid.
                    actionListener?.onProgress(cellView.layerId, jobId, progress)
                }

                // Input is recycled first, finishBlock is queued on IO, and actionListener is told
                // last, so the listener may learn of the failure before or after finishBlock runs.
                override fun onFailure(reason: Int, msg: String?) {
                    super.onFailure(reason, msg)
                    recycle(input)
                    if (!TextUtils.isEmpty(task.jobId) && config != null) {
                        val taskKey =
                            config!!.templateId + cellView.layerId + "_" + config!!.userid
                        AiTaskManager.client.remove(taskKey) //remove task from list
                    }
                    Logger2.error(
                        "edit_param",
                        "AIGCEditInterface::onFailure, reason=${reason}, msg=${msg}"
                    )
                    CoroutineScope(Dispatchers.IO).launch {
                        finishBlock.invoke(cellView.layerId, ActionResult(false, action, FaceFusionResult2(null, false, CloudErrorCode.AI_FACE_SDK_ERROR)), taskUid)
                    }
                    actionListener?.onFailure(cellView.layerId, reason, msg ?: "")
                }
            })
            // resume is called on the caller's thread, while handleLayerDefaultAIGC calls start
            // inside its IO coroutine.
            task.resume(jobId, 0f)
        }
    }

    /**
     * Turns a downloaded result into the layer's image on Dispatchers.Default. An empty
     * resultImageUrl fails with SERVER_IS_ERROR. Otherwise FileUtils.copy goes from resultImageUrl
     * to a target path, and resultImageUrl is then deleted. The param's p2_1Path and the layer's
     * localImageSrcPath are set to that target.
     */
    private fun handleResutBitmap(
        taskUid: String?,
        action: IAction,
        aigcBitmap: Bitmap?,
        layer: IStaticCellView,
        resultImageUrl: String,
        finishBlock: (String, ActionResult, String?) -> Unit
    ) {
        Logger2.info(
            "edit_param",
            "AIGCEditInterface::handleResutBitmap $resultImageUrl"
        )
        CoroutineScope(Dispatchers.Default).launch {
            if (TextUtils.isEmpty(resultImageUrl)) {
                recycle(aigcBitmap)
                return@launch finishBlock.invoke(layer.layerId, ActionResult(false, action, FaceFusionResult2(null, false, CloudErrorCode.SERVER_IS_ERROR)), taskUid)
            }
            // The layer's param must be an ISTEditParam, or the cast throws. staticElement must
            // also be non-null further down.
            val param = getParamManager().getParam(layer.layerId) as ISTEditParam
            // 最终保存
            val aigcP2_1Path = param.stP2_1Path.takeIf { it.isNotEmpty() } ?: saveBitmap(config?.templateId ?: "", layer.layerId, aigcBitmap)
            // Example: an empty stP2_1Path makes saveBitmap write aigcBitmap and return the target
            // path. A non-empty stP2_1Path is reused as the target, and aigcBitmap is not saved.
            FileUtils.copy(resultImageUrl, aigcP2_1Path)
            FileUtils.delete(resultImageUrl)
            Logger2.info("edit_param", "AIGCEditInterface::aigcP2_1Path $aigcP2_1Path")
            // 效果图、未保存中间过程
            param.p2_1 = BitmapLoader.load(context, aigcP2_1Path)
            // p2_1 is loaded from the file at the target path after the copy, not taken from
            // aigcBitmap.
            param.p2_1Path = aigcP2_1Path
            layer.staticElement!!.localImageSrcPath = aigcP2_1Path
            // Action业务
            applyActionToParam(layer.layerId, action, ActionType.CLOUDALGO)
            // Recycle only after saveBitmap has read aigcBitmap.
            recycle(aigcBitmap)
            // This is the only place in the interface that reports ActionResult(true).
            finishBlock.invoke(layer.layerId, ActionResult(true, action, FaceFusionResult2(null, true, null)), taskUid)
        }
    }

    /**
     * Looks up the layer's task under the shared key, then calls cancel, release and
     * setListener(null) on it. The task leaves the client only when it has a jobId. finishBlock is
     * called with ActionResult(false) in every case, whether or not config, context or a task was
     * present.
     */
    @SuppressLint("SuspiciousIndentation")
    fun cancelLayerAIGC(
        taskUid: String?,
        cellView: IStaticCellView,
        action: IAction,
        finishBlock: (String, ActionResult, String?) -> Unit
    ) {
        if (config != null) {
            context?.let {
                AiTaskManager.init(it)
                val key = (config!!.templateId + cellView.layerId + "_" + config!!.userid)
                val task = AiTaskManager.client.find(key)

                task?.cancel()
                task?.release()
                task?.setListener(null)
                if (!TextUtils.isEmpty(task?.jobId) && config != null) {
                    AiTaskManager.client.remove(key)
                }
            }
        }
        finishBlock.invoke(cellView.layerId, ActionResult(false, action), taskUid)
    }

    /**
     * Commits the action to the layer's ISTEditParam. The param is read, changed by
     * applyActionToStParam, written back with putParam under the same layerId, and then type is
     * recorded as the layer's action type. Its only caller is handleResutBitmap, with
     * ActionType.CLOUDALGO.
     */
    private fun applyActionToParam(
        layerId: String,
        action: IAction,
        type: ActionType
    ) {
        val param = (getParamManager().getParam(layerId) as ISTEditParam)
        val stResultParam = StResultParam()
        // applyActionToStParam writes into param. stResultParam is a fresh StResultParam passed
        // alongside it.
        applyActionToStParam(param, action, stResultParam)
        getParamManager().putParam(layerId, param)
        getParamManager().setActionType(layerId, type)
    }
}
