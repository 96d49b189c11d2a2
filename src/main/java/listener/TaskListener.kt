package listener

import com.cydelor.ai.base.BaseTask
import com.cydelor.ai.photo.AiPhotoCheckResult
import com.cydelor.ai.photov2.AiPhotoCheckBeanV2
import com.cydelor.ai.emoVideo.DetectResult
import com.cydelor.ai.photo.UrlData
import com.cydelor.ai.photov2.AiPhotoCheckResultV2
import com.google.gson.JsonElement

/**
 * What a cloud AI task reports to its owner, in order: upload start, the compressed files, the
 * uploaded urls, the enqueued job, wait time and progress, the result and its download, then
 * finish or failure. Every callback is optional.
 */
interface TaskListener {
    fun onReset() {}

    fun onUploadStart() {}

    /** Lets the owner swap compressed files for cached ones; the list matches by index. */
    fun onCompressedPaths(compressedFilePath: List<String>?): List<String>? = null

    fun onImagePaths(imagePaths: List<String>?, matchedImagePaths: List<String>?) {}

    fun onResultPaths(imagePaths: List<String>?, bigImages: List<String>?, paidImages: List<String>?) {}

    fun onUploadComplete(baseTask: BaseTask) {}

    fun onWaitTimeChange(time: Long) {}

    fun onUpdateProgress(progress: Float) {}

    fun onResultUrl(url: String?) {}

    fun onResultUrlList(urlList: List<UrlData>?) {}

    fun onDownloadStart(url: String?) {}

    fun onDownloadComplete(path: String?) {}

    fun onFinish() {}

    fun onFailure(code: Int, msg: String?) {}

    fun onEvent(key: String, cause: String?) {}

    /** The picture check before a video job: passed, or the error code and reason. */
    fun onPictureDetectResult(checkPass: Boolean, errorCode: Int, reason: String?) {}

    /** The face key of the user's photos: which pictures passed, and the face image made from them. */
    fun onCheckResult(result: AiPhotoCheckResultV2) {}

    /** The pose sequences the server offers for video jobs; null when they could not be read. */
    fun onPoseSequenceResult(poseSequences: JsonElement?) {}

    /** The emo video picture check: each picture's face box, or why it failed. */
    fun onDetectResult(results: List<DetectResult>) {}

    /** The makeup picture check: the size of the face found on the photo. */
    fun onDetectResult(result: com.cydelor.ai.makeupTask.DetectResult) {}
}

// The steps above under the names the face driving tasks report them by.
fun TaskListener.onPrepare() = onUploadStart()

fun TaskListener.resolveFiles(compressedFilePath: List<String>?): List<String>? = onCompressedPaths(compressedFilePath)

fun TaskListener.onUpload(imagePaths: List<String>?, uploadPaths: List<String>?) = onImagePaths(imagePaths, uploadPaths)

fun TaskListener.onEnqueue(imagePaths: List<String>?, uploadPaths: List<String>?, urls: List<String>?) =
    onResultPaths(imagePaths, uploadPaths, urls)

fun TaskListener.report(key: String) = onEvent(key, null)

fun TaskListener.reportFailure(key: String, cause: String?) = onEvent(key, cause)

fun TaskListener.onJobCreated(baseTask: BaseTask) = onUploadComplete(baseTask)

fun TaskListener.onWaitDuration(time: Long) = onWaitTimeChange(time)

fun TaskListener.onProgress(progress: Float) = onUpdateProgress(progress)

fun TaskListener.onResult(url: String?) = onResultUrl(url)

fun TaskListener.onFileSaved(path: String?) = onDownloadComplete(path)

fun TaskListener.onError(code: Int, msg: String?) = onFailure(code, msg)

fun TaskListener.onPrepared() = onUploadStart()

fun TaskListener.checkCache(compressedFilePath: List<String>?): List<String>? = onCompressedPaths(compressedFilePath)

fun TaskListener.onUploadStart(imagePaths: List<String>?, uploadPaths: List<String>?) = onImagePaths(imagePaths, uploadPaths)

