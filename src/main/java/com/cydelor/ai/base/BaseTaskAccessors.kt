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

// The settings and steps under the names the AI photo and picture detect tasks use for them.
var BaseTask.templateIdValue: String?
    get() = templateId
    set(value) {
        templateId = value
    }

var BaseTask.templateLevel: Int
    get() = userLevel
    set(value) {
        userLevel = value
    }

var BaseTask.signKeyValue: String?
    get() = signKey
    set(value) {
        signKey = value
    }

var BaseTask.tokenValue: String?
    get() = token
    set(value) {
        token = value
    }

/** The AI photo model (lora) the job trains or uses. */
var BaseTask.loraId: String?
    get() = modelId
    set(value) {
        modelId = value
    }

fun BaseTask.setLoraIdByParam(loraId: String?) {
    modelId = loraId
}

val BaseTask.fileList: MutableList<java.io.File>
    get() = compressedImages

val BaseTask.progressValue: Float
    get() = currentProgress

fun BaseTask.updateProgress(progress: Float) {
    currentProgress = progress
}

fun BaseTask.parseError(base: Int, throwable: Throwable?): BaseTask.ErrorInfo = getErrorInfo(base, throwable)

// The task's state and settings under the accessor names the picture detect task uses.
fun BaseTask.status(): Int = status

fun BaseTask.setStatus(status: Int) {
    this.status = status
}

fun BaseTask.taskListener(): listener.TaskListener? = taskListener

fun BaseTask.imagePaths(): MutableList<String> = srcPaths

fun BaseTask.compressedFiles(): MutableList<java.io.File> = compressedImages

fun BaseTask.templateId(): String? = templateId

fun BaseTask.signKey(): String? = signKey

fun BaseTask.jobId(): String? = jobId

fun BaseTask.setJobId(jobId: String?) {
    this.jobId = jobId
}

fun BaseTask.progress(): Float = currentProgress

fun BaseTask.maskPath(): String? = maskPath

fun BaseTask.setMaskPath(maskPath: String?) {
    this.maskPath = maskPath
}

fun BaseTask.hasMask(): Boolean = useMask

fun BaseTask.setUseMask(useMask: Boolean) {
    this.useMask = useMask
}

fun BaseTask.userLevel(): Int = userLevel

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

/** Set once the cloud has taken the job into its queue (it is then polled by its id). */
fun BaseTask.setSucceeded(enqueued: Boolean) {
    async = enqueued
}

fun BaseTask.setPendingFile(path: String?) {
    resultPath = path
}

fun BaseTask.requestParams(): HashMap<String, String> = params

fun BaseTask.attemptCount(): Int = retryCount

fun BaseTask.setAttemptCount(count: Int) {
    retryCount = count
}

fun BaseTask.toErrorInfo(base: Int, throwable: Throwable?): BaseTask.ErrorInfo = getErrorInfo(base, throwable)

fun BaseTask.ErrorInfo.code(): Int = code

fun BaseTask.ErrorInfo.message(): String = message

// The request's images and limits under the accessor names the picture detect task uses.
fun AiFaceRequestParam.imageList(): List<String>? = imagePaths

fun AiFaceRequestParam.maxBytes(): Long = maxFileSize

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
// The task's progress, parameters and result under the names the AI photo (v1) task uses for them.
fun BaseTask.getCurrentProgress(): Float = currentProgress

/** The request's extra parameters (for example maskUrl), sent with the job. */
var BaseTask.extraParams: HashMap<String, String>
    get() = params
    set(value) {
        params = value
    }

/** False makes the task upload its pictures again instead of reusing earlier uploads. */
var BaseTask.reuseCache: Boolean
    get() = !reupload
    set(value) {
        reupload = !value
    }

fun BaseTask.setResultPath(path: String?) {
    resultPath = path
}

val AiFaceRequestParam.extraParams: HashMap<String, String>?
    get() = params

// The task's state, progress and settings under the names the picture check (v1) task uses for them.
@get:JvmName("getStateValue")
@set:JvmName("setStateValue")
var BaseTask.State: Int
    get() = status
    set(value) {
        status = value
    }

var BaseTask.curProgress: Float
    get() = currentProgress
    set(value) {
        currentProgress = value
    }

var BaseTask.retryTime: Int
    get() = retryCount
    set(value) {
        retryCount = value
    }

/** The directory the result is saved in. */
var BaseTask.sourceDir: String?
    get() = saveDir
    set(value) {
        saveDir = value
    }

/** A task that downloads its result needs a directory to save it in. */
fun BaseTask.hasSourceDir(): Boolean = isAutoDownload

/** True when the job sends a mask with its images. */
var BaseTask.mHasFaceDetect: Boolean
    get() = useMask
    set(value) {
        useMask = value
    }

/** Set once the cloud has taken the job into its queue (it is then polled by its id). */
var BaseTask.isJobPrepared: Boolean
    get() = async
    set(value) {
        async = value
    }

val BaseTask.otherInfo: HashMap<String, String>
    get() = params

/** Whether a failed status query may be tried again. */
fun BaseTask.hasNetwork(): Boolean = canRetry()

fun BaseTask.buildError(base: Int, throwable: Throwable?): BaseTask.ErrorInfo = getErrorInfo(base, throwable)

/** The compressed pictures the model (v1) task uploads. */
val BaseTask.uploadedFiles: MutableList<java.io.File>
    get() = compressedImages

/** Set once the cloud has taken the model job (it is then polled by its lora id). */
var BaseTask.ready: Boolean
    get() = async
    set(value) {
        async = value
    }

// The task's request and queue under the names the custom model (v1) task uses for them.
var BaseTask.currentRequest: kotlinx.coroutines.Job?
    get() = downloadJob
    set(value) {
        downloadJob = value
    }

val BaseTask.callbackQueue: MutableList<java.io.File>
    get() = compressedImages

/** Set once the cloud has taken the template job (it is then polled by its id). */
fun BaseTask.setStarted(started: Boolean) {
    async = started
}

val BaseTask.ErrorInfo.msg: String
    get() = message

// The task's images, state and retries under the names the face info (v1) task uses for them.
val BaseTask.mSrcImagesPath: MutableList<String>
    get() = srcPaths

val BaseTask.mCompressedImages: MutableList<java.io.File>
    get() = compressedImages

fun BaseTask.updateState(state: Int) {
    status = state
}

/** Set once the pictures are uploaded and checked. */
@set:JvmName("setIsReady")
var BaseTask.isReady: Boolean
    get() = async
    set(value) {
        async = value
    }

// The images, retries and progress under the names the AI customize task uses for them.
val BaseTask.inputImages: MutableList<String>
    get() = srcPaths

var BaseTask.isAsync: Boolean
    get() = async
    set(value) {
        async = value
    }

var BaseTask.requestId: String?
    get() = jobId
    set(value) {
        jobId = value
    }

var BaseTask.attempts: Int
    get() = retryCount
    set(value) {
        retryCount = value
    }

val BaseTask.canRetry: Boolean
    get() = canRetry()

fun BaseTask.buildErrorInfo(base: Int, throwable: Throwable?): BaseTask.ErrorInfo = getErrorInfo(base, throwable)

fun AiFaceRequestParam.getWidth(): Int = width

fun AiFaceRequestParam.getHeight(): Int = height

fun AiFaceRequestParam.getQuality(): Int = quality

fun BaseTask.getRetry(): Int = retryCount

fun BaseTask.setRetry(count: Int) {
    retryCount = count
}

val BaseTask.isRetryable: Boolean
    get() = canRetry()
