/*
 * Keeps one process-wide record of the current face AI task: its progress, wait time, image paths,
 * result path, job id and failure code. The record is mirrored into a key-value store under
 * "face_ai_current_job" so it can be restored later. A caller passes a task to setTask, which
 * attaches the shared taskListener, and the task's callbacks then drive the state through upload,
 * download or failure. recover reloads the stored job only when no task runs and no result path is
 * held. cancel and failure clear both the in-memory state and the stored entry.
 */
package com.cydelor.base.view.aiface

import android.annotation.SuppressLint
import android.content.Context
import android.text.TextUtils
import android.util.Log
import androidx.annotation.Keep
import com.cydelor.ai.aigc.style.AIGCTask
import com.cydelor.ai.base.BaseTask
import com.cydelor.ai.base.initialImagePaths
import com.cydelor.ai.base.listener
import com.cydelor.ai.base.state
import com.cydelor.ai.facedriven.FaceDrivenTask
import com.cydelor.ai.tencent.TencentFaceDrivenTask
import com.cydelor.base.KeyValueStore
import com.cydelor.store.extension.model.TemplateItem
import com.cydelor.common.utils.AppContextHolder
import app.json.JsonUtils
import com.cydelor.common.utils.Logger2
import listener.TaskListener
import analytics.Analytics
import router.TaskCacheManager

object AiFaceState {
    @Keep
    data class StatePersist(
        var taskType: Int,
        var jobId: String?,
        var imagePath: List<String>?,
        var savedPath: String?,
        var template: TemplateItem,
    ) {
        /**
         * Returns the first image path, or null when the list is null or empty.
         */
        val imageDriven: String?
            get() = if (imagePath.isNullOrEmpty()) null else imagePath!![0]
    }

    /**
     * Drops the in-memory job and overwrites the stored entry with an empty value, which recover
     * then treats as nothing to restore and answers with -1.
     */
    private fun clearPersist() {
        Logger2.d("FaceFusionState", "xbbo::debug cancel persist!")
        persist = null
        KeyValueStore.getInstance().save(context, "face_ai_current_job", "")
    }

    /**
     * Only forgets the task; unlike cancel, it leaves the listener attached to the task and keeps
     * progress, paths and the stored job.
     */
    fun clearTask() {
        currentTask = null
    }

    /**
     * Only one receiver is held, set through setListener. On success or failure it gets onComplete
     * once and is then dropped, so a screen must register again for the next task.
     */
    interface ProgressListener {
        fun onWaitTimeChanged(waitTime: Long)

        fun onProgress(progress: Float)

        fun onComplete()
    }

    /**
     * Resets the error code, job state, saved path and image paths; the job id is kept.
     */
    private fun reset() {
        errorCode = 0
        jobState = 0
        savedPath = null
        imagePaths.clear()
    }

    /**
     * A null path is ignored. Otherwise the job is marked successful, the receiver is told once,
     * and the stored job is rewritten with the result path so recover can restore the finished
     * result after a restart.
     */
    private fun onDownloadComplete(minioUrl: String?) {
        if (minioUrl == null) return
        Logger2.d(
            "FaceFusionState",
            "xbbo::debug onDownloadComplete $minioUrl, persist=$persist"
        )
        AiFaceHelper.scanMediaFile(minioUrl)
        Log.d("fusionPath", "home Download::download save path=$minioUrl")
        savedPath = minioUrl
        downloadPending = false
        jobState = 1
        progressListener?.onComplete()
        progressListener = null

        // Save the result path in the persisted job
        persist?.let {
            it.savedPath = minioUrl
            KeyValueStore.getInstance().save(context, "face_ai_current_job", JsonUtils.toJson(it))
        }
    }

    private var taskState = 0

    var template: TemplateItem? = null

    val imagePaths = mutableListOf<String>()

    /**
     * Set by upload completion or by recovery, and cleared by cancel and failure; reset keeps it.
     */
    var jobId = ""
        private set

    // 0: running, 1: success, 2: failed
    private var jobState = 0

    var downloadPending = false
        private set