fun TaskListener.onUploadSuccess(imagePaths: List<String>?, uploadPaths: List<String>?, urls: List<String>?) =
    onResultPaths(imagePaths, uploadPaths, urls)

fun TaskListener.trackEvent(key: String) = onEvent(key, null)

fun TaskListener.onSubmit(baseTask: BaseTask) = onUploadComplete(baseTask)

fun TaskListener.onStart(url: String?) = onDownloadStart(url)

/** The result is kept by the task itself (its path is not handed on). */
fun TaskListener.onMessage(path: String?) = onDownloadComplete(path)

fun TaskListener.onDuration(time: Long) = onWaitTimeChange(time)

// The steps under the names the AI photo tasks report them by.
fun TaskListener.onImagesUploaded(imagePaths: List<String>?, uploadPaths: List<String>?, urls: List<String?>?) =
    onResultPaths(imagePaths, uploadPaths, urls?.map { it ?: "" })

fun TaskListener.onTaskStarted(baseTask: BaseTask) = onUploadComplete(baseTask)

/** The trained model's lora id is the job's result. */
fun TaskListener.onLoraIdReceived(loraId: String?) = onResultUrl(loraId)

fun TaskListener.onProgressUpdate(progress: Float) = onUpdateProgress(progress)

fun TaskListener.onPollIntervalChanged(time: Long) = onWaitTimeChange(time)

fun TaskListener.checkCachedPaths(compressedFilePath: List<String>?): List<String>? = onCompressedPaths(compressedFilePath)

fun TaskListener.onUploading(imagePaths: List<String>?, uploadPaths: List<String>?) = onImagePaths(imagePaths, uploadPaths)

fun TaskListener.onResolved(imagePaths: List<String>?, uploadPaths: List<String>?, urls: List<String>?) =
    onResultPaths(imagePaths, uploadPaths, urls)

fun TaskListener.onTaskReady(baseTask: BaseTask) = onUploadComplete(baseTask)

/** The picture check passed; [jobId] names the finished check. */
fun TaskListener.onFinish(jobId: String) = onFinish()

// The steps above under the names the emo video pre-task reports them by.
fun TaskListener.onDetectStart() = onUploadStart()

fun TaskListener.checkUploaded(compressedFilePath: List<String>?): List<String>? = onCompressedPaths(compressedFilePath)

fun TaskListener.logEvent(key: String) = onEvent(key, null)

fun TaskListener.onCreateTask(imagePaths: List<String>?, uploadPaths: List<String>?, urls: List<String>?) =
    onResultPaths(imagePaths, uploadPaths, urls)

/** A failed step, reported as an event with its cause. */
fun TaskListener.onFailure(key: String, cause: String?) = onEvent(key, cause)

// The steps under the names the AI photo (v1) tasks report them by.
fun TaskListener.onSubmit(imagePaths: List<String>?, uploadPaths: List<String>?, urls: List<String>?) =
    onResultPaths(imagePaths, uploadPaths, urls)

fun TaskListener.onReportError(key: String, cause: String?) = onEvent(key, cause)

fun TaskListener.onTrackEvent(key: String) = onEvent(key, null)

fun TaskListener.onAsyncTask(baseTask: BaseTask) = onUploadComplete(baseTask)

fun TaskListener.onResult(urls: List<UrlData>?) = onResultUrlList(urls)

fun TaskListener.onStart() = onUploadStart()

fun TaskListener.resolveCachedPaths(compressedFilePath: List<String>?): List<String>? = onCompressedPaths(compressedFilePath)

fun TaskListener.onDownloadFinished(urlData: UrlData) = onDownloadComplete(urlData.savePath)

fun TaskListener.getCachedFilePaths(compressedFilePath: List<String>?): List<String>? = onCompressedPaths(compressedFilePath)

fun TaskListener.onDirectCreate(imagePaths: List<String>?, uploadPaths: List<String>?, urls: List<String>?) =
    onResultPaths(imagePaths, uploadPaths, urls)

