package com.cydelor.ai.base

import com.cydelor.ai.downloader.Downloader

// The task's settings under the accessor names the face driving task sets and reads them by.
fun BaseTask.setProjectId(projectId: String?) {
    this.projectId = projectId
}

fun BaseTask.setModelId(modelId: String?) {
    this.modelId = modelId
}

fun BaseTask.setTemplateId(templateId: String?) {
    this.templateId = templateId
}

fun BaseTask.setAutoDownload(autoDownload: Boolean) {
    isAutoDownload = autoDownload
}

fun BaseTask.setDownloader(downloader: Downloader?) {
    this.downloader = downloader
}

fun BaseTask.getDownloader(): Downloader? = downloader

fun BaseTask.setSaveDir(saveDir: String?) {
    this.saveDir = saveDir
}

fun BaseTask.getImagePaths(): MutableList<String> = srcPaths

/** The checkers each input image passes before it is uploaded. */
fun BaseTask.getResourceItems(): List<FileChecker> = fileCheckers

fun BaseTask.setProgress(progress: Float) {
    currentProgress = progress
}

fun BaseTask.setOutputPath(path: String?) {
    resultPath = path
}

// The task's settings and state under the names the emo video, makeup and inpaint cleaner tasks
// use for them.
fun BaseTask.getState(): Int = status

fun BaseTask.setState(state: Int) {
    status = state
}

fun BaseTask.getTemplateId(): String = templateId ?: ""

fun BaseTask.getUserId(): String = userId ?: ""

fun BaseTask.setUserId(userId: String?) {
    this.userId = userId
}

fun BaseTask.setUserLevel(level: Int) {
    userLevel = level
}

fun BaseTask.getSignKey(): String? = signKey

fun BaseTask.setSignKey(signKey: String?) {
    this.signKey = signKey
}

fun BaseTask.setToken(token: String?) {
    this.token = token
}

/** The caller's id of the task's run (the cloud job is known by it). */
fun BaseTask.getTaskId(): String? = jobId

fun BaseTask.setTaskId(taskId: String?) {
    jobId = taskId
}

/** Whether compressed copies and uploaded urls of earlier jobs may be reused. */
fun BaseTask.setUseCache(useCache: Boolean) {
    reupload = !useCache
}

/** A task that downloads its result needs a directory to save it in. */
fun BaseTask.hasSaveDir(): Boolean = isAutoDownload

val BaseTask.mSaveDir: String?
    get() = saveDir

val BaseTask.srcImagesPath: MutableList<String>
    get() = srcPaths

var BaseTask.job: kotlinx.coroutines.Job?
    get() = downloadJob
    set(value) {
        downloadJob = value
    }

fun BaseTask.createErrorInfo(base: Int, throwable: Throwable?): BaseTask.ErrorInfo = getErrorInfo(base, throwable)

// The images, retries and progress under the names the AI customize task uses for them.
val BaseTask.inputImages: MutableList<String>
    get() = srcPaths

var BaseTask.isAsync: Boolean
    get() = async
    set(value) {
        async = value
    }

fun BaseTask.getRetry(): Int = retryCount

fun BaseTask.setRetry(count: Int) {
    retryCount = count
}

val BaseTask.isRetryable: Boolean
    get() = canRetry()

fun BaseTask.updateProgress(progress: Float) {
    currentProgress = progress
}