    /**
     * Defaults to 1. setTask derives it from the task class and recover restores it from the
     * stored job; the download and failure callbacks branch on it.
     */
    var taskType = 1
        private set

    var errorCode = 0
        private set

    fun getPersistTemplateId(): String? = persist?.template?.templateId

    /**
     * A task whose state is 6 or above counts as finished, matching the limit setTask uses for
     * completed tasks.
     */
    fun isTaskInProgress(): Boolean = currentTask != null && currentTask!!.state < 6

    /**
     * Also true when savedPath holds the placeholder that driven tasks get on download.
     */
    fun hasPendingResult(): Boolean = isTaskInProgress() || savedPath != null

    fun isSuccess(): Boolean = jobState == 1

    fun isFailed(): Boolean = jobState == 2

    fun isCancelled(): Boolean = errorCode == -5


    fun isSavedPathEmpty(): Boolean = savedPath.isNullOrEmpty()


    fun setListener(listener: ProgressListener?) {
        progressListener = listener
    }

    /**
     * Returns the restored task type, or -1 when nothing is restored. For example, with no running
     * task and no saved path, a stored job of type 2 with template resTypeId 106 and jobId "j1"
     * fills jobId, savedPath, template and paths and returns 2. The same job with another
     * resTypeId returns -1, and so does any job with both jobId and savedPath empty.
     */
    fun recover(context: Context): Int {
        Logger2.d("FaceFusionState", "xbbo::debug recovery. saved path=$savedPath")
        // If no task in progress, no saved path, try load persisted job
        if (!isTaskInProgress() && savedPath.isNullOrEmpty()) {
            val job = KeyValueStore.getInstance().load(context, "face_ai_current_job", "")
            Logger2.d("FaceFusionState", "xbbo::debug recovery. job=$job")
            if (job.isNullOrEmpty()) return -1
            val persist = JsonUtils.fromJson(job, StatePersist::class.java) ?: return -1
            if (persist.taskType == 2) {
                if (persist.template.resTypeId.toString() != "106") {
                    Log.e(
                        "FirebaseStat",
                        "recovery: ------------> taskType = driven, resTypeId invalid"
                    )
                    return -1
                }
            }
            Logger2.d("FaceFusionState", "xbbo::debug recovery. model=$persist")
            if (persist.jobId.isNullOrEmpty() && persist.savedPath.isNullOrEmpty())
                return -1
            jobId = persist.jobId ?: ""
            savedPath = persist.savedPath
            template = persist.template
            // Paths replace whatever imagePaths already holds.
            if (persist.imagePath != null) {
                imagePaths.clear()
                imagePaths.addAll(persist.imagePath!!)
            }
            this.persist = persist
            Logger2.d("FaceFusionState", "xbbo::debug recovery success")
            this.taskType = persist.taskType
            return persist.taskType
        }
        return -1
    }

    fun isSameTemplate(template: TemplateItem): Boolean {
        // Returns false when no template is held yet.
        this.template ?: return false

        // modelId and projectId are used to identify a fusion task.
        return (this.template!!.modelId == template.modelId &&
                this.template!!.projectId == template.projectId)

    }

    fun markDownloadPending() {
        downloadPending = true
    }


    fun markJobDone() {
        jobState = 1
    }

    /**
     * A null task is ignored. A task at state 6 or above only marks the job successful; it does
     * not become current and taskType is not touched. Handing over the current task again
     * reattaches the listener after the type is recomputed, with no reset.
     */
    fun setTask(task: BaseTask?, keepProgress: Boolean = false) {
        Logger2.d(
            "FaceFusionState",
            "xbbo::debug set task " + task + ", state=" + task?.state
        )
        if (task == null) return
        if (task.state >= 6) {
            markJobDone()
            return
        }

        // The first matching branch wins; any class not listed counts as type 1.
        taskType = if (task is AIGCTask) {
            4
        } else if (task is FaceDrivenTask) {
            2
        } else if (task is TencentFaceDrivenTask) {
            3
        } else {
            1
        }

        if (currentTask === task) {
            task.listener = taskListener
            return
        }
        // Only a fresh task (state below 2) without keepProgress wipes the earlier result and
        // stored job and seeds the paths from the task's initial images. A task already past that
        // point keeps the paths and saved path that are held.
        if (!keepProgress && task.state < 2) {
            reset()
            clearPersist()
            imagePaths.clear()
            imagePaths.addAll(task.initialImagePaths)
            savedPath = null
        }
        downloadPending = false
        currentTask = task
        taskState = task.state
        task.listener = taskListener
    }

