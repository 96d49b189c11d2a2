package com.cydelor.ai.inpaintcleaner

import com.cydelor.ai.base.AiFaceRequestParam
import com.cydelor.ai.base.BaseTask

// The task's and request's values under the accessor names the inpaint cleaner task uses.
fun BaseTask.getStatus(): Int = status

fun BaseTask.isAutoDownload(): Boolean = isAutoDownload

fun BaseTask.getSaveDir(): String? = saveDir

fun BaseTask.setCurrentProgress(progress: Float) {
    currentProgress = progress
}

fun BaseTask.getResultUrls(): MutableList<String> = resultUrls

fun BaseTask.getResultPaths(): MutableList<String> = resultPaths

fun BaseTask.setTimedOut(timedOut: Boolean) {
    isInterrupted = timedOut
}

fun BaseTask.toErrorData(base: Int, throwable: Throwable?): BaseTask.ErrorInfo = getErrorInfo(base, throwable)

fun BaseTask.ErrorInfo.getCode(): Int = code

fun BaseTask.ErrorInfo.getMessage(): String = message

fun InpaintCleanerTask.getTemplateIds(): List<String>? = templateIds

/** The templates of the job; the first one is the template it runs. */
fun InpaintCleanerTask.setTemplateIds(ids: List<String>?) {
    templateIds = ids
    templateId = ids?.firstOrNull()
}

fun AiFaceRequestParam.getImagePaths(): List<String>? = imagePaths.ifEmpty { null }

fun AiFaceRequestParam.getImageUrl(): String? = imageUrl

fun AiFaceRequestParam.getMaskPath(): String? = maskPath

fun AiFaceRequestParam.getTargetWidth(): Int = width

fun AiFaceRequestParam.getTargetHeight(): Int = height

fun AiFaceRequestParam.getMaxFileSize(): Long = maxFileSize

/**
 * Tells the listener where the task stands: its progress, and once it is done (progress 100) the
 * saved results and the end; the listener is then let go, as the task resets next.
 */
fun InpaintCleanerTask.notifyUpdate() {
    val listener = taskListener ?: return
    listener.onUpdateProgress(currentProgress)
    if (currentProgress >= 100f) {
        taskListener = null
        resultUrls.forEach { listener.onResultUrl(it) }
        resultPaths.forEach { listener.onDownloadComplete(it) }
        listener.onFinish()
    }
}
