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