    var progress = 0f
        private set

    var waitTimeMs = 0L
        private set

    var currentTask: BaseTask? = null
        private set


    var savedPath: String? = null
        private set

    var persist: StatePersist? = null
        private set

    private var progressListener: ProgressListener? = null

    /**
     * Detaching the listener first means later callbacks from the old task no longer change this
     * state. Unlike reset, this also clears progress, wait time and the job id.
     */
    fun cancel() {
        Logger2.d("FaceFusionState", "xbbo::debug cancel")
        progress = 0f
        waitTimeMs = 0
        downloadPending = false
        currentTask?.listener = null
        currentTask = null
        reset()
        clearPersist()
        jobId = ""
    }

    override fun toString(): String {
        return "xbbo::debug Task=$currentTask, state=$jobState"
    }

    /**
     * The application context is used, so holding it in this object does not keep an activity
     * alive.
     */
    @delegate:SuppressLint("StaticFieldLeak")
    private val context: Context by lazy { AppContextHolder.get().applicationContext }

    /**
     * One listener object is shared by every task passed to setTask, so its callbacks always write
     * into this single record.
     */
    val taskListener: TaskListener = object : TaskListener {
        override fun onReset() {

        }
        override fun onUpdateProgress(progress: Float) {
            Logger2.d("FaceFusionState", "xbbo::debug onUpdateProgress $progress")
            AiFaceState.progress = progress
            progressListener?.onProgress(progress)
        }

        override fun onWaitTimeChange(time: Long) {
            Logger2.d("FaceFusionState", "xbbo::debug onWaitTimeChange $time")
            AiFaceState.waitTimeMs = time
            progressListener?.onWaitTimeChanged(time)
        }

        // Compressed paths are not kept here.
        override fun onCompressedPaths(compressedFilePath: List<String>?): List<String>? {
            return null
        }

        override fun onImagePaths(imagePaths: List<String>?, matchedImagePaths: List<String>?) {
            AiFaceState.imagePaths.clear()
            if (imagePaths != null) {
                AiFaceState.imagePaths.addAll(imagePaths)
            }
        }

        // Only the result image paths are kept; bigImages and paidImages are ignored.
        override fun onResultPaths(
            imagePaths: List<String>?,
            bigImages: List<String>?,
            paidImages: List<String>?
        ) {
            AiFaceState.imagePaths.clear()
            if (imagePaths != null) {
                AiFaceState.imagePaths.addAll(imagePaths)
            }
        }

        // For type 4 the cached task is removed under the key templateId_userId, e.g. "t1_u9", or
        // "t1_" when no user is set. The failure is then recorded, the job is cleared and marked
        // failed, the receiver is told and dropped, and the stored job is cleared.
        override fun onFailure(code: Int, msg: String?) {
            Logger2.d(
                "FaceFusionState",
                "xbbo::debug onFailure $code, msg=$msg"
            )
            if (AiFaceState.taskType == 4 && currentTask != null) {
                val templaeteId = currentTask!!.templateId!!
                val userId = KeyValueStore.getInstance().currentUserId
                val key = templaeteId + "_" + (userId ?: "")
                TaskCacheManager.getInstance().remove(key)
            }
            AiFaceState.errorCode = code
            AiFaceState.savedPath = null
            AiFaceState.jobId = ""
            AiFaceState.downloadPending = false
            AiFaceState.jobState = 2
            AiFaceState.currentTask = null
            progressListener?.onComplete()
            progressListener = null
            clearPersist()
        }

        // Events whose key is not in this list are dropped before any reporting.
        private val loadingKeys = mutableListOf(
            "AIface_loadingPage_no_face_server",
            "AIface_loadingPage_upload_noline",
            "AIface_106_loadingPage_no_face_server",
        )

        override fun onEvent(key: String, cause: String?) {
            if (!loadingKeys.contains(key)) return
            var eventKey = key
            // For category 105 the prefix is renamed, e.g. "AIface_loadingPage_upload_noline"
            // becomes "AIface_105_loadingPage_upload_noline". The "AIface_106_..." key does not
            // start with that prefix and is left unchanged.
            if (AiFaceState.template != null && AiFaceState.template!!.category == 105 && key.startsWith(
                    "AIface_loadingPage"
                )
            ) {
                eventKey = key.replace("AIface_loadingPage", "AIface_105_loadingPage")
            }

            Log.e("FaceFusionState", "FaceFusionState::onEvent, key=$key, cause=$cause")
            if ("AIface_loadingPage_download_failed" == key) {
                val id = if (AiFaceState.persist != null)
                    AiFaceState.persist!!.template.resId else 0
                val map = mapOf("resId" to id.toString(), "cause" to (cause ?: "Unknown"))
                Analytics.onEventWithParams(eventKey, map)
                return
            }
            if (cause == null) { // No extra param
                Analytics.onEvent(eventKey)
            } else {
                Analytics.onEventWithParam(eventKey, "cause", cause)
            }
        }

        // Type 2 tasks get a placeholder string instead of the real path and are marked successful
        // with no media scan or stored-job update. Types 1, 3 and 4 go through the shared download
        // handler.
        override fun onDownloadComplete(path: String?) {
            if (AiFaceState.taskType == 4 && currentTask != null) {
                val templaeteId = currentTask!!.templateId!!
                val userId = KeyValueStore.getInstance().currentUserId
                val key = templaeteId + "_" + (userId ?: "")
                TaskCacheManager.getInstance().remove(key)
            }
            // Only task types 1, 3 and 4 keep the downloaded path
            if (AiFaceState.taskType != 1 &&
                AiFaceState.taskType != 4 &&
                AiFaceState.taskType != 3
            ) {
                AiFaceState.savedPath = "is_home_to_edit_save_path"
                AiFaceState.jobState = 1
                progressListener?.onComplete()
                progressListener = null
            } else {
                AiFaceState.onDownloadComplete(path)
            }
        }

        // A job id, project id, model id and at least one image path are all required; otherwise
        // the stored job is cleared and nothing is saved. AIGC tasks are stored as type 4 and
        // others as the task's own type.
        override fun onUploadComplete(baseTask: BaseTask) {
            if (TextUtils.isEmpty(baseTask.jobId) ||
                TextUtils.isEmpty(baseTask.projectId) ||
                TextUtils.isEmpty(baseTask.modelId) || imagePaths.isEmpty()
            ) {
                Logger2.d("FaceFusionState", "xbbo::debug onUploadComplete This is unexpected!")
                clearPersist()
                return
            }
            jobId = baseTask.jobId!!
            val integer = if (baseTask is AIGCTask) 4 else baseTask.getTaskType()
            // These ids are written into the held template object itself, so the in-memory
            // template changes along with the stored copy.
            val fn: (TemplateItem) -> Unit = {
                it.extraObject?.projectId = baseTask.projectId
                it.extraObject?.modelId = baseTask.modelId
                it.extraObject?.templateId = baseTask.templateId
            }
            // The stored job takes a copy of the current paths and has no result path yet; the
            // download handler fills that in later.
            persist = StatePersist(integer, jobId, imagePaths.toList(), null, template!!.apply(fn))
            Logger2.d("FaceFusionState", "xbbo::debug onUploadComplete,persist=$persist")
            KeyValueStore.getInstance()
                .save(context, "face_ai_current_job", JsonUtils.toJson(persist))
        }
    }

    /**
     * Sharing consumes the result: the saved path and stored job are cleared only when the shared
     * uri equals the current saved path.
     */
    fun onShare(uri: String?) {
        Logger2.d("FaceFusionState", "xbbo::debug onShare $uri")
        if (uri == null) return
        if (savedPath == uri) {
            savedPath = null
            clearPersist()
        }
    }
}