fun TaskListener.trackUploadFailed(key: String, cause: String?) = onEvent(key, cause)

fun TaskListener.onStart(baseTask: BaseTask) = onUploadComplete(baseTask)

fun TaskListener.onEstimate(time: Long) = onWaitTimeChange(time)

fun TaskListener.onUploadFailed(key: String, cause: String?) = onEvent(key, cause)

/** The trained model's lora id is the job's result. */
fun TaskListener.onModelCreated(loraId: String?) = onResultUrl(loraId)

fun TaskListener.onProgressChanged(progress: Float) = onUpdateProgress(progress)

fun TaskListener.onStarted(baseTask: BaseTask) = onUploadComplete(baseTask)

/** The custom model template's id is the job's result. */
fun TaskListener.onResultReady(templateId: String) = onResultUrl(templateId)

fun TaskListener.onTasksUpdated(imagePaths: List<String>?, uploadPaths: List<String>?, urls: List<String>?) =
    onResultPaths(imagePaths, uploadPaths, urls)

/** The face info of the checked pictures, handed on as the check's passing reason. */
fun TaskListener.onPictureDetected(info: com.google.gson.JsonElement) = onPictureDetectResult(true, 0, info.toString())

// The steps above under the names the AI customize task reports them by.
fun TaskListener.onCompressStart() = onUploadStart()

fun TaskListener.processImages(compressedFilePath: List<String>?): List<String>? = onCompressedPaths(compressedFilePath)

fun TaskListener.onEvent(key: String) = onEvent(key, null)

fun TaskListener.onEnqueueSuccess(baseTask: BaseTask) = onUploadComplete(baseTask)

fun TaskListener.onWaitTime(time: Long) = onWaitTimeChange(time)

fun TaskListener.onResultUrls(urlList: List<UrlData>?) = onResultUrlList(urlList)

fun TaskListener.onDownloadSuccess(urlData: UrlData) = onDownloadComplete(urlData.savePath)

fun TaskListener.filterCompressedImages(compressedFilePath: List<String>?): List<String>? = onCompressedPaths(compressedFilePath)

fun TaskListener.onCompressFinish(imagePaths: List<String>?, uploadPaths: List<String>?) = onImagePaths(imagePaths, uploadPaths)

fun TaskListener.onImagesUpdated(imagePaths: List<String>?, uploadPaths: List<String>?, urls: List<String>?) =
    onResultPaths(imagePaths, uploadPaths, urls)

fun TaskListener.onJobReady(baseTask: BaseTask) = onUploadComplete(baseTask)

fun TaskListener.uploadFailed(key: String, cause: String?) = onEvent(key, cause)

/** The face key result, handed on as the check result the photo screens read. */
fun TaskListener.onResult(result: AiPhotoCheckResult) = onCheckResult(AiPhotoCheckResultV2(
    result.aiPhotoCheckBeanList.map { AiPhotoCheckBeanV2(it.orgPath, it.successUrl.ifEmpty { it.url }, it.success, it.errorCode) },
    result.roopImageUrl, "", null, null))

// The steps above under the names the makeup tasks report them by.
fun TaskListener.checkCompressCache(compressedFilePath: List<String>): List<String> =
    onCompressedPaths(compressedFilePath) ?: compressedFilePath

fun TaskListener.preprocessImages(compressedFilePath: List<String>?): List<String>? = onCompressedPaths(compressedFilePath)

fun TaskListener.onProcessing(imagePaths: List<String>?, uploadPaths: List<String>?, urls: List<String>?) =
    onResultPaths(imagePaths, uploadPaths, urls)

fun TaskListener.onUploadFromCache(imagePaths: List<String>?, uploadPaths: List<String>?, urls: List<String>?) =
    onResultPaths(imagePaths, uploadPaths, urls)

fun TaskListener.reportEvent(key: String, cause: String?) = onEvent(key, cause)

fun TaskListener.onDownloadComplete(paths: List<String>) = paths.forEach { onDownloadComplete(it) }
